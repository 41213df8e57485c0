/*
 * Parses the payload as a JSON object and pairs its requestId, or an empty string when the key is
 * missing, with the action the caller chose. Text that is not a JSON object throws JSONException.
 */
package com.fenvalor.gamification.bridge;

import org.json.JSONException;
import org.json.JSONObject;

public final class ScreenRecordingCommandParser {

    private ScreenRecordingCommandParser() {
    }

    public static ScreenRecordingCommand parse(ScreenRecordingAction action, String payloadJson) throws JSONException {
        JSONObject payload = new JSONObject(payloadJson);
        return new ScreenRecordingCommand(action, payload.optString("requestId", ""));
    }
}
