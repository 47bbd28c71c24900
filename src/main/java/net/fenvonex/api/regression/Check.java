package net.fenvonex.api.regression;

import java.io.InvalidObjectException;

/**
 * Argument, build and stream checks for this package.
 */
final class Check {

  /** The longest extra-predictor key accepted. */
  private static final int MAX_EXTRA_PREDICTOR_KEY_LENGTH = 30;

  private Check() {
    // Non-constructable class.
  }

  static void notNull(Object o, String name) {
    if (o == null) {
      throw new NullPointerException(name + " cannot be null.");
    }
  }

  /** For builders: a null means the setter was never called. */
  static void notNullBuild(Object o, String name) {
    if (o == null) {
      throw new IllegalStateException("You must set the " + name + " before calling build().");
    }
  }

  static void notNullRead(Object o, String name, Class<?> type) throws InvalidObjectException {
    if (o == null) {
      throw new InvalidObjectException("Stream has " + type.getSimpleName() + " with null " + name
          + ".");
    }
  }

  /** Rejects NaN and the infinities, and returns the value it was given. */
  static double nanEtc(double value, String name) {
    if (Double.isNaN(value) || Double.isInfinite(value)) {
      throw new IllegalArgumentException(invalidMessage(value, name) + "cannot be NaN or infinite.");
    }
    return value;
  }

  /** The start of a message, ending in "- " so the caller appends the reason. */
  static String invalidMessage(double value, String name) {
    return "Invalid " + name + " (" + value + ") - ";
  }

  static double standardError(double standardError, String name) {
    nanEtc(standardError, name);
    if (standardError < 0.0) {
      throw new IllegalArgumentException(invalidMessage(standardError, name)
          + "cannot be less than 0.");
    }
    return standardError;
  }

  static boolean nullEquals(Object a, Object b) {
    return (a == null) ? (b == null) : a.equals(b);
  }

  static String getExtraPredictorKeyNotRecognizedMessage(String key) {
    return "Unrecognized extra-predictor key: " + StringUtil.getLogSafe(key, 40) + ".";
  }

  /**
   * A key is 1 to 30 ASCII letters, digits, hyphens or underscores. Regression and InputPeriod keep
   * to the same rule, so every key of an InputData can name an extra component.
   */
  private static String extraPredictorKeyProblemOrNull(String key) {
    if (key.length() == 0 || key.length() > MAX_EXTRA_PREDICTOR_KEY_LENGTH) {
      return "Invalid extra-predictor key (" + StringUtil.getLogSafe(key, 40) + ") - it must have 1 to "
          + MAX_EXTRA_PREDICTOR_KEY_LENGTH + " characters.";
    }
    for (int i = 0; i < key.length(); i++) {
      char c = key.charAt(i);
      if (!StringUtil.isAlphanumeric(c) && c != '-' && c != '_') {
        return "Invalid extra-predictor key (" + StringUtil.getLogSafe(key, 40) + ") - only ASCII"
            + " letters, digits, hyphens and underscores are allowed.";
      }
    }
    return null;
  }

  private static void extraPredictorKey(String key) {
    notNull(key, "extraPredictorKey");
    String problem = extraPredictorKeyProblemOrNull(key);
    if (problem != null) {
      throw new IllegalArgumentException(problem);
    }
  }

  static void extraPredictorKeyFullName(String key) {
    extraPredictorKey(key);
  }

  static void extraPredictorKeyShortName(String key) {
    extraPredictorKey(key);
  }

  static void extraPredictorKeyRead(String key) throws InvalidObjectException {
    if (key == null) {
      throw new InvalidObjectException("Stream has a null extra-predictor key.");
    }
    String problem = extraPredictorKeyProblemOrNull(key);
    if (problem != null) {
      throw new InvalidObjectException(problem);
    }
  }

  /** Returns the value if it is greater than exclusiveMin. */
  static int greaterThan(int exclusiveMin, int value, String name) {
    if (value <= exclusiveMin) {
      throw new IllegalArgumentException("Invalid " + name + " (" + value + ") - it must be greater"
          + " than " + exclusiveMin + ".");
    }
    return value;
  }
}
