package net.fenvonex.geo;

import java.io.InvalidObjectException;
import java.io.Serializable;

/**
 * A distance such as <code>1.5</code> kilometres or <code>2.3</code> feet.
 * <p>
 * This class is immutable.
 * 
 */
public final class Distance implements Serializable {

  private static final long serialVersionUID = -7262590901926889322L;
  private final double value;
  private final DistanceUnit unit; 

  /**
   * Constructs a new Distance
   * 
   * @param value the distance
   * @param unit the distance unit
   * @throws IllegalArgumentException if {@code value} is not finite
   * @throws NullPointerException if {@code unit} is null
   */
  public Distance(double value, DistanceUnit unit) {
    // NaN and infinite values are rejected so every Distance holds a finite value, and conversions
    // and intValue() can rely on that.
    if (Double.isNaN(value)) {
      throw new IllegalArgumentException("value cannot be NaN.");
    }
    if (Double.isInfinite(value)) {
      throw new IllegalArgumentException("value cannot be infinite.");
    }
    if (unit == null) {
      throw new NullPointerException("unit cannot be null");
    }
    this.value = value;
    this.unit = unit;
  }

  /**
   * Returns this when the unit already matches; sharing is fine because Distance is immutable.
   */
  private Distance toUnit(DistanceUnit newUnit) {
    if (unit == newUnit) {
      return this;
    }
    return new Distance(unit.convertValue(value, newUnit), newUnit);
  }
  
  /**
   * A shortcut for creating a Distance in metres. Would be quite trivial to create without this 
   * shortcut but nevertheless it can make code easier to write and to understand and it also 
   * guards against typos resulting in the wrong unit. 
   * 
   * @param value
   * @return
   */
  public static Distance metres(double value) {
    return new Distance(value, DistanceUnit.METRES);
  }

  /**
   * Equivalent to {@link #metres(double)} for feet. 
   * 
   * @param value
   * @return
   */  
  public static Distance feet(double value) {
    return new Distance(value, DistanceUnit.FEET);
  }

  /**
   * Equivalent to {@link #metres(double)} for kilometres. 
   * 
   * @param value
   * @return
   */    
  public static Distance kilometres(double value) {
    return new Distance(value, DistanceUnit.KILOMETRES);
  }

  /**
   * Equivalent to {@link #metres(double)} for miles. 
   * 
   * @param value
   * @return
   */    
  public static Distance miles(double value) {
    return new Distance(value, DistanceUnit.MILES);
  }

  /**
   * Convert to metres.
   * 
   * @return this (or a new (equivalent) Distance object)
   */
  public Distance inMetres() {
    return toUnit(DistanceUnit.METRES);
  }

  /**
   * Convert to kilometres.
   * 
   * @return this (or a new (equivalent) Distance object)
   */
  public Distance inKilometres() {
    return toUnit(DistanceUnit.KILOMETRES);
  }

  /**
   * Convert to miles.
   * 
   * @return this (or a new (equivalent) Distance object)
   */  
  public Distance inMiles() {
    return toUnit(DistanceUnit.MILES);
  }

  /**
   * Convert to feet.
   * 
   * @return this (or a new (equivalent) Distance object)
   */  
  public Distance inFeet() {
    return toUnit(DistanceUnit.FEET);
  }
  
  /**
   * In the given unit.
   * 
   * @param unit the unit
   * @return this (or a new (equivalent) Distance object)
   * @throws NullPointerException if {@code unit} is null
   */
  public Distance in(DistanceUnit unit) {
    if (unit == null) {
      throw new NullPointerException("unit cannot be null.");
    }
    return toUnit(unit);
  }    
  
  /**
   * The unit for this Distance
   * 
   * @return
   */
  public DistanceUnit unit() {
    return unit;
  }

  /**
   * The number representing the distance (in the given units).
   * 
   * @return
   */
  public double value() {
    return value;
  }

  /**
   * The integer value for the distance (in the given unit), rounded to the nearest integer with 
   * halves rounded to the even integer. This method should only ever be used
   * for largish distances such as larger than a mile or 2 kilometres. Use value() 
   * to maintain the full precision and use value() if you want more 
   * control over rounding.
   * 
   * @return
   * @throws IllegalStateException If the value is too large to safely cast to a int.
   */
  public int intValue() {
    // Math.rint rounds halves to even, so 2.5 gives 2 and 3.5 gives 4; Math.round then only
    // changes the double to a long.
    long asLong = Math.round(Math.rint(value));
    // A long outside the int range would wrap silently on the cast below, so it is rejected here
    // instead.
    if (asLong > Integer.MAX_VALUE || asLong < Integer.MIN_VALUE) {
      throw new IllegalStateException(
          "The stored value " + toString() + " is outside the allowed range of the int type. "
            + " Suggest you use the value() method instead if you are working with distances this "
          + "big.");    
    }
    return (int) asLong;  
  }
  
  /**
   * Presentation of the distance similar to <code>1.5 km</code> or <code>15.2 mi</code>.
   */
  @Override
  public String toString() {
    // Whole numbers print as "1 km" rather than "1.0 km", and 1.5 stays "1.5 km". Large values
    // come out in E notation, such as "1.0E10", which has no trailing ".0" and is left unchanged.
    String numberString = Double.toString(value);
    if (numberString.endsWith(".0")) {  // Drop a trailing ".0" from whole numbers.
      int index = numberString.length() - 2;
      if (index > 0) {
        numberString = numberString.substring(0, index);
      }
      else {
        numberString = "0";
      }
    }
    return numberString + " " + unit.symbol();
  }
  
  /*
   * hashCode and equals.
   */

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Distance)) {
      return false;
    }
    Distance d = (Distance) o;
    // Two distances are equal only if they have the same unit and the same value, so 1 km and 1000
    // m are not equal.
    return value == d.value && unit == d.unit;
  }
  
  @Override
  public int hashCode() {
    int hashCode = 17;
    // Hashes the double's bit pattern, folded to an int in the same way as Double.hashCode(). -0.0
    // is hashed as 0.0, because equals counts them equal.
    long longBits = Double.doubleToLongBits(value == 0 ? 0.0 : value);
    hashCode = 31 * hashCode + ((int) (longBits ^ (longBits >>> 32)));
    hashCode = 31 * hashCode + unit.hashCode();
    return hashCode;
  }  
  
  /**
   * Rebuilds the object through the constructor so its NaN, infinite and null checks run again. A
   * rejected value is reported as InvalidObjectException.
   */
  private Object readResolve() throws InvalidObjectException {
    try {
      return new Distance(value, unit);
    }
    catch (IllegalArgumentException | NullPointerException e) {
      throw new InvalidObjectException(e.getMessage());   
    }
  }  
  
}
