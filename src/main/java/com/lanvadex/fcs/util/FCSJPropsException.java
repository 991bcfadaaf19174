/*
 * Checked exception thrown by getIntValue, with a message naming the key and, when the value is
 * malformed, the value too.
 */
package com.lanvadex.fcs.util;

/**
 * A configuration value is missing or malformed.
 */
public class FCSJPropsException extends Exception
{
   public FCSJPropsException(String message)
   {
      super(message);
   }
}
