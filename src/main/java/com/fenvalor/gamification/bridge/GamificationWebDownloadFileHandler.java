/*
 * Callbacks for a file download sent in pieces: a begin command with name and type, chunk calls
 * carrying data tagged with a request id, then finish or cancel.
 */
package com.fenvalor.gamification.bridge;

public interface GamificationWebDownloadFileHandler {
    void onDownloadFileBegin(WebShareFileCommand command);
    void onDownloadFileChunk(WebShareFileChunk chunk);
    void onDownloadFileFinish(WebShareFileCommand command);
    void onDownloadFileCancel(WebShareFileCommand command);
}
