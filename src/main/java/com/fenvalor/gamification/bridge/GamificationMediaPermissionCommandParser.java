/*
 * Builds a GamificationMediaPermissionCommand from a JSON string; malformed JSON throws
 * JSONException to the caller.
 */
package com.fenvalor.gamification.bridge;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class GamificationMediaPermissionCommandParser {

    private GamificationMediaPermissionCommandParser() {
    }

    public static GamificationMediaPermissionCommand parse(String payloadJson) throws JSONException {
        JSONObject payload = new JSONObject(payloadJson);
        JSONObject options = payload.optJSONObject("options");
        // A top-level flag wins, and the nested options value is only its default:
        // {"options":{"openSettingsIfBlocked":true}} gives true, but adding
        // "openSettingsIfBlocked":false at top level gives false.
        boolean openSettingsIfBlocked = payload.optBoolean(
                "openSettingsIfBlocked",
                options != null && options.optBoolean("openSettingsIfBlocked", false)
        );
        return new GamificationMediaPermissionCommand(
                payload.optString("requestId", "media-permission-" + UUID.randomUUID()),
                openSettingsIfBlocked
        );
    }
}
