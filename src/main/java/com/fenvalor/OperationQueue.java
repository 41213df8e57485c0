/*
 * Process-wide pair of executors: addParallelOperation hands work to a cached thread pool that
 * grows as needed, and addUiOperation posts work to a main-looper Handler to run later.
 */
package com.fenvalor;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OperationQueue {
    private static final OperationQueue instance = new OperationQueue();
    private final ExecutorService parallelQueue = Executors.newCachedThreadPool();
    /**
     * Bound explicitly to the main looper, so the Handler works no matter which thread first loads
     * the class.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    public static OperationQueue sharedInstance() {
        return instance;
    }

    public void addParallelOperation(Runnable operation) {
        parallelQueue.execute(operation);
    }

    public void addUiOperation(Runnable operation) {
        uiHandler.post(operation);
    }
}
