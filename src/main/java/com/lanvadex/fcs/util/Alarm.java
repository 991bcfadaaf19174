package com.lanvadex.fcs.util;

/**
 * The handle of one alarm, as createAlarm returns it and onAlarm receives it.
 */
public interface Alarm
{
}
