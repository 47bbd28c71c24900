/*
 * Static checks shared by the data package, each building its message from the name it is given.
 * The exception type depends on the setting: plain arguments get NullPointerException or
 * IllegalArgumentException, builders get IllegalStateException, and deserialization gets
 * InvalidObjectException.
 */
package net.fenvonex.api.data;

import java.io.InvalidObjectException;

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
   * Unlike notNullOrEmptyOrWhitespace, a string made only of spaces passes this check.
   */
  static void notNullOrEmpty(String s, String name) {
    if (s == null) {
      throw new NullPointerException(name + " cannot be null.");
    } else if (s.length() == 0) {
      throw new IllegalArgumentException(name + " cannot be the empty string.");
    }
  }

  /**
   * Returns s without leading and trailing whitespace, which must leave something.
   */
  static String notNullOrEmptyOrWhitespace(String s, String name) {
    if (s == null) {
      throw new NullPointerException(name + " cannot be null.");
    }
    // The trimmed form is returned, so a caller storing the result keeps "x" for an input of "  x
    // ".
    String trimmed = s.trim();
    if (trimmed.length() == 0) {
      throw new IllegalArgumentException(name
          + " cannot be empty or all whitespace.");
    }
    return trimmed;
  }

  /**
   * For builders: a missing value is a state problem, not a bad argument.
   */
  static void notNullBuild(Object o, String name) {
    if (o == null) {
      throw new IllegalStateException("You must set the " + name
          + " before calling build().");
    }
  }

  /**
   * The message names the class from type, so a failed read shows which kind of object was
   * malformed.
   */
  static void notNullRead(Object o, String name, Class<?> type)
      throws InvalidObjectException {
    if (o == null) {
      throw new InvalidObjectException("Stream has invalid instance of "
          + type.getName() + " with null " + name + ".");
    }
  }

  static void percentageEstimatedRead(double percentageEstimated, Class<?> type)
      throws InvalidObjectException {
    // Written as a negated range test so that NaN, for which every comparison is false, is
    // rejected along with values below 0 or above 100. For example, 0 and 100 pass, while 100.5
    // and NaN fail.
    if (!(percentageEstimated >= 0 && percentageEstimated <= 100)) {
      throw new InvalidObjectException("Stream has invalid instance of "
          + type.getName() + " with percentageEstimated "
          + percentageEstimated + ".");
    }
  }

}
