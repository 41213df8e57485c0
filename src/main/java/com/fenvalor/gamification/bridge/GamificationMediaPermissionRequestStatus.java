/*
 * Outcome codes of a permission request, each with the string sent to the page, plus the rule that
 * picks one.
 */
package com.fenvalor.gamification.bridge;

public enum GamificationMediaPermissionRequestStatus {
    GRANTED("granted"),
    PROMPTED("prompted"),
    DENIED("denied"),
    REQUIRES_SETTINGS("requires_settings"),
    OPENED_SETTINGS("opened_settings");

    private final String value;

    GamificationMediaPermissionRequestStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Checks run in order: all granted first, then a settings block, then DENIED. For example,
     * camera GRANTED with microphone RESTRICTED and openSettingsIfBlocked true gives
     * OPENED_SETTINGS; camera NOT_DETERMINED gives DENIED.
     */
    public static GamificationMediaPermissionRequestStatus resolve(
            boolean prompted,
            GamificationMediaPermissions permissions,
            boolean openSettingsIfBlocked
    ) {
        if (permissions.allGranted()) {
            return prompted ? PROMPTED : GRANTED;
        }
        if (permissions.hasSettingsBlock()) {
            return openSettingsIfBlocked ? OPENED_SETTINGS : REQUIRES_SETTINGS;
        }
        return DENIED;
    }
}
