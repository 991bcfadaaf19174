package com.lanvadex.fcs.common;

/**
 * Gets the reply to one NetConnection.call.
 */
public interface OnResultHandler {
	/**
	 * The values of a _result reply that follow its command object.
	 */
	public void onResult(Object[] results);

	/**
	 * The status of an _error reply.
	 */
	public void onStatus(StatusInfo info);
}
