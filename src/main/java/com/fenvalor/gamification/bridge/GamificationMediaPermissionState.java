/*
 * State of one media permission with its wire string; only DENIED and RESTRICTED count as needing
 * the system settings.
 */
package com.fenvalor.gamification.bridge;

public enum GamificationMediaPermissionState {
    GRANTED("granted"),
    DENIED("denied"),
    NOT_DETERMINED("not_determined"),
    RESTRICTED("restricted"),
    UNAVAILABLE("unavailable");

    private final String value;

    GamificationMediaPermissionState(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public boolean requiresSettings() {
        return this == DENIED || this == RESTRICTED;
    }
}
