/*
 * Implemented by sinks to which MessageDispatcher hands audio, video and shared-object messages
 * unparsed.
 */
package com.lanvadex.fcs.common;

/**
 * A sink that gets whole messages. onMessage returns true when it handled the message; a message
 * no sink handled goes to onUnhandledMessage.
 */
public interface OnMessageHandler {
	public boolean onMessage(Message m);

	public void onUnhandledMessage(Message m);
}
