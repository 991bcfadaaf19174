/*
 * Schedules callbacks at one-second resolution: each alarm's fire time is rounded down to a
 * multiple of MILIS_IN_RES_UNIT, and the event joins the TimeSlot for that time in a map sorted by
 * time. A manager thread, started by the constructor, sleeps on _idleSynch until the earliest slot
 * is due, then removes that slot, copies its events onto the shared _launchPad and wakes the
 * worker threads through _workerThreadSynch. Any call that adds an event to a slot earlier than
 * the manager's cached _nextWakeUpTime notifies _idleSynch so the manager works out its sleep
 * again. Map access goes through methods synchronized on this object, while each slot's event set
 * is locked on itself.
 */
package com.lanvadex.fcs.util;

import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.SortedMap;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LowResAlarm
   implements Runnable, AlarmInterface
{
   
   
   
   
   
   /**
    * Resolution in milliseconds; every scheduled time is floored to a multiple of it, and shorter
    * delays are raised to it.
    */
   static int MILIS_IN_RES_UNIT = 1000;
   
   
   
   private Thread _mgrThread;
   
   private static Logger _log;
   
   
   
   /**
    * Keys are floored fire times in epoch milliseconds; the first key is the next slot due.
    */
   SortedMap<Long,TimeSlot> _timeSlotsMap;
   
   /**
    * Events from fired slots, handed over for the worker threads, which are woken through
    * _workerThreadSynch.
    */
   List<AlarmEvent> _launchPad;

   
   
   
   
   
   
   boolean _killFlag = false;

   
   
   /**
    * The manager's cached earliest slot time, or Long.MAX_VALUE when no slots exist; scheduling
    * calls compare against it to decide whether to wake the manager.
    */
   long _nextWakeUpTime;

   
   
   Object _workerThreadSynch = new Object();

   
   
   Object _idleSynch = new Object();

   
   
   AlarmWorkerThread[] _workerThreads;

   
   
   public
   LowResAlarm(int numWorkerThreads)
   {
     if (_log == null)
       _log = LoggerFactory.getLogger(LowResAlarm.class);
      
      _timeSlotsMap = new TreeMap<Long,TimeSlot>();
      
      
      
      _launchPad = new LinkedList<AlarmEvent>();
      
      
      
      _nextWakeUpTime = Long.MAX_VALUE;
      
      
      
      // The manager thread starts before the worker array is filled, so run must not depend on
      // _workerThreads.
      _mgrThread = new Thread( this, "AlarmMgr" );
      _mgrThread.setPriority( Thread.MAX_PRIORITY );
      _mgrThread.start();
      
      
      
      _workerThreads = new AlarmWorkerThread[numWorkerThreads];
      for ( int i = 0; i < numWorkerThreads; ++i )
      {
     // Each worker is given this alarm and its index, and starts at once.
     _workerThreads[i] = new AlarmWorkerThread( this, i );
     _workerThreads[i].start();
      }
   }

   
   
   public long
   getWaitTime(Calendar cal)
   {
     long msec = cal.getTimeInMillis() - System.currentTimeMillis();
      // A calendar time already past gives zero rather than a negative wait.
      if (msec < 0)
     msec = 0;
      return msec;
   }

   
   
   public Alarm
   createAlarm(Alarmable  alarmable, Calendar cal, Object passThru)
   {
     long msec = getWaitTime(cal);
      
      
      if (alarmable == null)
     throw new IllegalArgumentException("Alarmable is null");

      
      
      // A delay below one unit, including zero from a past calendar, is raised to one unit.
      if (msec < MILIS_IN_RES_UNIT)
         msec = MILIS_IN_RES_UNIT;

      
      
      // Flooring means the alarm can fire up to one unit early: now 10 500 ms with the minimum
      // delay of 1000 gives 11 500, floored to slot 11 000.
      long ft = ( System.currentTimeMillis() + msec )/MILIS_IN_RES_UNIT;
      ft *= MILIS_IN_RES_UNIT;
      
      
      // The event records the floored calendar time, while it is filed under the slot computed
      // from the clamped delay; for a past calendar of 9 000 with now 10 500, the time is 9 000
      // and the slot 11 000.
      long rft = ( cal.getTimeInMillis() )/MILIS_IN_RES_UNIT;
      rft *= MILIS_IN_RES_UNIT;

         
      
      TimeSlot fireTimeSlot = _getOrCreateTimeSlot( ft );
      
      
      AlarmEvent evt = _getNewAlarmEvent( rft, fireTimeSlot, alarmable, passThru );

      
      
      fireTimeSlot.addEvent( evt );
      
      // Only a slot earlier than the manager's current target needs a wake-up; later ones are
      // picked up when it next reads the map.
      if ( _nextWakeUpTime > ft )
      {
     synchronized( _idleSynch )
     {
        _idleSynch.notifyAll();
     }
      }
      
      return( evt );
   }

   
   
   public Alarm
   createAlarm(Alarmable  alarmable, long msec, Object passThru)
   {
      
      
      if (alarmable == null)
     throw new IllegalArgumentException("Alarmable is null");

      
      
      if (msec < MILIS_IN_RES_UNIT)
         msec = MILIS_IN_RES_UNIT;

      
      
      long ft = ( System.currentTimeMillis() + msec )/MILIS_IN_RES_UNIT;
      ft *= MILIS_IN_RES_UNIT;
      
         
      
      TimeSlot fireTimeSlot = _getOrCreateTimeSlot( ft );
      
      
      // Here the event's recorded time and its slot time are the same value.
      AlarmEvent evt = _getNewAlarmEvent( ft, fireTimeSlot, alarmable, passThru );

      
      
      fireTimeSlot.addEvent( evt );
      
      if ( _nextWakeUpTime > ft )
      {
     synchronized( _idleSynch )
     {
        _idleSynch.notifyAll();
     }
      }
      
      return( evt );
   }


   
   
   
   public synchronized void
   removeAllAlarms(Alarmable a)
   {
      // Every pending slot drops the events of that Alarmable; other events stay.
      for ( TimeSlot timeSlot : _timeSlotsMap.values() )
      {
     synchronized( timeSlot._alarmEvents )
     {
        Iterator it = timeSlot._alarmEvents.iterator();
        while ( it.hasNext() )
        {
           if ( ((AlarmEvent)it.next())._alarmable == a )
              it.remove();
        }
     }
      }
   }

   
   
   
   
   
   
   
   
   
   
   
   public void
   removeAlarm(Alarm alarm)
   {
     // Takes the event out of its slot's set only; the slot itself stays in the map until the
     // manager takes it.
     AlarmEvent evt = (AlarmEvent)alarm;
      
      
      
      if ( evt._container != null )
      {
     evt._container.removeEvent( evt );
      }
   }

   
   
   public void
   renewAlarm(Alarm alarm, Calendar cal)
   {
     renewAlarm(alarm, getWaitTime(cal));
   }

   
   
   public void
   renewAlarm(Alarm alarm, long msec)
   {
      
      
      if (alarm == null)
     throw new IllegalArgumentException("Alarm ID is null");

      
      
      if (msec < MILIS_IN_RES_UNIT)
         msec = MILIS_IN_RES_UNIT;

      AlarmEvent evt = (AlarmEvent)alarm;

      
      
      
      
      
      
      // An event with no slot, or whose slot has already been removed from the map by the manager,
      // is left as it is and the call returns quietly.
      if ( evt._container == null )
     return;
     
      if ( _getTimeSlot( new Long( evt._container._time ) ) == null )
     return;
        
      
      
      
      // Removal happens before rescheduling so the event never sits in two slots.
      evt._container.removeEvent( evt );
      
      
      long ft = ( System.currentTimeMillis() + msec )/MILIS_IN_RES_UNIT;
      ft *= MILIS_IN_RES_UNIT;
      
      
         
      
      TimeSlot fireTimeSlot = _getOrCreateTimeSlot( ft );
      
      
      evt._container = fireTimeSlot;
      
      
      evt._time = ft;
      
      
      fireTimeSlot.addEvent( evt );
      
      if ( _nextWakeUpTime > ft )
      {
     synchronized( _idleSynch )
     {
        _idleSynch.notifyAll();
     }
      }
   }

   
   
   
   
   public void
   kill()
   {
      // Setting the flag first means the manager, once notified, sees it when the loop condition
      // is checked again.
      _killFlag = true;

      synchronized( _idleSynch )
      {
         
         _idleSynch.notifyAll();
      }
      
      for ( int i = 0; i < _workerThreads.length; ++i )
      {
    // Workers are told to stop and then woken, so any blocked on _workerThreadSynch can notice.
    _workerThreads[i].kill();
      }
      
      synchronized( _workerThreadSynch )
      {
         
         _workerThreadSynch.notifyAll();
      }
   }
   
   
   
   
   
   
   
   
   public void
   run()
   {
      while ( ! _killFlag )
      {
   
      try
      {
         
   
         // Publishes the earliest slot time so scheduling calls can tell whether their slot comes
         // sooner.
         _nextWakeUpTime = _getNextWakeUpTime();
   
         long now = System.currentTimeMillis();
         long sleepTime = _nextWakeUpTime - now;
   
   
       // With no slots, sleepTime is about Long.MAX_VALUE minus now, so the wait lasts until a
       // notify. An alarm added since the wake time was read has changed it, and the loop reads
       // it again instead of waiting, since that alarm's notify may have come before the wait.
       if ( sleepTime > 0 )
       {
          
          synchronized( _idleSynch )
          {
             if ( _getNextWakeUpTime() == _nextWakeUpTime )
                _idleSynch.wait( sleepTime );
          }
       }
         else
         {
            
        // A due slot is taken out of the map here, which is the only place slots are removed, so
        // the map is not empty at this point.
        TimeSlot curTimeSlot = _getNextTimeSlot();
        
        if ( curTimeSlot != null )
        {
           
           
           
                _fireTimeSlotEvents( curTimeSlot );
           }
         }
      }
      catch ( InterruptedException e )
      {
      }
      }
   }


   
   
   
   
   AlarmEvent
   _getNewAlarmEvent( long alarmTime, TimeSlot fireTimeSlot, Alarmable alarmable, Object passThru )
   {
      return new AlarmEvent( alarmTime, fireTimeSlot, alarmable, passThru);
   }

   
   
   
   
   
   
   
   
   synchronized TimeSlot
   _getTimeSlot( Long time )
   {
     return _timeSlotsMap.get( time);
   }

   
   
   
   synchronized TimeSlot
   _getOrCreateTimeSlot( Long time )
   {
     TimeSlot timeSlot = _timeSlotsMap.get( time );
      if ( null == timeSlot )
      {
     timeSlot = new TimeSlot( time );
         _timeSlotsMap.put( time, timeSlot );
        }
      return timeSlot;
   }

   
   
   
   
   synchronized TimeSlot
   _getNextTimeSlot()
   {
     Long key = _timeSlotsMap.firstKey();

      // Removing the slot makes later renewAlarm calls on its events return without moving them.
      return _timeSlotsMap.remove( key );
   }

   
   
   
   void
   _fireTimeSlotEvents(TimeSlot timeSlot)
   {

  
   // The launch pad lock is taken before the slot's set lock, so the events are copied in one step
   // while no other thread holds either.
   synchronized( _launchPad)
   {
     synchronized( timeSlot._alarmEvents)
     {
        _launchPad.addAll( timeSlot._alarmEvents );
     }
   }
      
    
   
   
   
   
   // Workers are woken only after the copy has finished.
   synchronized( _workerThreadSynch )
   {      
      _workerThreadSynch.notifyAll();
   }
   
   }

   
   
   
   synchronized long
   _getNextWakeUpTime()
   {
     Long key = null;
      
      try
      {
         // firstKey throws NoSuchElementException on an empty map, which is caught so the empty
         // case returns Long.MAX_VALUE.
         key = _timeSlotsMap.firstKey();
      }
      catch ( NoSuchElementException e )
      {
      }
      
      if ( key == null )
      return Long.MAX_VALUE;
      
      return key.longValue();
   }
   
   
   
   
   
   
   
   
   /**
    * Unlike renewAlarm, this neither checks nor removes the event from any current slot; it just
    * sets the new time and slot and adds it, with the same one-unit minimum and flooring.
    */
   void
   resetFiredAlarm(Object alarm, long msec)
   {
      
      
      if (alarm == null)
     throw new IllegalArgumentException("Alarm is null");

      
      
      if (msec < MILIS_IN_RES_UNIT)
         msec = MILIS_IN_RES_UNIT;

      AlarmEvent evt = (AlarmEvent)alarm;
   
      
      
      long ft = ( System.currentTimeMillis() + msec )/MILIS_IN_RES_UNIT;
      ft *= MILIS_IN_RES_UNIT;

         
      
      TimeSlot fireTimeSlot = _getOrCreateTimeSlot( ft );

      
      
      
      
      
      
      
      
      
      
      evt._time = ft;
      evt._container = fireTimeSlot;
      
      
      
      fireTimeSlot.addEvent( evt );
         
      if ( _nextWakeUpTime > ft )
      {
     synchronized( _idleSynch )
     {
        _idleSynch.notifyAll();
     }
      }
   }
   
   
}
