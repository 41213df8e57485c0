/*
 * Downloads images over the network and hands them to ImageManager, which stores each one under
 * the "fenvalor" folder with a name derived from a hash of its URL. downloadAndSaveImages submits
 * one task per URL to a cached thread pool, so the downloads run concurrently, and it counts
 * successful saves under a lock. It waits at most ten seconds, and saves that finish after that
 * are missing from the returned number.
 */
package com.fenvalor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.annotation.WorkerThread;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ImageDownloader {

    /**
     * Performs blocking network I/O. It returns null when the stream cannot be opened or read, or
     * when BitmapFactory cannot decode the data.
     */
    @WorkerThread
    public static Bitmap getBitmapFromURL(String srcUrl) {
        Bitmap img = null;
        try (InputStream inputStream = new URL(srcUrl).openStream()) {
            img = BitmapFactory.decodeStream(inputStream);
        } catch (IOException ignored) {

        }
        return img;
    }

    /** Downloads the images in parallel and saves them to the app's files directory.
     *
     * @param context the application context
     * @param urls list of url for images
     * @return number of images saved within the wait time
     */
    public static int downloadAndSaveImages(
        Context context,
        List<String> urls
    ) {
        final int[] successCount = {0};
        // This folder is created inside FileManager's own "fenvalor" base, so files land in
        // ".../fenvalor//fenvalor/<hash>".
        String directoryName = "fenvalor";
        try {

            ExecutorService executorService = Executors.newCachedThreadPool();
            ImageManager imageManager = new ImageManager(context);
            // An empty list submits nothing, so the pool terminates at once and 0 is returned.
            for (String url : urls) {
                executorService.submit(
                        () -> {
                            try {
                                Bitmap bitmap = ImageDownloader.getBitmapFromURL(url);
                                if (bitmap != null) {
                                    boolean isSuccess = imageManager.saveImage(directoryName,url,bitmap);
                                    if (isSuccess) {
                                        // The count sits in a one-element array because lambdas
                                        // can only capture effectively final locals. The lock
                                        // guards the increment, which many pool threads perform.
                                        synchronized (successCount) {
                                            successCount[0]++;
                                        }
                                    }
                                }
                            } catch (Throwable ignore) {
                                Log.d("download Image", "error");
                            }
                        }
                );
            }
            // shutdown refuses new tasks but lets submitted ones finish. Example: with 3 URLs, of
            // which 2 are saved within 10 seconds, the method returns 2.
            executorService.shutdown();
            executorService.awaitTermination(10, TimeUnit.SECONDS);
            synchronized (successCount) {
                return successCount[0];
            }
        } catch (InterruptedException error) {
            // Restores the interrupt flag and then falls through to return the count reached so
            // far.
            Thread.currentThread().interrupt();

        }
        return successCount[0];
    }
}
