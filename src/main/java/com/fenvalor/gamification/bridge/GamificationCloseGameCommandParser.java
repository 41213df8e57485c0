/*
 * Turns a raw close-game payload into a command. Null or blank input gives an empty id, bare text
 * becomes the id itself, and a JSON object supplies its requestId field.
 */
package com.fenvalor.gamification.bridge;

import org.json.JSONException;
import org.json.JSONObject;

public final class GamificationCloseGameCommandParser {
    private GamificationCloseGameCommandParser() {
    }

    public static GamificationCloseGameCommand parse(String payloadJson) throws JSONException {
        String trimmedPayload = payloadJson == null ? "" : payloadJson.trim();
        if (trimmedPayload.isEmpty()) {
            return new GamificationCloseGameCommand("");
        }
        // Only text starting with a brace is parsed as JSON. For example, abc-1 or [1] is kept
        // verbatim as the id, while a malformed {abc throws JSONException.
        if (!trimmedPayload.startsWith("{")) {
            return new GamificationCloseGameCommand(trimmedPayload);
        }

        JSONObject payload = new JSONObject(trimmedPayload);
        return new GamificationCloseGameCommand(payload.optString("requestId", ""));
    }
}
