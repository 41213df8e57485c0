/*
 * One piece of a file transfer: the request id it belongs to and its data as a string, each stored
 * as an empty string when null.
 */
package com.fenvalor.gamification.bridge;

public final class WebShareFileChunk {

    private final String requestId;
    private final String data;

    public WebShareFileChunk(String requestId, String data) {
        this.requestId = requestId == null ? "" : requestId;
        this.data = data == null ? "" : data;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getData() {
        return data;
    }
}
