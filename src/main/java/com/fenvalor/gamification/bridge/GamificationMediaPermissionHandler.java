/*
 * Contract for media-permission checks and requests; each returns the JSON object that the bridge
 * sends back to JavaScript as a string.
 */
package com.fenvalor.gamification.bridge;

import org.json.JSONObject;

public interface GamificationMediaPermissionHandler {
    JSONObject onCheckMediaPermissions(GamificationMediaPermissionCommand command);
    JSONObject onRequestMediaPermissions(GamificationMediaPermissionCommand command);
}
