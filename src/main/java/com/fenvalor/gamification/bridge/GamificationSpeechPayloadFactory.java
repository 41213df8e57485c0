/*
 * Builds the speech-recognition state event as a JSON object with the fixed type, the given status
 * and the request id. A null status or id becomes an empty string, so all three keys are always
 * present.
 */
package com.fenvalor.gamification.bridge;

import org.json.JSONException;
import org.json.JSONObject;

public final class GamificationSpeechPayloadFactory {

    public static final String STATE_EVENT_TYPE = "FENVALOR_SPEECH_RECOGNITION_STATE";

    private GamificationSpeechPayloadFactory() {
    }

    public static JSONObject createState(String status, String requestId) throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("type", STATE_EVENT_TYPE);
        payload.put("status", status == null ? "" : status);
        payload.put("requestId", requestId == null ? "" : requestId);
        return payload;
    }
}
