/*
 * Callback the bridge calls with a parsed save-audio request. It has one method, so a lambda can
 * implement it.
 */
package com.fenvalor.gamification.bridge;

public interface GamificationWebAudioRecordingHandler {
    void onSaveWebAudioRecordingRequested(WebAudioRecordingCommand command);
}
