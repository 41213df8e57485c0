/*
 * Callback that receives a parsed close-game command when a close is requested.
 */
package com.fenvalor.gamification.bridge;

public interface GamificationCloseGameHandler {
    void onCloseGameRequested(GamificationCloseGameCommand command);
}
