package com.lanvadex.fcs.client;

/**
 * Marks the classes that belong to this version of the client library.
 */
public interface Version
{
}
