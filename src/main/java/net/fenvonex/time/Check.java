/*
 * Argument guards for the time package. A null argument raises NullPointerException naming the
 * parameter, and one guard also rejects empty strings.
 */
package net.fenvonex.time;

final class Check {

  private Check() {
    // Non-constructable class.
  }

  static void notNull(Object o, String name) {
    if (o == null) {
      throw new NullPointerException(name + " cannot be null.");
    }
  } 
  
  /**
   * Null is checked first, so null gives NullPointerException. An empty string gives
   * NumberFormatException, the type a failed number parse throws.
   */
  static void notNullOrEmptyNumberFormat(String s, String name) {
    if (s == null) {
      throw new NullPointerException(name + " cannot be null.");
    } else if (s.length() == 0) {
      throw new NumberFormatException(name + " cannot be the empty string.");
    }
  }  
  
  static void notNull(StartOfMonth startOfMonth) {
    if (startOfMonth == null) {
      throw new NullPointerException("startOfMonth cannot be null.");
    }
  }
  
  static void notNull(StartOfYear startOfYear) {
    if (startOfYear == null) {
      throw new NullPointerException("startOfYear cannot be null.");
    }
  } 
  
}
