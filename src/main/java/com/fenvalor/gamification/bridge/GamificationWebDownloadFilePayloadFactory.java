/*
 * Builds the download-file status event. Type, status and request id are always set, with a null
 * status or id sent as an empty string; file name, MIME type, URI, size and reason are added only
 * when given.
 */
package com.fenvalor.gamification.bridge;

import org.json.JSONException;
import org.json.JSONObject;

public final class GamificationWebDownloadFilePayloadFactory {

    public static final String EVENT_TYPE = "FENVALOR_DOWNLOAD_FILE_STATUS";

    private GamificationWebDownloadFilePayloadFactory() {
    }

    public static JSONObject createStatus(
            String status,
            String requestId,
            String fileName,
            String mimeType,
            String uri,
            Long size,
            String reason
    ) throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("type", EVENT_TYPE);
        payload.put("status", status == null ? "" : status);
        payload.put("requestId", requestId == null ? "" : requestId);
        // Optional keys are left out rather than sent empty. With every optional argument null or
        // empty, the object has exactly three keys: type, status and requestId.
        if (fileName != null && !fileName.isEmpty()) {
            payload.put("fileName", fileName);
        }
        if (mimeType != null && !mimeType.isEmpty()) {
            payload.put("mimeType", mimeType);
        }
        if (uri != null && !uri.isEmpty()) {
            payload.put("uri", uri);
        }
        // Only a null size omits the key; a size of 0 is still sent as 0.
        if (size != null) {
            payload.put("size", size.longValue());
        }
        if (reason != null && !reason.isEmpty()) {
            payload.put("reason", reason);
        }
        return payload;
    }
}
