/*
 * Builds FENVALOR_NAVIGATE_STATUS events; status and requestId are always present, and null
 * becomes an empty string.
 */
package com.fenvalor.gamification.bridge;

import org.json.JSONException;
import org.json.JSONObject;

public final class GamificationNavigatePayloadFactory {

    public static final String EVENT_TYPE = "FENVALOR_NAVIGATE_STATUS";

    private GamificationNavigatePayloadFactory() {
    }

    public static JSONObject createStatus(
            String status,
            String requestId,
            String deeplink,
            String reason
    ) throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("type", EVENT_TYPE);
        payload.put("status", status == null ? "" : status);
        payload.put("requestId", requestId == null ? "" : requestId);
        // deeplink and reason appear only when non-empty, so the bridge's parse failure emits just
        // type, status and requestId.
        if (deeplink != null && !deeplink.isEmpty()) {
            payload.put("deeplink", deeplink);
        }
        if (reason != null && !reason.isEmpty()) {
            payload.put("reason", reason);
        }
        return payload;
    }
}
