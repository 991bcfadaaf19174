/*
 * A Calendar argument gives an absolute time and a long gives a delay in ms. The returned Alarm
 * handle is what removeAlarm and renewAlarm take.
 */
package com.lanvadex.fcs.util;

import java.util.Calendar;

/**
 * An alarm manager: alarms that call an Alarmable after a delay or at a given time.
 */
public interface AlarmInterface
{
   public Alarm createAlarm(Alarmable alarmable, Calendar cal, Object passThru);

   public Alarm createAlarm(Alarmable alarmable, long msec, Object passThru);

   public void removeAllAlarms(Alarmable a);

   public void removeAlarm(Alarm alarm);

   public void renewAlarm(Alarm alarm, Calendar cal);

   public void renewAlarm(Alarm alarm, long msec);

   public void kill();

   public long getWaitTime(Calendar cal);
}
