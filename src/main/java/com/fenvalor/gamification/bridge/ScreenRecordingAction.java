/*
 * The three screen-recording actions, each carrying the lowercase string that the status factory
 * writes under the action key.
 */
package com.fenvalor.gamification.bridge;

public enum ScreenRecordingAction {
    START("start"),
    STOP("stop"),
    SHARE("share");

    private final String value;

    ScreenRecordingAction(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
