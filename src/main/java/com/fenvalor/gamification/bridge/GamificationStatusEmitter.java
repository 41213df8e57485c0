/*
 * Single-method sink for outgoing status JSON; a method reference such as a list's add fits it.
 */
package com.fenvalor.gamification.bridge;

import org.json.JSONObject;

public interface GamificationStatusEmitter {
    void emit(JSONObject payload);
}
