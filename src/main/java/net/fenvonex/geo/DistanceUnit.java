/*
 * Distance units in two schemes, metric and imperial, each a whole multiple of its scheme's base
 * unit (metres or feet). Conversion within a scheme scales by those multiples. Conversion across
 * schemes goes to the source base unit, crosses with one fixed feet-per-metre factor, then scales
 * to the target unit.
 */
package net.fenvonex.geo;

/**
 * Distance units.
 * 
 */
public enum DistanceUnit {
  
  METRES("metre", "metres", "m", true, 1),
  KILOMETRES("kilometre", "kilometres", "km", true, 1000), 
  FEET("foot", "feet", "ft", false, 1),
  MILES("mile", "miles", "mi", false, 5280);
  
  private static final double FEET_IN_METRE = 3.28083989501;

  private final String singularName; 
  private final String pluralName;
  private final String symbol;
  private final boolean isMetric;
  /**
   * How many base units of its scheme one unit holds; convertValueToSameSchemeUnit only converts
   * pairs where one side has 1.
   */
  final int noOfBase;
  
  private DistanceUnit(String fullName, String pluralName, String symbol, boolean isMetric, int noOfBase) {
    singularName = fullName;
    this.pluralName = pluralName;
    this.symbol = symbol;
    this.isMetric = isMetric;
    this.noOfBase = noOfBase;
  }
  
  private double convertValueToSameSchemeUnit(double value, DistanceUnit sameSchemeUnit) {
    if (this == sameSchemeUnit) {
      return value;
    }
    // When the target is the base unit, multiply; for example, 2 km gives 2 * 1000 = 2000 m.
    if (sameSchemeUnit.noOfBase == 1) {
      return value * noOfBase;
    }
    // When this is the base unit, divide; for example, 10560 ft gives 10560 / 5280 = 2 mi.
    if (noOfBase == 1) {
      return value / sameSchemeUnit.noOfBase;
    }
    throw new IllegalStateException();
  }
  
  double convertValue(double value, DistanceUnit newUnit) {
    if (this.isMetric == newUnit.isMetric) {
      return convertValueToSameSchemeUnit(value, newUnit);      
    }
    // For example, 1 km becomes 1000 m, then about 3280.84 ft, then divided by 5280 for about
    // 0.621 mi.
    if (this.isMetric) {
      double inMetres = convertValueToSameSchemeUnit(value, METRES);
      double inFeet = inMetres * FEET_IN_METRE;
      return FEET.convertValueToSameSchemeUnit(inFeet, newUnit);
    }
    else {
      double inFeet = convertValueToSameSchemeUnit(value, FEET);
      double inMetres = inFeet / FEET_IN_METRE;
      return METRES.convertValueToSameSchemeUnit(inMetres, newUnit);
    }
  }
  
  String symbol() {
    return symbol;
  }
  
  @Override
  public String toString() {
    return pluralName;
  }
  
}
