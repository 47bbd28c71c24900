package net.fenvonex.api.regression;

/**
 * Type of the predictors.
 */
public enum PredictorType {
  CUMULATIVE("Cumulative"), AVERAGE("Average");

  PredictorType(String string) {
    this.string = string;
  }

  private final String string;

  @Override
  public String toString() {
    return string;
  }

  /**
   * @return The corresponding {@link PredictorType} of the given string, as returned by
   *         {@link #toString()}.
   * @throws IllegalArgumentException
   *           If there is no {@link PredictorType} with <em>string</em> as the result of a
   *           {@link #toString()} call.
   */
  public static PredictorType fromString(String string) {
    Check.notNull(string, "string");
    for (PredictorType t : PredictorType.VALUES) {
      // The match is exact and case-sensitive, so "cumulative" is rejected.
      if (t.string.equals(string)) {
        return t;
      }
    }
    throw new IllegalArgumentException(
        "Unrecognized PredictorType: " + StringUtil.getLogSafe(string, 30));
  }

  /**
   * Cached because values() returns a new array on every call.
   */
  private static final PredictorType[] VALUES = values();
}
