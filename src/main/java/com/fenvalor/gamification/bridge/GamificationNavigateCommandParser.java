/*
 * Reads a navigate payload into a request id, deeplink and close-game flag. Blank or null input
 * gives an empty command, plain text becomes the deeplink, and a JSON object is read by key with
 * fallbacks.
 */
package com.fenvalor.gamification.bridge;

import org.json.JSONException;
import org.json.JSONObject;

public final class GamificationNavigateCommandParser {

    private GamificationNavigateCommandParser() {
    }

    public static GamificationNavigateCommand parse(String payloadJson) throws JSONException {
        String trimmedPayload = payloadJson == null ? "" : payloadJson.trim();
        if (trimmedPayload.isEmpty()) {
            return new GamificationNavigateCommand("", "", false);
        }
        // Text that does not open with a brace skips JSON parsing, so " home " yields the deeplink
        // "home" with no request id. Malformed text that does open with a brace still throws
        // JSONException.
        if (!trimmedPayload.startsWith("{")) {
            return new GamificationNavigateCommand("", trimmedPayload, false);
        }

        JSONObject payload = new JSONObject(trimmedPayload);
        String deeplink = payload.optString("deeplink", "");
        if (deeplink.isEmpty()) {
            deeplink = payload.optString("url", "");
        }
        if (deeplink.isEmpty()) {
            deeplink = payload.optString("link", "");
        }
        return new GamificationNavigateCommand(
                payload.optString("requestId", ""),
                deeplink,
                payload.optBoolean("closeGame", payload.optBoolean("closegame", false))
        );
    }
}
