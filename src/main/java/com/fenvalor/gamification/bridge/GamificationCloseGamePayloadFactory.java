/*
 * Builds the close-game status JSON object, tagged with a fixed event type; a null status or
 * request id is stored as an empty string, so all three keys are always present.
 */
package com.fenvalor.gamification.bridge;

import org.json.JSONException;
import org.json.JSONObject;

public final class GamificationCloseGamePayloadFactory {
    public static final String EVENT_TYPE = "FENVALOR_CLOSE_GAME_STATUS";

    private GamificationCloseGamePayloadFactory() {
    }

    public static JSONObject createStatus(String status, String requestId) throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("type", EVENT_TYPE);
        payload.put("status", status == null ? "" : status);
        payload.put("requestId", requestId == null ? "" : requestId);
        return payload;
    }
}
