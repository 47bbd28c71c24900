/*
 * Static null guards that throw NullPointerException with a message naming the argument.
 */
package net.fenvonex.geo;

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
   * Overload for Distance arguments that fixes the name in the message.
   */
  static void notNull(Distance distance) {
    if (distance == null) {
      throw new NullPointerException("distance cannot be null.");
    }
  } 
  
}
