/*
 * All selector changes happen on the selector thread. Callers queue a request under the _requests
 * lock and wake the selector, and runRequests drains the queue before every select. _transports
 * records each transport added, so that a failed loop can unregister and abort them all. A failed
 * loop clears the shared default under the class lock, so later callers get a fresh connector and
 * thread.
 */
package com.lanvadex.fcs.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One selector thread ("FCSj_Connector", a daemon) for all transports. add, remove and
 * setInterestOps queue a request and wake the selector; the thread runs the requests, then hands
 * each selected key to its transport's onSelection. When the loop fails, every transport it holds
 * is unregistered and aborted, and getDefault makes a new connector on its next call.
 */
public class Connector implements Runnable
{
   private static final int ADD = 0;
   private static final int REMOVE = 1;
   private static final int INTEREST = 2;

   /**
    * Guarded by the Connector.class lock, which both getDefault and end take.
    */
   private static Connector _default = null;

   private static Logger _log = LoggerFactory.getLogger(Connector.class);

   private final Selector _selector;

   private final List<Request> _requests = new ArrayList<Request>();

   /**
    * Used only on the selector thread, by runRequests and by end, which run calls.
    */
   private final Set<Transport> _transports = new LinkedHashSet<Transport>();

   /**
    * Guarded by _requests. Once it is true, queue handles each request on the calling thread
    * instead.
    */
   private boolean _ended = false;

   private static class Request
   {
      final int _op;
      final Transport _transport;

      Request(int op, Transport transport)
      {
         _op = op;
         _transport = transport;
      }
   }

   private Connector()
   {
      try
      {
         _selector = Selector.open();
      }
      catch (IOException e)
      {
         // Opening failures propagate unchecked out of getDefault; no thread is started and
         // _default stays null.
         throw new UncheckedIOException(e);
      }
      Thread thread = new Thread(this, "FCSj_Connector");
      thread.setDaemon(true);
      thread.start();
   }

   public static synchronized Connector getDefault()
   {
      if (_default == null)
         _default = new Connector();
      return _default;
   }

   /**
    * The transport is registered with the selector, holding its monitor, on the selector thread.
    */
   public void add(Transport t)
   {
      queue(ADD, t);
   }

   /**
    * The transport is unregistered on the selector thread.
    */
   public void remove(Transport t)
   {
      queue(REMOVE, t);
   }

   /**
    * The transport's onInterestOps runs on the selector thread.
    */
   public void setInterestOps(Transport t)
   {
      queue(INTEREST, t);
   }

   /**
    * Queues a request and wakes the selector. Once the loop has ended, an added transport is
    * aborted, a removed one unregistered, and interest changes are dropped.
    */
   private void queue(int op, Transport t)
   {
      synchronized (_requests)
      {
         if (!_ended)
         {
            _requests.add(new Request(op, t));
            // If no select is blocked, the next select returns at once, so the request runs before
            // the thread waits again.
            _selector.wakeup();
            return;
         }
      }
      // This runs on the caller's thread, outside the lock.
      if (op == ADD)
         t.abort();
      else if (op == REMOVE)
         t.unregister(_selector);
   }

   public void run()
   {
      try
      {
         while (true)
         {
            runRequests();
            // Blocks until a key is ready or wakeup is called.
            _selector.select();

            Iterator<SelectionKey> it = _selector.selectedKeys().iterator();
            while (it.hasNext())
            {
               SelectionKey key = it.next();
               // The selector never clears its selected set itself; a key left in it would be
               // handled again on the next pass.
               it.remove();
               try
               {
                  // This skips keys cancelled earlier in the same pass.
                  if (key.isValid())
                     ((Transport) key.attachment()).onSelection(key);
               }
               catch (CancelledKeyException e)
               {
                  // The key was cancelled while it was handled.
               }
            }
         }
      }
      catch (Throwable e)
      {
         // Any Throwable, Errors included, ends the loop, and the thread then exits.
         _log.error("Connector loop failed: " + e, e);
         end();
      }
   }

   private void runRequests()
   {
      List<Request> requests;
      synchronized (_requests)
      {
         if (_requests.isEmpty())
            return;
         // The queue is copied and cleared under the lock, so transport calls run without holding
         // _requests. A request that a callback queues does not deadlock and runs on the next
         // pass.
         requests = new ArrayList<Request>(_requests);
         _requests.clear();
      }
      for (Request r : requests)
      {
         Transport t = r._transport;
         switch (r._op)
         {
         case ADD:
            _transports.add(t);
            synchronized (t)
            {
               t.register(_selector);
            }
            break;
         case REMOVE:
            _transports.remove(t);
            t.unregister(_selector);
            break;
         // The INTEREST case.
         default:
            t.onInterestOps();
         }
      }
   }

   /**
    * Stops taking requests, closes the selector, then unregisters and aborts every transport that
    * was added or waits to be added.
    */
   private void end()
   {
      // The snapshot is taken on the selector thread, which is the only thread that changes
      // _transports.
      Set<Transport> held = new LinkedHashSet<Transport>(_transports);
      synchronized (_requests)
      {
         // Setting the flag under the lock that queue checks means each request is either
         // collected here or handled by queue itself, so none is lost.
         _ended = true;
         for (Request r : _requests)
         {
            // Pending REMOVE and INTEREST requests are dropped; transports still waiting to be
            // added are aborted with the rest.
            if (r._op == ADD)
               held.add(r._transport);
         }
         _requests.clear();
      }
      synchronized (Connector.class)
      {
         // A connector made after this one is left in place.
         if (_default == this)
            _default = null;
      }
      try
      {
         _selector.close();
      }
      catch (IOException e)
      {
         _log.error("Closing the selector failed: " + e, e);
      }
      for (Transport t : held)
      {
         try
         {
            // Unregister and abort are each tried separately for every transport, so one failure
            // does not skip the rest.
            t.unregister(_selector);
         }
         catch (Throwable e)
         {
            _log.error("Unregistering a transport failed: " + e, e);
         }
         try
         {
            t.abort();
         }
         catch (Throwable e)
         {
            _log.error("Aborting a transport failed: " + e, e);
         }
      }
   }
}
