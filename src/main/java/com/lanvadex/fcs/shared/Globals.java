package com.lanvadex.fcs.shared;

/**
 * Marks the classes that share the RTMP layer's global conventions.
 */
public interface Globals {
}
