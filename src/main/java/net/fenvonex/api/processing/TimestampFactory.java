package net.fenvonex.api.processing;

import java.util.Date;

/**
 * Source of timestamps.
 */
public interface TimestampFactory {
  /**
   * The implementation decides which instant each returned Date holds.
   */
  Date newTimestamp();
}
