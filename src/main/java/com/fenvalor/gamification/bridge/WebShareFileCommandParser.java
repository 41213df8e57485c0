/*
 * Parses the two payload kinds of a chunked file transfer: a command with name and type, and a
 * chunk with data. Both read requestId from a JSON object, default missing keys to empty strings
 * and throw JSONException for malformed text.
 */
package com.fenvalor.gamification.bridge;

import org.json.JSONException;
import org.json.JSONObject;

public final class WebShareFileCommandParser {

    private WebShareFileCommandParser() {
    }

    public static WebShareFileCommand parseCommand(String payloadJson) throws JSONException {
        JSONObject payload = new JSONObject(payloadJson);
        return new WebShareFileCommand(
                payload.optString("requestId", ""),
                payload.optString("fileName", ""),
                payload.optString("mimeType", "")
        );
    }

    /**
     * Any fileName or mimeType keys in a chunk payload are ignored; only requestId and data are
     * kept.
     */
    public static WebShareFileChunk parseChunk(String payloadJson) throws JSONException {
        JSONObject payload = new JSONObject(payloadJson);
        return new WebShareFileChunk(
                payload.optString("requestId", ""),
                payload.optString("data", "")
        );
    }
}
