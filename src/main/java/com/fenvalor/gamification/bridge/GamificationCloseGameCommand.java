/*
 * Immutable holder for a close-game request id; a null id is stored as an empty string, so
 * getRequestId never returns null.
 */
package com.fenvalor.gamification.bridge;

public final class GamificationCloseGameCommand {
    private final String requestId;

    public GamificationCloseGameCommand(String requestId) {
        this.requestId = requestId == null ? "" : requestId;
    }

    public String getRequestId() {
        return requestId;
    }
}
