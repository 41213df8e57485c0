/*
 * Builds the JSON objects sent to the page about camera and microphone permission. All three
 * public builders share createPayload and differ only in event type, request id and whether a
 * status key is present. Check results and results both use FENVALOR_MEDIA_PERMISSION_RESULT,
 * while change notices use FENVALOR_MEDIA_PERMISSION_CHANGED with an empty request id.
 */
package com.fenvalor.gamification.bridge;

import org.json.JSONException;
import org.json.JSONObject;

public final class GamificationMediaPermissionPayloadFactory {

    private GamificationMediaPermissionPayloadFactory() {
    }

    public static JSONObject createCheckResult(String requestId, GamificationMediaPermissions permissions) {
        return createPayload(requestId, null, permissions, "FENVALOR_MEDIA_PERMISSION_RESULT");
    }

    public static JSONObject createResult(
            String requestId,
            GamificationMediaPermissionRequestStatus status,
            GamificationMediaPermissions permissions
    ) {
        return createPayload(requestId, status, permissions, "FENVALOR_MEDIA_PERMISSION_RESULT");
    }

    public static JSONObject createChanged(GamificationMediaPermissions permissions) {
        return createPayload("", null, permissions, "FENVALOR_MEDIA_PERMISSION_CHANGED");
    }

    /**
     * permissions must be non-null: toJson is called on it, and only JSONException is caught. That
     * exception is swallowed, so the keys written before it stay in the returned object.
     */
    private static JSONObject createPayload(
            String requestId,
            GamificationMediaPermissionRequestStatus status,
            GamificationMediaPermissions permissions,
            String type
    ) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("type", type);
            payload.put("requestId", requestId == null ? "" : requestId);
            // A null status leaves the key out entirely, which is how check results and change
            // notices differ from request results.
            if (status != null) {
                payload.put("status", status.getValue());
            }
            payload.put("permissions", permissions.toJson());
        } catch (JSONException ignored) {
        }
        return payload;
    }
}
