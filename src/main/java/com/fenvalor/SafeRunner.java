/*
 * Runs SDK code so that nothing it throws, including Error, reaches the caller. run logs the
 * throwable and ignores it, and call logs it and returns the given default. A null runnable does
 * nothing, and a null callable returns the default.
 */
package com.fenvalor;

import java.util.concurrent.Callable;

public class SafeRunner {
    public interface SafeRunnable {
        void run() throws Throwable;
    }

    public static void run(SafeRunnable runnable) {
        try {
            if (runnable != null) {
                runnable.run();
            }
        } catch (Throwable t) {
            FenvalorSdk.logger.error(t,"Error in SDK execution");
        }
    }

    public static <T> T call(Callable<T> callable, T defaultValue) {
        try {
            if (callable == null) {
                return defaultValue;
            }
            return callable.call();
        } catch (Throwable t) {
            FenvalorSdk.logger.error(t,"Error in SDK execution");
            return defaultValue;
        }
    }
}
