package net.fenvonex.api.processing;

import java.text.DateFormat;
import java.util.Date;

final class DefaultDateFormatter implements DateFormatter
{
  /**
   * Shared template that is only ever cloned, never used to format directly.
   */
  private static final DateFormat FORMAT_TEMPLATE = UtcUtil.newUtcDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

  /**
   * Each thread gets its own clone, because a DateFormat keeps mutable state while formatting.
   */
  private static final ThreadLocal<DateFormat> THREAD_LOCAL = new ThreadLocal<DateFormat>()
  {
    @Override
    protected DateFormat initialValue()
    {
      // You can't safely format() with an un-cloned DateFormat from multiple threads...even if it's a ThreadLocal!
      return (DateFormat)FORMAT_TEMPLATE.clone();
    }
  };

  public String format(Date date)
  {
    Check.notNull(date, "date");

    DateFormat format = THREAD_LOCAL.get();
    // It doesn't matter that this dateFormat is likely to be used for other dates...all that matters is that we return the
    // correct String
    return format.format(date);
  }
}
