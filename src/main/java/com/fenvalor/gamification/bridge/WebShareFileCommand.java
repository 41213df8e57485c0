/*
 * Describes a file transfer's begin, finish or cancel step by request id, file name and MIME type.
 * The same type serves both the share and the download handlers, and nulls become empty strings.
 */
package com.fenvalor.gamification.bridge;

public final class WebShareFileCommand {

    private final String requestId;
    private final String fileName;
    private final String mimeType;

    public WebShareFileCommand(String requestId, String fileName, String mimeType) {
        this.requestId = requestId == null ? "" : requestId;
        this.fileName = fileName == null ? "" : fileName;
        this.mimeType = mimeType == null ? "" : mimeType;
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
}
