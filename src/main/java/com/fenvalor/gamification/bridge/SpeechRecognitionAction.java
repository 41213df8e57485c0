/*
 * Start or stop choice carried by a speech command. Unlike the recording action, it has no wire
 * string.
 */
package com.fenvalor.gamification.bridge;

public enum SpeechRecognitionAction {
    START,
    STOP
}
