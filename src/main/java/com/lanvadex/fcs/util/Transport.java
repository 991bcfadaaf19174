/*
 * Callbacks a selector-driven connector makes on each transport: joining and leaving its Selector,
 * reacting to interest-op changes and to a ready key, and aborting when the connector fails.
 */
package com.lanvadex.fcs.util;

import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

/**
 * What the Connector calls on a transport. Every call comes from the connector's selector thread.
 */
public interface Transport
{
   public void register(Selector selector);

   public void unregister(Selector selector);

   public void onInterestOps();

   public void onSelection(SelectionKey sk);

   /**
    * The connector shut down abnormally.
    */
   public void abort();
}
