/*
 * The share-file counterpart of the download handler: the same begin, chunk, finish and cancel
 * steps, using the same command and chunk types.
 */
package com.fenvalor.gamification.bridge;

public interface GamificationWebShareFileHandler {
    void onShareFileBegin(WebShareFileCommand command);
    void onShareFileChunk(WebShareFileChunk chunk);
    void onShareFileFinish(WebShareFileCommand command);
    void onShareFileCancel(WebShareFileCommand command);
}
