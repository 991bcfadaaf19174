package com.lanvadex.fcs.util;

/**
 * What a fired alarm calls.
 */
public interface Alarmable
{
   /**
    * Called on an alarm worker thread when the alarm fires. Returns the milliseconds after which
    * the same alarm fires again, or 0 or less to fire only once.
    */
   public long onAlarm(Alarm alarm, Object passThru);
}
