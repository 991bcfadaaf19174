package com.lanvadex.fcs.common;

/**
 * A whole message as received from the server, handed to OnMessageHandler sinks.
 */
public interface Message {
}
