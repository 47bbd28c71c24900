package net.fenvonex.api.processing;

import java.util.Date;

/**
 * Converts a date to a String.
 */
public interface DateFormatter
{
  /**
   * Formats a provided date into a string.
   * 
   * Must not be null.
   */
  String format(Date date);
}
