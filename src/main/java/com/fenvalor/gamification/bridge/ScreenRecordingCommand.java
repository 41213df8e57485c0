/*
 * Immutable pair of a recording action and its request id. A null id is stored as an empty string,
 * so getRequestId never returns null, while the action is kept as given.
 */
package com.fenvalor.gamification.bridge;

public final class ScreenRecordingCommand {

    private final ScreenRecordingAction action;
    private final String requestId;

    public ScreenRecordingCommand(ScreenRecordingAction action, String requestId) {
        this.action = action;
        this.requestId = requestId == null ? "" : requestId;
    }

    public ScreenRecordingAction getAction() {
        return action;
    }

    public String getRequestId() {
        return requestId;
    }
}
