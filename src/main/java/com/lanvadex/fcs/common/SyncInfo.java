/*
 * Read by onSync sinks, which receive a list of these for each synchronization.
 */
package com.lanvadex.fcs.common;

/**
 * One change reported by onSync: its code (change, reject, success, clear or delete), the slot
 * name and the value the slot held before.
 */
public interface SyncInfo {
	public String getCode();

	public String getName();

	public Object getOldValue();
}
