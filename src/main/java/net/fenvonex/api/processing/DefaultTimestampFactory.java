/*
 * Supplies timestamps as a new Date holding the current time.
 */
package net.fenvonex.api.processing;

import java.util.Date;

/**
 * Gives the current time.
 */
final class DefaultTimestampFactory implements TimestampFactory
{
  public Date newTimestamp()
  {
    return new Date();
  }
}
