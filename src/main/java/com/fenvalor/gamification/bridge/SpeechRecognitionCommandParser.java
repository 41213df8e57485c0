/*
 * Follows the recording parser: the caller picks the action, and the payload's requestId key
 * supplies the id, empty when absent. Text that does not parse as a JSON object makes the
 * constructor throw JSONException.
 */
package com.fenvalor.gamification.bridge;

import org.json.JSONException;
import org.json.JSONObject;

public final class SpeechRecognitionCommandParser {

    private SpeechRecognitionCommandParser() {
    }

    public static SpeechRecognitionCommand parse(SpeechRecognitionAction action, String payloadJson)
            throws JSONException {
        JSONObject payload = new JSONObject(payloadJson);
        return new SpeechRecognitionCommand(action, payload.optString("requestId", ""));
    }
}
