/*
 * Receives parsed start and stop speech-recognition commands from the bridge.
 */
package com.fenvalor.gamification.bridge;

public interface GamificationSpeechCommandHandler {
    void onStartSpeechRequested(SpeechRecognitionCommand command);
    void onStopSpeechRequested(SpeechRecognitionCommand command);
}
