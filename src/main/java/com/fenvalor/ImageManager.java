/*
 * Caches downloaded images as files through FileManager, naming each file with
 * Utils.getSha256ForString of its URL so the same URL always maps to the same file in a given
 * folder. Lookups recompute that name and check that the file exists. They then decode the file
 * into a Bitmap or expose it as a content Uri through FileProvider. Each instance creates its own
 * FileManager, and that constructor also sets up the base folder.
 */
package com.fenvalor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

public class ImageManager {

    private final FileManager fileManager;
    private final String tag = "FenvalorImageManager";

    public ImageManager(Context context) {
        fileManager =  new FileManager(context);
    }

    /**
     * Returns null when the image is not cached, when decoding fails, or when any exception is
     * thrown.
     */
    public Bitmap getImageFromUrl(String directoryName, String url) {
        try {
            String fileName = Utils.getSha256ForString(url);
            if (!fileManager.fileExistsInDirectory(directoryName, fileName)) {
                return null;
            }
            return BitmapFactory.decodeFile(fileManager.getPathForFile(directoryName, fileName));
        }catch (Throwable ignore) {
        }
        return null;
    }

    public Uri getImageURIFromURL(Context context, String directoryName, String url) {
        try {
            String fileName = Utils.getSha256ForString(url);
            if (!fileManager.fileExistsInDirectory(directoryName, fileName)) {
                return null;
            }
            String path = fileManager.getPathForFile(directoryName, fileName);
            File file = new File(path);
            String authority = FenvalorFileProviderAuthority.forPackage(context.getPackageName());
            // getUriForFile throws when the file's folder is not covered by the provider's
            // configured paths; the catch below turns that into null.
            return FileProvider.getUriForFile(context, authority, file);
        }catch (Throwable ignore) {

        }
        return null;
    }

    /**
     * save image file into directory with the SHA-256 of the url as file name
     *
     * @param directoryName directory to save file
     * @param url url input
     * @param image bitmap to save
     * @return saveSuccess or not
     */
    public boolean saveImage(String directoryName, String url, Bitmap image) {
        // generate new filename from url
        String fileName = Utils.getSha256ForString(url);
        // start saving into directory
        fileManager.saveImageFile(directoryName, fileName, image);
        // return is file exists or not
        return fileManager.fileExistsInDirectory(directoryName, fileName);
    }

    /**
     * Lets an exception from hashing propagate, whereas isImageExist below turns any exception
     * into false.
     */
    public boolean checkImageExist(String directoryName, String url) {
        String fileName = Utils.getSha256ForString(url);
        return fileManager.fileExistsInDirectory(directoryName, fileName);
    }

    public boolean isImageExist(String directoryName, String url){
        try {
            String fileName = Utils.getSha256ForString(url);
            return fileManager.fileExistsInDirectory(directoryName, fileName);
        } catch (Throwable ignore) {
        }
        return false;
    }
}
