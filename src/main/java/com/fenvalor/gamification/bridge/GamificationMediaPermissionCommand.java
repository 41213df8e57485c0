/*
 * Immutable pair of a media-permission call's request id and whether the caller asked for settings
 * to be opened when permission is blocked.
 */
package com.fenvalor.gamification.bridge;

public class GamificationMediaPermissionCommand {

    private final String requestId;
    private final boolean openSettingsIfBlocked;

    public GamificationMediaPermissionCommand(String requestId, boolean openSettingsIfBlocked) {
        this.requestId = requestId;
        this.openSettingsIfBlocked = openSettingsIfBlocked;
    }

    public String getRequestId() {
        return requestId;
    }

    public boolean shouldOpenSettingsIfBlocked() {
        return openSettingsIfBlocked;
    }
}
