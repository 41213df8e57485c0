/*
 * Supplies a JavaScript snippet that wraps a native bridge object behind window.FenvalorSDK, so
 * page code can pass either strings or plain objects while the native side always receives a JSON
 * string. The snippet captures window.__FenvalorNativeSDK, or failing that the existing
 * window.FenvalorSDK, before overwriting window.FenvalorSDK with a wrapper. Each wrapper method
 * normalizes its argument and forwards it to the captured object's method of the same name. Only
 * the two media-permission methods return the native result; the others return undefined.
 */
package com.fenvalor.gamification.bridge;

/**
 * Most methods go through normalizeJsonPayload: a non-empty string is forwarded untouched, an
 * empty string becomes {}, and a plain object is stringified. Arrays, numbers, null, undefined or
 * a stringify error all yield {}. closeGame uses its own normalizer: trimmed text that parses to a
 * JSON object is used as is, and any other text, such as 42 or abc, becomes the requestId. A
 * missing or falsy requestId is set to an empty string, so the native side always finds a
 * requestId field.
 */
public final class GamificationJavascriptBridgeCompat {
    // Wraps the native bridge in window.FenvalorSDK and normalizes payloads to JSON strings.
    private static final String SCRIPT = "(function() {" +
            "var nativeBridge = window.__FenvalorNativeSDK || window.FenvalorSDK;" +
            "if (!nativeBridge) { return; }" +
            "function normalizeJsonPayload(payloadJson) {" +
            "  if (typeof payloadJson === 'string') { return payloadJson.length > 0 ? payloadJson : '{}'; }" +
            "  if (payloadJson && typeof payloadJson === 'object' && !Array.isArray(payloadJson)) {" +
            "    try { return JSON.stringify(payloadJson); } catch (e) { return '{}'; }" +
            "  }" +
            "  return '{}';" +
            "}" +
            "function normalizeNavigatePayload(payloadJson) {" +
            "  var payload = {};" +
            "  if (typeof payloadJson === 'string') {" +
            "    var trimmed = payloadJson.trim();" +
            "    if (trimmed.length > 0) {" +
            "      try {" +
            "        var parsed = JSON.parse(trimmed);" +
            "        if (parsed && typeof parsed === 'object' && !Array.isArray(parsed)) { payload = parsed; }" +
            "        else if (typeof parsed === 'string') { payload.deeplink = parsed; }" +
            "        else { payload.deeplink = trimmed; }" +
            "      } catch (e) { payload.deeplink = trimmed; }" +
            "    }" +
            "  } else if (payloadJson && typeof payloadJson === 'object' && !Array.isArray(payloadJson)) {" +
            "    payload = payloadJson;" +
            "  }" +
            "  if (!payload.deeplink && payload.url) { payload.deeplink = payload.url; }" +
            "  if (!payload.deeplink && payload.link) { payload.deeplink = payload.link; }" +
            "  if (payload.closeGame === undefined && payload.closegame !== undefined) { payload.closeGame = payload.closegame; }" +
            "  if (!payload.requestId) { payload.requestId = 'navigate-' + Date.now() + '-' + Math.random().toString(36).slice(2); }" +
            "  return JSON.stringify(payload);" +
            "}" +
            "function normalizeCloseGamePayload(payloadJson) {" +
            "  var payload = {};" +
            "  if (typeof payloadJson === 'string') {" +
            "    var trimmed = payloadJson.trim();" +
            "    if (trimmed.length > 0) {" +
            "      try {" +
            "        var parsed = JSON.parse(trimmed);" +
            "        if (parsed && typeof parsed === 'object' && !Array.isArray(parsed)) { payload = parsed; }" +
            "        else { payload.requestId = trimmed; }" +
            "      } catch (e) { payload.requestId = trimmed; }" +
            "    }" +
            "  } else if (payloadJson && typeof payloadJson === 'object' && !Array.isArray(payloadJson)) {" +
            "    payload = payloadJson;" +
            "  }" +
            "  if (!payload.requestId) { payload.requestId = ''; }" +
            "  return JSON.stringify(payload);" +
            "}" +
            "window.FenvalorSDK = {" +
            "  onWebReady: function() { nativeBridge.onWebReady(); }," +
            "  onSDKDataReceived: function() { nativeBridge.onSDKDataReceived(); }," +
            "  startScreenRecording: function(payloadJson) { nativeBridge.startScreenRecording(normalizeJsonPayload(payloadJson)); }," +
            "  stopScreenRecording: function(payloadJson) { nativeBridge.stopScreenRecording(normalizeJsonPayload(payloadJson)); }," +
            "  shareScreenRecording: function(payloadJson) { nativeBridge.shareScreenRecording(normalizeJsonPayload(payloadJson)); }," +
            "  getScreenRecordingInfo: function(payloadJson) { nativeBridge.getScreenRecordingInfo(normalizeJsonPayload(payloadJson)); }," +
            "  saveWebAudioRecording: function(payloadJson) { nativeBridge.saveWebAudioRecording(normalizeJsonPayload(payloadJson)); }," +
            "  beginShareFile: function(payloadJson) { nativeBridge.beginShareFile(normalizeJsonPayload(payloadJson)); }," +
            "  appendShareFileChunk: function(payloadJson) { nativeBridge.appendShareFileChunk(normalizeJsonPayload(payloadJson)); }," +
            "  finishShareFile: function(payloadJson) { nativeBridge.finishShareFile(normalizeJsonPayload(payloadJson)); }," +
            "  cancelShareFile: function(payloadJson) { nativeBridge.cancelShareFile(normalizeJsonPayload(payloadJson)); }," +
            "  beginDownloadFile: function(payloadJson) { nativeBridge.beginDownloadFile(normalizeJsonPayload(payloadJson)); }," +
            "  appendDownloadFileChunk: function(payloadJson) { nativeBridge.appendDownloadFileChunk(normalizeJsonPayload(payloadJson)); }," +
            "  finishDownloadFile: function(payloadJson) { nativeBridge.finishDownloadFile(normalizeJsonPayload(payloadJson)); }," +
            "  cancelDownloadFile: function(payloadJson) { nativeBridge.cancelDownloadFile(normalizeJsonPayload(payloadJson)); }," +
            "  checkMediaPermissions: function(payloadJson) { return nativeBridge.checkMediaPermissions(normalizeJsonPayload(payloadJson)); }," +
            "  requestMediaPermissions: function(payloadJson) { return nativeBridge.requestMediaPermissions(normalizeJsonPayload(payloadJson)); }," +
            "  startSpeechRecognition: function(payloadJson) { nativeBridge.startSpeechRecognition(normalizeJsonPayload(payloadJson)); }," +
            "  stopSpeechRecognition: function(payloadJson) { nativeBridge.stopSpeechRecognition(normalizeJsonPayload(payloadJson)); }," +
            "  navigate: function(payloadJson) { nativeBridge.navigate(normalizeNavigatePayload(payloadJson)); }," +
            "  closeGame: function(payloadJson) { nativeBridge.closeGame(normalizeCloseGamePayload(payloadJson)); }" +
            "};" +
            "})();";

    /**
     * No instances; the script is reached only through script().
     */
    private GamificationJavascriptBridgeCompat() {
    }

    /**
     * Returns the constant script; once evaluated, it does nothing when no native bridge object is
     * present. Its navigate normalizer parses trimmed text: an object is used as is, a parsed
     * string becomes the deeplink, and text that fails to parse, such as home, becomes {deeplink:
     * 'home'}. A missing deeplink is filled from url, then from link. A lowercase closegame is
     * copied to closeGame only when closeGame is undefined. A falsy requestId is replaced by
     * navigate- plus the current millisecond time and a random base-36 suffix. An object argument
     * is modified in place.
     */
    public static String script() {
        return SCRIPT;
    }
}
