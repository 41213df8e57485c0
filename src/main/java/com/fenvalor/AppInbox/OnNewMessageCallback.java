/*
 * Handler for pushed inbox messages; run(MessageInbox) forwards its argument to onNewMessage.
 */
package com.fenvalor.AppInbox;

public abstract class OnNewMessageCallback implements Runnable {
    public abstract void onNewMessage(MessageInbox message);

    public void run(MessageInbox message) {
        onNewMessage(message);
    }
}
