/*
 * Stores and removes files under a "fenvalor" folder inside the app's private files directory, and
 * every folder or file argument is resolved relative to that base. The constructor creates the
 * base folder. Both writing methods first create the named subfolder when it is missing. Failures
 * are mostly swallowed: writes return nothing or null and existence checks return false, so
 * callers find out by checking fileExistsInDirectory or the null result.
 */
package com.fenvalor;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.StrictMode;

import androidx.annotation.WorkerThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileManager {
    private final String tag;
    private final String basePath;
    private static final String FILE_PATH_SEPARATOR = "/";
    private static final String FENVALOR_SUBFOLDER = "fenvalor";


    public FileManager(Context context) {
        //use file directory
        basePath = context.getFilesDir().getAbsolutePath() + FILE_PATH_SEPARATOR + FENVALOR_SUBFOLDER + FILE_PATH_SEPARATOR;

        createBaseFolderIfRequired(basePath);
        // log tag
        tag = "FenvalorFileManager";
        // Installs a VM policy built with no detections enabled, replacing whatever StrictMode VM
        // policy the process had before.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
    }

    public void saveImageFile(String directoryName, String fileName, Bitmap bitmap) {
        FileOutputStream out = null;
        this.createDirectoryIfRequired(directoryName);
        try{
            out = new FileOutputStream(basePath + FILE_PATH_SEPARATOR + directoryName + FILE_PATH_SEPARATOR + fileName);
            // The bitmap is recycled right after compressing, so the caller must not use it
            // afterwards; PNG is lossless and ignores the quality value.
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            bitmap.recycle();
        } catch (Throwable ignored) {

        } finally {
            try {
                if (out != null) {
                    out.flush();
                    out.close();
                }
            } catch (IOException ignored){

            }
        }
    }

    public boolean createDirectory(String folderPath) {
        File file = new File(basePath + FILE_PATH_SEPARATOR + folderPath);
        // mkdirs also creates missing parents, and returns false both when creation fails and when
        // the folder already exists.
        if (file.mkdirs()) {
            return true;
        }
        return false;
    }

    private void createDirectoryIfRequired(String folderPath) {
        boolean isExists = this.doesDirectoryExists(folderPath);
        if (!isExists) {
            this.createDirectory(folderPath);
        }
    }

    public boolean doesDirectoryExists(String folderPath) {
        try {
            File file = new File(basePath + FILE_PATH_SEPARATOR + folderPath);
            return file.exists();
        }catch (Throwable ignored){
            return false;
        }
    }

    private void createBaseFolderIfRequired(String baseFolderPath) {
        File file = new File(baseFolderPath);
        if (!file.exists()) {
            // mkdir creates only the last level, so this relies on the app files directory already
            // existing.
            file.mkdir();
        }
    }

    public void deleteFolder(String folderPath) {
        File file = new File(basePath + FILE_PATH_SEPARATOR + folderPath);
        deleteDirectory(file);
    }

    /**
     * Deletes depth first because File.delete fails on a non-empty directory. listFiles returns
     * null for a plain file or an unreadable directory, and in that case only a single delete is
     * tried.
     */
    private void deleteDirectory(File dir) {
        File[] subFiles = dir.listFiles();
        if  (subFiles == null) {
            dir.delete();
            return;
        }
        for (File file : subFiles) {
            if (file.isDirectory()) {
                deleteDirectory(file);
            } else {
                file.delete();
            }
        }
        dir.delete();
    }

    public File getFileByName(String folderPath,String path) {
        return new File(basePath + FILE_PATH_SEPARATOR + folderPath, path);
    }

    @WorkerThread
    public File saveFile(String folderPath, String baseFilePath,InputStream inputStream) {
        try {
            int bufferSize = 1024;
            byte[] buffer = new byte[bufferSize];
            // create directory first
            this.createDirectoryIfRequired(folderPath);

            // save file
            File saveFile = new File(basePath + FILE_PATH_SEPARATOR + folderPath + FILE_PATH_SEPARATOR + baseFilePath);
            int bufferLength;
            try (FileOutputStream fileOutput = new FileOutputStream(saveFile)) {
                while ((bufferLength=inputStream.read(buffer))>0) {
                    fileOutput.write(buffer,0,bufferLength);
                }
            }
            return saveFile;
        } catch (Throwable ignored) {

        }
        return null;
    }

    @WorkerThread
    public void clearFiles() {
        File baseDir = new File(basePath);
        if (!baseDir.exists()) {
            return;
        }
        if (baseDir.isDirectory()) {
            deleteDirectory(baseDir);
        }
    }

    /**
     * Only builds the path string and does not check that the file exists.
     */
    public String getPathForFile(String directoryName, String fileName) {
        return basePath + FILE_PATH_SEPARATOR +  directoryName + FILE_PATH_SEPARATOR + fileName;
    }

    public boolean fileExistsInDirectory(String directoryName, String fileName) {
        File file = new File(basePath + FILE_PATH_SEPARATOR +  directoryName + FILE_PATH_SEPARATOR + fileName);
        return file.exists();
    }
}
