package net.fenvonex.api.regression;

/**
 * Tags that mark a {@link Regression} out among the others in a {@link RegressionResponse}.
 */
public enum RegressionTag {
  /** The regression that fits best. */
  RECOMMENDED,
  /** At least one of the degree-day or extra components has a p-value above 0.1. */
  HIGH_P_VALUE
}
