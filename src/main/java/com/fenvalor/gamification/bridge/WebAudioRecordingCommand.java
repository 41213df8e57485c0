/*
 * Holds one save-audio request as four strings: request id, file name, MIME type and the recording
 * data as text. Each null argument is stored as an empty string, so no getter returns null and an
 * absent field reads the same as an empty one.
 */
package com.fenvalor.gamification.bridge;

public final class WebAudioRecordingCommand {

    private final String requestId;
    private final String fileName;
    private final String mimeType;
    private final String data;

    public WebAudioRecordingCommand(String requestId, String fileName, String mimeType, String data) {
        this.requestId = requestId == null ? "" : requestId;
        this.fileName = fileName == null ? "" : fileName;
        this.mimeType = mimeType == null ? "" : mimeType;
        this.data = data == null ? "" : data;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getData() {
        return data;
    }
}
