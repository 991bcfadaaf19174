/*
 * Groups the alarm events that share one rounded fire time; add and remove lock the event set, and
 * other code locks the same set while iterating it.
 */
package com.lanvadex.fcs.util;

import java.util.HashSet;
import java.util.Set;

class TimeSlot
{
   
   
   static int MILIS_IN_RES_UNIT = 1000;

   
   
   long _time;
   
   Set _alarmEvents;
   
   public
   TimeSlot(long time)
   {
      _time = time;
      _alarmEvents = new HashSet();
   }
   
   public void
   addEvent(AlarmEvent evt)
   {
      synchronized ( _alarmEvents )
      {
      _alarmEvents.add( evt );
      }
   }

   public boolean
   removeEvent(AlarmEvent evt)
   {
      boolean remove;
      synchronized ( _alarmEvents )
      {
      remove = _alarmEvents.remove( evt );
      }
      return remove;
   }
   
   public void
   cleanUp()
   {
      _time = 0;
      _alarmEvents.clear();
   }
   public long
   getTime()
   {
     return _time;
   }
}
