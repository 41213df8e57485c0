/*
 * Immutable navigate request from the page. Null request id and deeplink become empty strings in
 * the constructor, so the getters never return null.
 */
package com.fenvalor.gamification.bridge;

public final class GamificationNavigateCommand {

    private final String requestId;
    private final String deeplink;
    private final boolean closeGame;

    public GamificationNavigateCommand(String requestId, String deeplink, boolean closeGame) {
        this.requestId = requestId == null ? "" : requestId;
        this.deeplink = deeplink == null ? "" : deeplink;
        this.closeGame = closeGame;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getDeeplink() {
        return deeplink;
    }

    public boolean shouldCloseGame() {
        return closeGame;
    }
}
