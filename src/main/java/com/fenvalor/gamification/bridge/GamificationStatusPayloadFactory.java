/*
 * Builds the screen-recording status event from the fixed type, the wire strings of the action and
 * status enums, and the request id, with a null id sent as an empty string. Action and status must
 * be non-null, because getValue is called on them directly.
 */
package com.fenvalor.gamification.bridge;

import org.json.JSONException;
import org.json.JSONObject;

public final class GamificationStatusPayloadFactory {

    public static final String EVENT_TYPE = "FENVALOR_SCREEN_RECORDING_STATUS";

    private GamificationStatusPayloadFactory() {
    }

    public static JSONObject create(
            ScreenRecordingAction action,
            ScreenRecordingStatus status,
            String requestId
    ) throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("type", EVENT_TYPE);
        payload.put("action", action.getValue());
        payload.put("status", status.getValue());
        payload.put("requestId", requestId == null ? "" : requestId);
        return payload;
    }
}
