/*
 * Drives LowResAlarm with recording Alarmables and checks when, on which thread and how often
 * onAlarm runs. The timing checks allow a whole second of slack. secondStart aligns a test to the
 * start of a second, and an alarm due 1500 ms later must fire between 1000 and 2000 ms after that
 * start. Each test's manager is killed afterwards.
 */
package com.lanvadex.fcs.util;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class LowResAlarmTest
{
   /**
    * killEndsManagerAndWorkers expects a size of 2 to start one AlarmMgr thread and two
    * AlarmWorker threads.
    */
   LowResAlarm _mgr = new LowResAlarm(2);

   /** Records each call; returns again on the first call only. */
   static class Rec implements Alarmable
   {
      final List<Object> _calls = new CopyOnWriteArrayList<Object>();
      final CountDownLatch _latch;
      volatile long _time;
      volatile String _thread;
      volatile Alarm _alarm;
      long _again;

      Rec(int calls, long again)
      {
         _latch = new CountDownLatch(calls);
         _again = again;
      }

      public long onAlarm(Alarm alarm, Object passThru)
      {
         _time = System.currentTimeMillis();
         _thread = Thread.currentThread().getName();
         _alarm = alarm;
         _calls.add(passThru);
         _latch.countDown();
         // Clearing _again makes every later call return 0, so a positive value causes exactly one
         // repeat.
         long r = _again;
         _again = 0;
         return r;
      }

      boolean await(long ms) throws InterruptedException
      {
         return _latch.await(ms, TimeUnit.MILLISECONDS);
      }
   }

   /** Waits until just after a whole second and returns that second's start. */
   static long secondStart() throws InterruptedException
   {
      long now;
      // Spins until the clock is less than 50 ms past a whole second. At 12030 it returns 12000;
      // at 12070 it sleeps and tries again.
      while ((now = System.currentTimeMillis()) % 1000 >= 50)
         Thread.sleep(2);
      return now - now % 1000;
   }

   @After
   public void kill()
   {
      _mgr.kill();
   }

   @Test
   public void firesOnceOnWorkerAfterDelay() throws Exception
   {
      Rec a = new Rec(1, 0);
      long s = secondStart();
      Alarm alarm = _mgr.createAlarm(a, 1500, "x");
      assertTrue(a.await(2500));
      // The alarm is due at s + 1500, but any time in [s + 1000, s + 2000) is accepted, since it
      // only has to fire within that second.
      assertTrue(a._time >= s + 1000);
      assertTrue(a._time < s + 2000);
      assertTrue(a._thread, a._thread.startsWith("AlarmWorker"));
      assertSame(alarm, a._alarm);
      Thread.sleep(1200);
      assertEquals(List.of("x"), a._calls);
   }

   @Test
   public void calendarAlarmFiresAtThatTime() throws Exception
   {
      Rec a = new Rec(1, 0);
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(secondStart() + 2000);
      _mgr.createAlarm(a, cal, "p");
      assertTrue(a.await(3000));
      assertTrue(a._time >= cal.getTimeInMillis());
      assertTrue(a._time < cal.getTimeInMillis() + 600);
      assertEquals(List.of("p"), a._calls);
   }

   @Test
   public void alarmsDueInOneSecondAllFire() throws Exception
   {
      Rec a = new Rec(3, 0);
      secondStart();
      // 1100, 1400 and 1700 ms all fall in the same second after the start, and all three must
      // fire.
      _mgr.createAlarm(a, 1100, 1);
      _mgr.createAlarm(a, 1400, 2);
      _mgr.createAlarm(a, 1700, 3);
      assertTrue(a.await(2500));
      assertEquals(Set.of(1, 2, 3), new HashSet<Object>(a._calls));
   }

   @Test
   public void renewMovesAlarmLater() throws Exception
   {
      Rec a = new Rec(1, 0);
      long s = secondStart();
      _mgr.renewAlarm(_mgr.createAlarm(a, 1500, "r"), 3000);
      assertTrue(a.await(4500));
      // Renewing right after creation moves the 1500 ms alarm to no earlier than s + 3000.
      assertTrue(a._time >= s + 3000);
   }

   @Test
   public void removedAlarmNeverFires() throws Exception
   {
      Rec a = new Rec(1, 0);
      _mgr.removeAlarm(_mgr.createAlarm(a, 1000, "g"));
      assertFalse(a.await(2200));
   }

   @Test
   public void removeAllAlarmsDropsOnlyThatAlarmable() throws Exception
   {
      Rec a = new Rec(1, 0), b = new Rec(1, 0);
      secondStart();
      _mgr.createAlarm(a, 1000, "a1");
      _mgr.createAlarm(a, 2000, "a2");
      _mgr.createAlarm(b, 1000, "b");
      // Both of a's alarms are dropped and b's stays. The last await runs past a2's 2000 ms mark.
      _mgr.removeAllAlarms(a);
      assertTrue(b.await(2200));
      assertFalse(a.await(1500));
   }

   @Test
   public void alarmAddedWhileManagerPlansItsWaitFires() throws Exception
   {
      CountDownLatch planned = new CountDownLatch(1);
      boolean[] hold = { false };
      // The override pauses 300 ms once, after the manager has computed its next wake time, and
      // createAlarm runs inside that pause. The alarm must still fire rather than be missed by a
      // wait planned without it. Notifying _idleSynch makes the manager recompute with hold set,
      // and planned shows that the pause has begun.
      LowResAlarm mgr = new LowResAlarm(1)
      {
         long _getNextWakeUpTime()
         {
            long t = super._getNextWakeUpTime();
            if (hold[0])
            {
               hold[0] = false;
               planned.countDown();
               try { Thread.sleep(300); } catch (InterruptedException e) { }
            }
            return t;
         }
      };
      try
      {
         Rec a = new Rec(1, 0);
         Thread.sleep(100);
         hold[0] = true;
         synchronized (mgr._idleSynch)
         {
            mgr._idleSynch.notifyAll();
         }
         assertTrue(planned.await(2, TimeUnit.SECONDS));
         mgr.createAlarm(a, 1000, "late");
         assertTrue(a.await(3000));
      }
      finally
      {
         mgr.kill();
      }
   }

   @Test
   public void positiveReturnFiresAgain() throws Exception
   {
      Rec a = new Rec(2, 1000);
      _mgr.createAlarm(a, 1000, "again");
      // Two calls are expected: the first returns 1000 and fires again, and the second returns 0
      // and stops.
      assertTrue(a.await(4000));
      assertEquals(List.of("again", "again"), a._calls);
   }

   @Test
   public void nullArgumentsThrow()
   {
      Calendar cal = Calendar.getInstance();
      // A null Alarmable or a null Alarm must throw IllegalArgumentException, with either a
      // millisecond delay or a Calendar.
      for (Runnable r : new Runnable[] { () -> _mgr.createAlarm(null, 1000, "n"),
         () -> _mgr.createAlarm(null, cal, "n"), () -> _mgr.renewAlarm(null, 1000),
         () -> _mgr.renewAlarm(null, cal) })
      {
         try
         {
            r.run();
            fail("no IllegalArgumentException");
         }
         catch (IllegalArgumentException expected)
         {
         }
      }
   }

   @Test
   public void killEndsManagerAndWorkers() throws Exception
   {
      // Threads that were already running are excluded, so only this manager's AlarmMgr and
      // AlarmWorker threads are counted.
      Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
      LowResAlarm mgr = new LowResAlarm(2);
      Set<Thread> mine = new HashSet<Thread>();
      for (Thread t : Thread.getAllStackTraces().keySet())
      {
         if (!before.contains(t) && (t.getName().equals("AlarmMgr") || t.getName().startsWith("AlarmWorker")))
            mine.add(t);
      }
      assertEquals(3, mine.size());
      Thread.sleep(200);
      mgr.kill();
      for (Thread t : mine)
      {
         t.join(2000);
         assertFalse(t.getName(), t.isAlive());
      }
   }
}
