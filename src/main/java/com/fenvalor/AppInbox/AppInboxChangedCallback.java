/*
 * Inbox-change handler whose run() calls appInboxChanged, so it can be queued.
 */
package com.fenvalor.AppInbox;

public abstract class AppInboxChangedCallback implements Runnable {
    public abstract void appInboxChanged();

    @Override
    public void run() {
        appInboxChanged();
    }
}
