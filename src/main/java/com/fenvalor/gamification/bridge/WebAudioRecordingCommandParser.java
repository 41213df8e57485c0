/*
 * Reads requestId, fileName, mimeType and data from a JSON object payload, each defaulting to an
 * empty string when missing, and builds the audio command. Text that is not a JSON object throws
 * JSONException before any field is read.
 */
package com.fenvalor.gamification.bridge;

import org.json.JSONException;
import org.json.JSONObject;

public final class WebAudioRecordingCommandParser {

    private WebAudioRecordingCommandParser() {
    }

    public static WebAudioRecordingCommand parse(String payloadJson) throws JSONException {
        JSONObject payload = new JSONObject(payloadJson);
        return new WebAudioRecordingCommand(
                payload.optString("requestId", ""),
                payload.optString("fileName", ""),
                payload.optString("mimeType", ""),
                payload.optString("data", "")
        );
    }
}
