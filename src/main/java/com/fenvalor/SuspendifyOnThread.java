/*
 * Runs a block on a newly started thread, then runs onComplete on that same thread if one is
 * given. An Exception from either is printed to standard error and stops onComplete from running,
 * but an Error is not caught. A priority outside MIN_PRIORITY to MAX_PRIORITY, such as the -1
 * passed by the shorter overloads, leaves the thread at its default priority.
 */
package com.fenvalor;

public class SuspendifyOnThread {

    public static void suspendifyOnThread(int priority, Runnable block, Runnable onComplete) {
        Thread thread = new Thread(() -> {
            try {
                block.run();
                if (onComplete != null) {
                    onComplete.run();
                }
            } catch (Exception e) {
                System.err.println("Exception on thread: " + e.getMessage());
                e.printStackTrace();
            }
        });

        if (priority >= Thread.MIN_PRIORITY && priority <= Thread.MAX_PRIORITY) {
            thread.setPriority(priority);
        }

        thread.start();
    }

    public static void suspendifyOnThread(int priority, Runnable block) {
        suspendifyOnThread(priority, block, null);
    }

    public static void suspendifyOnThread(Runnable block, Runnable onComplete) {
        suspendifyOnThread(-1, block, onComplete);
    }

    public static void suspendifyOnThread(Runnable block) {
        suspendifyOnThread(-1, block, null);
    }
}
