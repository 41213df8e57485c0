/*
 * Exercises the gamification side of the SDK against the test back end. One test reads games
 * through the network repository before and after a token is set. One drives every bridge call
 * through a single proxy that implements all the handler interfaces. It checks that good payloads
 * reach the matching handler and that bad ones become status events or permission answers. The
 * last checks that the compat script wraps each method the bridge exposes to JavaScript.
 */
package com.fenvalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenvalor.gamification.bridge.*;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GamificationTest extends BackendTest {
    // bridge call, handler method it reaches, status event a bad payload answers
    private static final String[][] CALLS = {
            {"startScreenRecording", "onStartRequested", "FENVALOR_SCREEN_RECORDING_STATUS"},
            {"stopScreenRecording", "onStopRequested", "FENVALOR_SCREEN_RECORDING_STATUS"},
            {"shareScreenRecording", "onShareRequested", "FENVALOR_SCREEN_RECORDING_STATUS"},
            {"getScreenRecordingInfo", "onRecordingInfoRequested", "FENVALOR_SCREEN_RECORDING_STATUS"},
            {"saveWebAudioRecording", "onSaveWebAudioRecordingRequested", "FENVALOR_WEB_AUDIO_RECORDING_STATUS"},
            {"beginShareFile", "onShareFileBegin", "FENVALOR_SHARE_FILE_STATUS"},
            {"appendShareFileChunk", "onShareFileChunk", "FENVALOR_SHARE_FILE_STATUS"},
            {"finishShareFile", "onShareFileFinish", "FENVALOR_SHARE_FILE_STATUS"},
            {"cancelShareFile", "onShareFileCancel", "FENVALOR_SHARE_FILE_STATUS"},
            {"beginDownloadFile", "onDownloadFileBegin", "FENVALOR_DOWNLOAD_FILE_STATUS"},
            {"appendDownloadFileChunk", "onDownloadFileChunk", "FENVALOR_DOWNLOAD_FILE_STATUS"},
            {"finishDownloadFile", "onDownloadFileFinish", "FENVALOR_DOWNLOAD_FILE_STATUS"},
            {"cancelDownloadFile", "onDownloadFileCancel", "FENVALOR_DOWNLOAD_FILE_STATUS"},
            {"startSpeechRecognition", "onStartSpeechRequested", "FENVALOR_SPEECH_RECOGNITION_STATE"},
            {"stopSpeechRecognition", "onStopSpeechRequested", "FENVALOR_SPEECH_RECOGNITION_STATE"},
            {"navigate", "onNavigateRequested", "FENVALOR_NAVIGATE_STATUS"},
            {"closeGame", "onCloseGameRequested", "FENVALOR_CLOSE_GAME_STATUS"},
            {"checkMediaPermissions", "onCheckMediaPermissions", null},
            {"requestMediaPermissions", "onRequestMediaPermissions", null},
    };

    /**
     * Before initGamification the repository returns null instead of a call, so the first asserts
     * need no token. The back end's token then makes the calls succeed, and a wrong one gets HTTP
     * 401.
     */
    @Test
    public void gamesListDetailAndCodeWithTheToken() throws Exception {
        FenvalorNetworkRepository repository = sdk.getHelpersPackage().getNetworkRepository();
        assertNull(repository.getListGame());
        assertNull(repository.getGameDetail("g1"));
        assertNull(repository.getGameByCode("SPIN"));

        // Init takes a token and an environment name. The list is expected in back-end order, with
        // Lucky spin first and the QUIZ game second.
        repository.initGamification(backend.gamificationToken, "sandbox");
        List<GamificationGame> games = repository.getListGame().execute().body().getData();
        assertEquals("Lucky spin", games.get(0).getName());
        assertEquals("QUIZ", games.get(1).getCode());
        assertEquals("SPIN", repository.getGameDetail("g1").execute().body().getData().getCode());
        GamificationGame quiz = repository.getGameByCode("QUIZ").execute().body().getData();
        assertEquals("g2", quiz.getId());
        assertEquals("https://games.fenvalor.example/quiz", quiz.getSourceUrl());

        // Re-initialising replaces the token, so the same list call now fails with 401.
        repository.initGamification("wrong", "production");
        assertEquals(401, repository.getListGame().execute().code());
    }

    @Test
    public void bridgeHandsEachCallToItsHandlerAndAnswersBadPayloads() throws Exception {
        // handled gets the method name and first argument of each handler call; emitted gets every
        // status either bridge sends.
        List<Object[]> handled = new ArrayList<>();
        List<JSONObject> emitted = new ArrayList<>();
        // One dynamic proxy implements all nine handler interfaces and records each call. For
        // methods that return JSONObject, it answers with a "by" key naming the method, so the
        // test can tell which handler produced a return value.
        Object handlers = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{
                GamificationRecordingCommandHandler.class, GamificationRecordingInfoHandler.class,
                GamificationWebAudioRecordingHandler.class, GamificationWebShareFileHandler.class,
                GamificationWebDownloadFileHandler.class, GamificationMediaPermissionHandler.class,
                GamificationSpeechCommandHandler.class, GamificationNavigateHandler.class,
                GamificationCloseGameHandler.class}, (proxy, method, args) -> {
                    handled.add(new Object[]{method.getName(), args[0]});
                    return method.getReturnType() == JSONObject.class ? new JSONObject().put("by", method.getName()) : null;
                });
        // ready flips when the bridge given a web-ready callback gets onWebReady. The bridge built
        // with all nulls must accept onWebReady without one.
        boolean[] ready = {false};
        GamificationJsBridge bridge = new GamificationJsBridge(emitted::add,
                (GamificationRecordingCommandHandler) handlers, (GamificationRecordingInfoHandler) handlers,
                (GamificationWebAudioRecordingHandler) handlers, (GamificationWebShareFileHandler) handlers,
                (GamificationWebDownloadFileHandler) handlers, (GamificationMediaPermissionHandler) handlers,
                (GamificationSpeechCommandHandler) handlers, (GamificationNavigateHandler) handlers,
                (GamificationCloseGameHandler) handlers, () -> ready[0] = true);
        // Every handler and the ready callback are null here, so calls on this bridge show how it
        // answers when a handler is missing.
        GamificationJsBridge bare = new GamificationJsBridge(emitted::add,
                null, null, null, null, null, null, null, null, null, null);

        bridge.onWebReady();
        bare.onWebReady();
        assertTrue(ready[0]);
        // For each row, a well-formed payload must reach exactly the named handler with its
        // request id. Then "{bad" must reach no handler and either emit one invalid_payload status
        // of the row's event type or, for the two permission rows, return an answer marking the
        // camera unavailable.
        for (String[] call : CALLS) {
            Method method = GamificationJsBridge.class.getMethod(call[0], String.class);
            Object answer = method.invoke(bridge, "{\"requestId\":\"r-" + call[0] + "\"}");
            // remove(0) both checks and consumes the entry, so the emptiness check closing each
            // pass proves no extra handler call happened.
            Object[] last = handled.remove(0);
            assertEquals(call[1], last[0]);
            // The request id is read by reflection because each handler takes a different command
            // type, all exposing getRequestId.
            assertEquals("r-" + call[0], last[1].getClass().getMethod("getRequestId").invoke(last[1]));
            Object bad = method.invoke(bridge, "{bad");
            if (call[2] != null) {
                JSONObject status = emitted.remove(0);
                assertEquals(call[0], call[2], status.getString("type"));
                assertEquals("invalid_payload", status.getString("status"));
            } else {
                // Permission rows return JSON text instead of emitting. The good call returns the
                // proxy's answer, while a bad payload, or any payload on the bare bridge, returns
                // a permissions object marking camera and microphone unavailable.
                assertEquals(call[1], new JSONObject((String) answer).getString("by"));
                assertEquals("unavailable", new JSONObject((String) bad).getJSONObject("permissions").getString("camera"));
                assertEquals("unavailable", new JSONObject((String) method.invoke(bare, "{}"))
                        .getJSONObject("permissions").getString("microphone"));
            }
            // getScreenRecordingInfo does not end with that suffix, so it still runs on the bare
            // bridge and must emit nothing.
            if (!call[0].endsWith("ScreenRecording")) { // a missing recording handler answers "error"
                method.invoke(bare, "{\"requestId\":\"r\"}");
            }
            // The call name is the failure message, so a failure names the row that left a handler
            // call or status behind.
            assertTrue(call[0], handled.isEmpty() && emitted.isEmpty());
        }
        // A payload with only "url" goes through the parser's fallback after the missing deeplink
        // key, and closeGame true comes out of shouldCloseGame.
        bridge.navigate("{\"url\":\"app://x\",\"closeGame\":true}");
        GamificationNavigateCommand navigate = (GamificationNavigateCommand) handled.get(0)[1];
        assertEquals("app://x", navigate.getDeeplink());
        assertTrue(navigate.shouldCloseGame());
    }

    @Test
    public void compatScriptWrapsEveryNativeBridgeCall() {
        // The script must be one self-invoking function that takes whichever of two window objects
        // exists as its native bridge.
        String script = GamificationJavascriptBridgeCompat.script();
        assertTrue(script.startsWith("(function() {") && script.endsWith("})();"));
        assertTrue(script.contains("var nativeBridge = window.__FenvalorNativeSDK || window.FenvalorSDK;"));
        // Only methods annotated for JavaScript are checked. Each needs a two-space-indented
        // wrapper entry and a forwarding call on nativeBridge, so adding an exposed method without
        // a wrapper fails this test.
        for (Method method : GamificationJsBridge.class.getDeclaredMethods()) {
            if (method.isAnnotationPresent(android.webkit.JavascriptInterface.class)) {
                assertTrue(method.getName(), script.contains("  " + method.getName() + ": function(")
                        && script.contains("nativeBridge." + method.getName() + "("));
            }
        }
    }
}
