package net.fenvonex.api.processing;

/**
 * Internal utility class to carry out common parameter-checking.
 */
final class Check
{
  /** Prevent instantiation */
  private Check() {}

  /**
   * Check that the provided {@param value} is not null.
   * 
   * @throws NullPointerException
   */
  static void notNull(Object value, String valueName)
  {
    if (value == null)
      throw new NullPointerException(valueName + " cannot be null.");
  }

  /**
   * Check that the provided {@param value} is not a null string or an empty string.
   * 
   * @throws NullPointerException
   */
  static void notNullOrEmpty(String value, String valueName)
  {
    // Null and empty fail with different exception types: NullPointerException for null,
    // IllegalArgumentException for empty.
    if (value == null)
      throw new NullPointerException(valueName + " cannot be null.");
    else if (value.length() == 0)
      throw new IllegalArgumentException(valueName + " cannot be the empty string.");
  }
}
