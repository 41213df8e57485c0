/*
 * Receives parsed start, stop and share screen-recording commands from the bridge's dispatch.
 */
package com.fenvalor.gamification.bridge;

public interface GamificationRecordingCommandHandler {
    void onStartRequested(ScreenRecordingCommand command);
    void onStopRequested(ScreenRecordingCommand command);
    void onShareRequested(ScreenRecordingCommand command);
}
