/*
 * Holds the camera and microphone states as a pair and answers aggregate questions about them for
 * GamificationMediaPermissionRequestStatus.resolve. Serializes the pair as the nested
 * "permissions" object of permission payloads.
 */
package com.fenvalor.gamification.bridge;

import org.json.JSONException;
import org.json.JSONObject;

public class GamificationMediaPermissions {

    private final GamificationMediaPermissionState camera;
    private final GamificationMediaPermissionState microphone;

    public GamificationMediaPermissions(
            GamificationMediaPermissionState camera,
            GamificationMediaPermissionState microphone
    ) {
        this.camera = camera;
        this.microphone = microphone;
    }

    public GamificationMediaPermissionState getCamera() {
        return camera;
    }

    public GamificationMediaPermissionState getMicrophone() {
        return microphone;
    }

    /**
     * Compares by reference, so a null state simply counts as not granted.
     */
    public boolean allGranted() {
        return camera == GamificationMediaPermissionState.GRANTED
                && microphone == GamificationMediaPermissionState.GRANTED;
    }

    public boolean hasNotDetermined() {
        return camera == GamificationMediaPermissionState.NOT_DETERMINED
                || microphone == GamificationMediaPermissionState.NOT_DETERMINED;
    }

    /**
     * Calls requiresSettings on both states, so both must be non-null here.
     */
    public boolean hasSettingsBlock() {
        return camera.requiresSettings() || microphone.requiresSettings();
    }

    /**
     * For example, GRANTED camera with DENIED microphone gives
     * {"camera":"granted","microphone":"denied"}.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("camera", camera.getValue());
        payload.put("microphone", microphone.getValue());
        return payload;
    }
}
