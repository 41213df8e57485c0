/*
 * Receives recording-info requests, which the bridge parses with the SHARE action.
 */
package com.fenvalor.gamification.bridge;

public interface GamificationRecordingInfoHandler {
    void onRecordingInfoRequested(ScreenRecordingCommand command);
}
