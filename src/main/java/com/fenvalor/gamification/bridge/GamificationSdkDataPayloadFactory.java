/*
 * Builds the FENVALOR_SDK_DATA object that carries identity, access token, portal, props, source
 * URL and capabilities to the page. Each null string becomes an empty string and a null
 * capabilities object becomes an empty object, so the result always has all seven keys, type
 * included. A JSONException from put is passed on to the caller.
 */
package com.fenvalor.gamification.bridge;

import org.json.JSONException;
import org.json.JSONObject;

public final class GamificationSdkDataPayloadFactory {

    public static final String EVENT_TYPE = "FENVALOR_SDK_DATA";

    private GamificationSdkDataPayloadFactory() {
    }

    public static JSONObject create(
            String uid,
            String accessToken,
            String portalId,
            String propsId,
            String sourceUrl,
            JSONObject capabilities
    ) throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("type", EVENT_TYPE);
        payload.put("uid", uid == null ? "" : uid);
        payload.put("accessToken", accessToken == null ? "" : accessToken);
        payload.put("portalId", portalId == null ? "" : portalId);
        payload.put("propsId", propsId == null ? "" : propsId);
        payload.put("sourceUrl", sourceUrl == null ? "" : sourceUrl);
        payload.put("capabilities", capabilities == null ? new JSONObject() : capabilities);
        return payload;
    }
}
