/*
 * Receives each parsed navigate request from the bridge.
 */
package com.fenvalor.gamification.bridge;

public interface GamificationNavigateHandler {
    void onNavigateRequested(GamificationNavigateCommand command);
}
