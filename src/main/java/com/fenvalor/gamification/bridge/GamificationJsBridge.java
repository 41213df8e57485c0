/*
 * Receives calls from a web game's JavaScript through @JavascriptInterface methods, each carrying
 * a JSON string, turns that string into a command with a matching parser, and passes the command
 * to the handler given for that feature. Replies mostly go back out through the shared
 * statusEmitter as JSON events; only the two media-permission methods return a JSON string
 * directly. A payload that fails to parse is not thrown back to the page: it is answered with an
 * invalid_payload event or an unavailable permission result. Features whose handler is checked for
 * null do nothing when that handler is absent.
 */
package com.fenvalor.gamification.bridge;

import android.webkit.JavascriptInterface;

import com.fenvalor.FenvalorSdk;

import org.json.JSONException;
import org.json.JSONObject;

public class GamificationJsBridge {

    /**
     * Single outbound channel for every emit helper below; it is used without a null check, so
     * each error path depends on it being set.
     */
    private final GamificationStatusEmitter statusEmitter;
    /**
     * Used by dispatch without a null check, unlike the other handlers, so start, stop and share
     * calls expect it to be present.
     */
    private final GamificationRecordingCommandHandler commandHandler;
    private final GamificationRecordingInfoHandler recordingInfoHandler;
    private final GamificationWebAudioRecordingHandler webAudioRecordingHandler;
    private final GamificationWebShareFileHandler webShareFileHandler;
    private final GamificationWebDownloadFileHandler webDownloadFileHandler;
    private final GamificationMediaPermissionHandler mediaPermissionHandler;
    private final GamificationSpeechCommandHandler speechCommandHandler;
    private final GamificationNavigateHandler navigateHandler;
    private final GamificationCloseGameHandler closeGameHandler;
    /**
     * Optional; it runs again on every onWebReady call, since nothing guards against a second
     * ready signal.
     */
    private final Runnable onWebReadyAction;

    public GamificationJsBridge(
            GamificationStatusEmitter statusEmitter,
            GamificationRecordingCommandHandler commandHandler,
            GamificationRecordingInfoHandler recordingInfoHandler,
            GamificationWebAudioRecordingHandler webAudioRecordingHandler,
            GamificationWebShareFileHandler webShareFileHandler,
            GamificationWebDownloadFileHandler webDownloadFileHandler,
            GamificationMediaPermissionHandler mediaPermissionHandler,
            GamificationSpeechCommandHandler speechCommandHandler,
            GamificationNavigateHandler navigateHandler,
            GamificationCloseGameHandler closeGameHandler,
            Runnable onWebReadyAction
    ) {
        this.statusEmitter = statusEmitter;
        this.commandHandler = commandHandler;
        this.recordingInfoHandler = recordingInfoHandler;
        this.webAudioRecordingHandler = webAudioRecordingHandler;
        this.webShareFileHandler = webShareFileHandler;
        this.webDownloadFileHandler = webDownloadFileHandler;
        this.mediaPermissionHandler = mediaPermissionHandler;
        this.speechCommandHandler = speechCommandHandler;
        this.navigateHandler = navigateHandler;
        this.closeGameHandler = closeGameHandler;
        this.onWebReadyAction = onWebReadyAction;
    }

    /**
     * First half of the ready handshake: the page reports it is ready, and the injected action is
     * expected to post data to it, as the log line says.
     */
    @JavascriptInterface
    public void onWebReady() {
        FenvalorSdk.logger.debug("GAMIFICATION JS reported ready. Posting data...");
        if (onWebReadyAction != null) {
            onWebReadyAction.run();
        }
    }

    /**
     * Second half of the handshake; it only logs and changes no state.
     */
    @JavascriptInterface
    public void onSDKDataReceived() {
        FenvalorSdk.logger.debug("GAMIFICATION SDK data confirmed received by JS");
    }

    /**
     * The three recording entry points differ only in the action they pass, so parsing, dispatch
     * and error reporting all live in handleCommand.
     */
    @JavascriptInterface
    public void startScreenRecording(String payloadJson) {
        handleCommand(ScreenRecordingAction.START, payloadJson);
    }

    @JavascriptInterface
    public void stopScreenRecording(String payloadJson) {
        handleCommand(ScreenRecordingAction.STOP, payloadJson);
    }

    @JavascriptInterface
    public void shareScreenRecording(String payloadJson) {
        handleCommand(ScreenRecordingAction.SHARE, payloadJson);
    }

    /**
     * The payload is parsed with the SHARE action, and a parse failure is reported under SHARE
     * with an empty request id, because no command exists to supply one.
     */
    @JavascriptInterface
    public void getScreenRecordingInfo(String payloadJson) {
        if (recordingInfoHandler == null) {
            return;
        }

        try {
            ScreenRecordingCommand command = ScreenRecordingCommandParser.parse(ScreenRecordingAction.SHARE, payloadJson);
            recordingInfoHandler.onRecordingInfoRequested(command);
        } catch (JSONException e) {
            emitStatus(ScreenRecordingAction.SHARE, ScreenRecordingStatus.INVALID_PAYLOAD, "");
        }
    }

    @JavascriptInterface
    public void saveWebAudioRecording(String payloadJson) {
        if (webAudioRecordingHandler == null) {
            return;
        }
        // A parse failure is reported as a plain bridge event of type
        // FENVALOR_WEB_AUDIO_RECORDING_STATUS rather than through a payload factory.
        try {
            WebAudioRecordingCommand command = WebAudioRecordingCommandParser.parse(payloadJson);
            webAudioRecordingHandler.onSaveWebAudioRecordingRequested(command);
        } catch (JSONException e) {
            emitBridgeEvent("FENVALOR_WEB_AUDIO_RECORDING_STATUS", "invalid_payload", "");
        }
    }

    /**
     * A share runs as begin, any number of appended chunks, then finish or cancel; each step is a
     * separate JavaScript call, and only the chunk step uses parseChunk.
     */
    @JavascriptInterface
    public void beginShareFile(String payloadJson) {
        if (webShareFileHandler == null) {
            return;
        }
        try {
            webShareFileHandler.onShareFileBegin(WebShareFileCommandParser.parseCommand(payloadJson));
        } catch (JSONException e) {
            emitBridgeEvent("FENVALOR_SHARE_FILE_STATUS", "invalid_payload", "");
        }
    }

    @JavascriptInterface
    public void appendShareFileChunk(String payloadJson) {
        if (webShareFileHandler == null) {
            return;
        }
        try {
            // Parsed with parseChunk rather than parseCommand, so chunk payloads have their own
            // shape; a bad chunk gets the same invalid_payload event as a bad command.
            webShareFileHandler.onShareFileChunk(WebShareFileCommandParser.parseChunk(payloadJson));
        } catch (JSONException e) {
            emitBridgeEvent("FENVALOR_SHARE_FILE_STATUS", "invalid_payload", "");
        }
    }

    @JavascriptInterface
    public void finishShareFile(String payloadJson) {
        if (webShareFileHandler == null) {
            return;
        }
        try {
            webShareFileHandler.onShareFileFinish(WebShareFileCommandParser.parseCommand(payloadJson));
        } catch (JSONException e) {
            emitBridgeEvent("FENVALOR_SHARE_FILE_STATUS", "invalid_payload", "");
        }
    }

    @JavascriptInterface
    public void cancelShareFile(String payloadJson) {
        if (webShareFileHandler == null) {
            return;
        }
        try {
            webShareFileHandler.onShareFileCancel(WebShareFileCommandParser.parseCommand(payloadJson));
        } catch (JSONException e) {
            emitBridgeEvent("FENVALOR_SHARE_FILE_STATUS", "invalid_payload", "");
        }
    }

    /**
     * Mirrors the share sequence and reuses WebShareFileCommandParser, but failures go through
     * emitDownloadFileStatus so they carry the download event's format.
     */
    @JavascriptInterface
    public void beginDownloadFile(String payloadJson) {
        if (webDownloadFileHandler == null) {
            return;
        }
        try {
            webDownloadFileHandler.onDownloadFileBegin(WebShareFileCommandParser.parseCommand(payloadJson));
        } catch (JSONException e) {
            emitDownloadFileStatus("invalid_payload", "");
        }
    }

    @JavascriptInterface
    public void appendDownloadFileChunk(String payloadJson) {
        if (webDownloadFileHandler == null) {
            return;
        }
        try {
            webDownloadFileHandler.onDownloadFileChunk(WebShareFileCommandParser.parseChunk(payloadJson));
        } catch (JSONException e) {
            emitDownloadFileStatus("invalid_payload", "");
        }
    }

    @JavascriptInterface
    public void finishDownloadFile(String payloadJson) {
        if (webDownloadFileHandler == null) {
            return;
        }
        try {
            webDownloadFileHandler.onDownloadFileFinish(WebShareFileCommandParser.parseCommand(payloadJson));
        } catch (JSONException e) {
            emitDownloadFileStatus("invalid_payload", "");
        }
    }

    @JavascriptInterface
    public void cancelDownloadFile(String payloadJson) {
        if (webDownloadFileHandler == null) {
            return;
        }
        try {
            webDownloadFileHandler.onDownloadFileCancel(WebShareFileCommandParser.parseCommand(payloadJson));
        } catch (JSONException e) {
            emitDownloadFileStatus("invalid_payload", "");
        }
    }

    /**
     * Answers synchronously: the returned string is the JavaScript call's return value. With no
     * handler or an unparsable payload, the page gets
     * {"type":"FENVALOR_MEDIA_PERMISSION_RESULT","requestId":"","permissions":{"camera":"unavailable","microphone":"unavailable"}}.
     */
    @JavascriptInterface
    public String checkMediaPermissions(String payloadJson) {
        if (mediaPermissionHandler == null) {
            return unavailableMediaPermissionPayload("").toString();
        }
        try {
            GamificationMediaPermissionCommand command = GamificationMediaPermissionCommandParser.parse(payloadJson);
            return mediaPermissionHandler.onCheckMediaPermissions(command).toString();
        } catch (JSONException e) {
            return unavailableMediaPermissionPayload("").toString();
        }
    }

    /**
     * Same fallbacks as checkMediaPermissions; only the handler method differs.
     */
    @JavascriptInterface
    public String requestMediaPermissions(String payloadJson) {
        if (mediaPermissionHandler == null) {
            return unavailableMediaPermissionPayload("").toString();
        }
        try {
            GamificationMediaPermissionCommand command = GamificationMediaPermissionCommandParser.parse(payloadJson);
            return mediaPermissionHandler.onRequestMediaPermissions(command).toString();
        } catch (JSONException e) {
            return unavailableMediaPermissionPayload("").toString();
        }
    }

    /**
     * Both speech entry points route through handleSpeechCommand, which owns the null check and
     * error reporting.
     */
    @JavascriptInterface
    public void startSpeechRecognition(String payloadJson) {
        handleSpeechCommand(SpeechRecognitionAction.START, payloadJson);
    }

    @JavascriptInterface
    public void stopSpeechRecognition(String payloadJson) {
        handleSpeechCommand(SpeechRecognitionAction.STOP, payloadJson);
    }

    @JavascriptInterface
    public void navigate(String payloadJson) {
        if (navigateHandler == null) {
            return;
        }
        try {
            GamificationNavigateCommand command = GamificationNavigateCommandParser.parse(payloadJson);
            navigateHandler.onNavigateRequested(command);
        } catch (JSONException e) {
            // Deeplink and reason are null here, so the status event holds only type, status and
            // an empty requestId.
            emitNavigateStatus("invalid_payload", "", null, null);
        }
    }

    @JavascriptInterface
    public void closeGame(String payloadJson) {
        if (closeGameHandler == null) {
            return;
        }
        try {
            // A parse failure yields a close-game status event with an empty request id.
            closeGameHandler.onCloseGameRequested(GamificationCloseGameCommandParser.parse(payloadJson));
        } catch (JSONException e) {
            emitCloseGameStatus("invalid_payload", "");
        }
    }

    /**
     * The nested try keeps the two failures apart: a JSONException from parsing becomes
     * INVALID_PAYLOAD with an empty request id, while a RuntimeException from a handler becomes
     * ERROR carrying the parsed command's request id.
     */
    private void handleCommand(ScreenRecordingAction action, String payloadJson) {
        try {
            FenvalorSdk.logger.debug("GAMIFICATION command received: %s, %s", action, payloadJson);
            ScreenRecordingCommand command = ScreenRecordingCommandParser.parse(action, payloadJson);
            try {
                dispatch(command);
            } catch (RuntimeException exception) {
                FenvalorSdk.logger.debug("GAMIFICATION command dispatch error: %s", exception.getMessage());
                emitStatus(action, ScreenRecordingStatus.ERROR, command.getRequestId());
            }
        } catch (JSONException e) {
            emitInvalidPayload(action);
        }
    }

    /**
     * Routes on the action stored in the parsed command, not on the action passed in; actions
     * other than START, STOP and SHARE are ignored.
     */
    private void dispatch(ScreenRecordingCommand command) {
        switch (command.getAction()) {
            case START:
                commandHandler.onStartRequested(command);
                break;
            case STOP:
                commandHandler.onStopRequested(command);
                break;
            case SHARE:
                commandHandler.onShareRequested(command);
                break;
            default:
                break;
        }
    }

    /**
     * Unlike handleCommand, a single try covers parsing and dispatch, so any RuntimeException
     * (from the parser or a handler) becomes "error". The command is out of scope in the catch
     * blocks, so both error states report an empty request id.
     */
    private void handleSpeechCommand(SpeechRecognitionAction action, String payloadJson) {
        if (speechCommandHandler == null) {
            return;
        }

        try {
            SpeechRecognitionCommand command = SpeechRecognitionCommandParser.parse(action, payloadJson);
            switch (command.getAction()) {
                case START:
                    speechCommandHandler.onStartSpeechRequested(command);
                    break;
                case STOP:
                    speechCommandHandler.onStopSpeechRequested(command);
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            emitSpeechState("invalid_payload", "");
        } catch (RuntimeException exception) {
            FenvalorSdk.logger.debug("GAMIFICATION speech dispatch error: %s", exception.getMessage());
            emitSpeechState("error", "");
        }
    }

    private void emitInvalidPayload(ScreenRecordingAction action) {
        emitStatus(action, ScreenRecordingStatus.INVALID_PAYLOAD, "");
    }

    /**
     * Emit failures are only logged, so a failed status never reaches the JavaScript caller as an
     * exception.
     */
    private void emitStatus(ScreenRecordingAction action, ScreenRecordingStatus status, String requestId) {
        try {
            JSONObject payload = GamificationStatusPayloadFactory.create(action, status, requestId);
            statusEmitter.emit(payload);
        } catch (JSONException e) {
            FenvalorSdk.logger.debug("GAMIFICATION status emit error: %s", e.getMessage());
        }
    }

    private void emitSpeechState(String status, String requestId) {
        try {
            JSONObject payload = GamificationSpeechPayloadFactory.createState(status, requestId);
            statusEmitter.emit(payload);
        } catch (JSONException e) {
            FenvalorSdk.logger.debug("GAMIFICATION speech state emit error: %s", e.getMessage());
        }
    }

    /**
     * Builds the event inline; for example, ("FENVALOR_SHARE_FILE_STATUS", "invalid_payload",
     * null) emits {"type":"FENVALOR_SHARE_FILE_STATUS","status":"invalid_payload","requestId":""}.
     */
    private void emitBridgeEvent(String type, String status, String requestId) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("type", type);
            payload.put("status", status);
            payload.put("requestId", requestId == null ? "" : requestId);
            statusEmitter.emit(payload);
        } catch (JSONException e) {
            FenvalorSdk.logger.debug("GAMIFICATION bridge emit error: %s", e.getMessage());
        }
    }

    private void emitDownloadFileStatus(String status, String requestId) {
        try {
            // Only status and requestId are known at parse failure, so the other five factory
            // arguments are passed as null.
            statusEmitter.emit(GamificationWebDownloadFilePayloadFactory.createStatus(status, requestId, null, null,
                    null, null, null));
        } catch (JSONException e) {
            FenvalorSdk.logger.debug("GAMIFICATION bridge emit error: %s", e.getMessage());
        }
    }

    private void emitNavigateStatus(String status, String requestId, String deeplink, String reason) {
        try {
            statusEmitter.emit(GamificationNavigatePayloadFactory.createStatus(status, requestId, deeplink, reason));
        } catch (JSONException e) {
            FenvalorSdk.logger.debug("GAMIFICATION navigate emit error: %s", e.getMessage());
        }
    }

    private void emitCloseGameStatus(String status, String requestId) {
        try {
            statusEmitter.emit(GamificationCloseGamePayloadFactory.createStatus(status, requestId));
        } catch (JSONException e) {
            FenvalorSdk.logger.debug("GAMIFICATION close game emit error: %s", e.getMessage());
        }
    }

    /**
     * Both camera and microphone are reported UNAVAILABLE, and createCheckResult leaves out the
     * status key.
     */
    private JSONObject unavailableMediaPermissionPayload(String requestId) {
        return GamificationMediaPermissionPayloadFactory.createCheckResult(
                requestId,
                new GamificationMediaPermissions(
                        GamificationMediaPermissionState.UNAVAILABLE,
                        GamificationMediaPermissionState.UNAVAILABLE
                )
        );
    }
}
