/*
 * Callback contract reporting whether a forced content update succeeded.
 */
package com.fenvalor.AppInbox;

public interface ForceContentUpdateCallback {
    void onContentUpdated(boolean success);
}
