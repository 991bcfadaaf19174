/*
 * Keeps the common fields of a status next to its whole info object, so callers can reach the
 * other entries through getInfo. When MessageDispatcher finds no info map, code, description and
 * info are null.
 */
package com.lanvadex.fcs.common;

/**
 * An onStatus event: its level, code and description, and the whole info object it came in.
 */
public class StatusInfo {
	String _level;
	String _code;
	String _description;
	Object _info;

	public StatusInfo(String level, String code, String description, Object info) {
		_level = level;
		_code = code;
		_description = description;
		_info = info;
	}

	public String getLevel() {
		return _level;
	}

	public String getCode() {
		return _code;
	}

	public String getDescription() {
		return _description;
	}

	public Object getInfo() {
		return _info;
	}

	public String toString() {
		return "{" + _level + ", " + _code + ", " + _description + "}";
	}
}
