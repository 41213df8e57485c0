/*
 * Immutable speech action plus request id. A null id is stored as empty, so callers can echo it
 * without null checks, while the action is kept as given, null included.
 */
package com.fenvalor.gamification.bridge;

public final class SpeechRecognitionCommand {

    private final SpeechRecognitionAction action;
    private final String requestId;

    public SpeechRecognitionCommand(SpeechRecognitionAction action, String requestId) {
        this.action = action;
        this.requestId = requestId == null ? "" : requestId;
    }

    public SpeechRecognitionAction getAction() {
        return action;
    }

    public String getRequestId() {
        return requestId;
    }
}
