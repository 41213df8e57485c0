/*
 * The two statuses a screen-recording event can carry, each with the string the status factory
 * writes under its status key.
 */
package com.fenvalor.gamification.bridge;

public enum ScreenRecordingStatus {
    INVALID_PAYLOAD("invalid_payload"),
    ERROR("error");

    private final String value;

    ScreenRecordingStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
