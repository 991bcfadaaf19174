/*
 * Workers share one launch pad list and one wait monitor belonging to a LowResAlarm. Each worker
 * waits on _workerThreadSynch while the pad is empty. It takes the head event under the pad's own
 * lock, then calls onAlarm outside both locks, so a slow callback holds up no other worker.
 */
package com.lanvadex.fcs.util;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A daemon thread that takes fired events from a LowResAlarm's launch pad and calls their
 * Alarmable. An event whose onAlarm returns more than 0 ms is set again through resetFiredAlarm.
 */
class AlarmWorkerThread extends Thread
{
   private static final Logger _log = LoggerFactory.getLogger(AlarmWorkerThread.class);

   private final LowResAlarm _alarm;

   private volatile boolean _killed = false;

   AlarmWorkerThread(LowResAlarm alarm, int index)
   {
      super("AlarmWorker:" + index);
      _alarm = alarm;
      // A daemon thread does not keep the JVM alive.
      setDaemon(true);
   }

   public void run()
   {
      while (!_killed)
      {
         try
         {
            synchronized (_alarm._workerThreadSynch)
            {
               // The check repeats after every wakeup, because notifyAll wakes every worker and
               // wait can return with the pad still empty.
               while (!_killed && isLaunchPadEmpty())
               {
                  _alarm._workerThreadSynch.wait();
               }
            }
         }
         catch (InterruptedException e)
         {
            // An interrupt only restarts the loop; only _killed ends the thread.
            continue;
         }

         AlarmEvent evt = takeEvent();
         if (evt != null)
         {
            fire(evt);
         }
      }
   }

   /**
    * Ends the thread once it is idle or done with its current event.
    */
   void kill()
   {
      _killed = true;
      synchronized (_alarm._workerThreadSynch)
      {
         _alarm._workerThreadSynch.notifyAll();
      }
   }

   private boolean isLaunchPadEmpty()
   {
      synchronized (_alarm._launchPad)
      {
         return _alarm._launchPad.isEmpty();
      }
   }

   /**
    * Removes and returns the first event of the launch pad, or null when another worker took the
    * last one.
    */
   private AlarmEvent takeEvent()
   {
      List<AlarmEvent> pad = _alarm._launchPad;
      synchronized (pad)
      {
         // Several workers can wake for a single event; those that lose get null and go back to
         // waiting.
         if (pad.isEmpty())
            return null;
         return pad.remove(0);
      }
   }

   private void fire(AlarmEvent evt)
   {
      long again = 0;
      // If the callback throws, the error is logged and again stays 0, so the alarm does not fire
      // again.
      try
      {
         again = evt._alarmable.onAlarm(evt, evt._passThru);
      }
      catch (Exception e)
      {
         _log.error("Alarm callback failed: " + e, e);
      }
      if (again > 0)
      {
         _alarm.resetFiredAlarm(evt, again);
      }
   }
}
