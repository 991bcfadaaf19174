/*
 * A package-private record that a worker reads when the alarm fires: _alarmable is called with the
 * event itself and _passThru.
 */
package com.lanvadex.fcs.util;

/**
 * One scheduled alarm: its rounded fire time, the TimeSlot holding it, and what it calls.
 */
class AlarmEvent implements Alarm
{
   long _time;

   TimeSlot _container;

   Alarmable _alarmable;

   Object _passThru;

   AlarmEvent(long time, TimeSlot container, Alarmable alarmable, Object passThru)
   {
      _time = time;
      _container = container;
      _alarmable = alarmable;
      _passThru = passThru;
   }
}
