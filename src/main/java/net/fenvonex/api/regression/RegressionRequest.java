package net.fenvonex.api.regression;

import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.fenvonex.api.Request;
import net.fenvonex.api.data.Location;

/**
 * A request to run regressions of the usage in an {@link InputData} against the degree days of a
 * {@link Location}, with the {@link PredictorType} of each of the input data's extra predictors.
 * <p>
 * {@link RegressionRequest} is immutable and is serialized through a private serialization proxy.
 * </p>
 */
public final class RegressionRequest extends Request implements Serializable {
  private static final long serialVersionUID = 1L;

  private final Location location;
  private final InputData inputData;
  /** In the key order of the input data's extra predictors. */
  private final LinkedHashMap<String, PredictorType> extraPredictorTypes;

  /**
   * Every extra predictor of <em>inputData</em>, if it has any, is taken as
   * {@link PredictorType#CUMULATIVE}.
   *
   * @throws NullPointerException
   *           If either parameter is <code>null</code>.
   */
  public RegressionRequest(Location location, InputData inputData) {
    this(location, inputData, allCumulative(inputData));
  }

  /**
   * @param extraPredictorTypes
   *          The {@link PredictorType} for each of the {@link InputData#extraPredictorKeys()} of
   *          <em>inputData</em>, and for no other key. No reference to the map is kept.
   * @throws NullPointerException
   *           If any parameter is <code>null</code> or <em>extraPredictorTypes</em> holds a
   *           <code>null</code> type.
   * @throws IllegalArgumentException
   *           If the keys of <em>extraPredictorTypes</em> differ from those of <em>inputData</em>.
   */
  public RegressionRequest(Location location, InputData inputData,
      Map<String, PredictorType> extraPredictorTypes) {
    Check.notNull(location, "location");
    Check.notNull(inputData, "inputData");
    Check.notNull(extraPredictorTypes, "extraPredictorTypes");
    Set<String> keys = inputData.extraPredictorKeys();
    if (!keys.equals(extraPredictorTypes.keySet())) {
      throw new IllegalArgumentException("The keys of extraPredictorTypes ("
          + extraPredictorTypes.keySet() + ") must be the extra-predictor keys of the inputData ("
          + keys + ").");
    }
    LinkedHashMap<String, PredictorType> types = new LinkedHashMap<>(keys.size());
    for (String key : keys) {
      PredictorType type = extraPredictorTypes.get(key);
      Check.notNull(type, "The PredictorType for " + key);
      types.put(key, type);
    }
    this.location = location;
    this.inputData = inputData;
    this.extraPredictorTypes = types;
  }

  private static Map<String, PredictorType> allCumulative(InputData inputData) {
    Check.notNull(inputData, "inputData");
    Map<String, PredictorType> types = new LinkedHashMap<>();
    for (String key : inputData.extraPredictorKeys()) {
      types.put(key, PredictorType.CUMULATIVE);
    }
    return types;
  }

  /** The location whose degree days the usage is regressed against. */
  public Location location() {
    return location;
  }

  /** The usage data, with any extra predictors. */
  public InputData inputData() {
    return inputData;
  }

  /**
   * @throws NullPointerException
   *           If <em>key</em> is <code>null</code>.
   * @throws IllegalArgumentException
   *           If <em>key</em> is not one of the input data's extra-predictor keys.
   */
  public PredictorType extraPredictorType(String key) {
    PredictorType type = extraPredictorTypes.get(key);
    if (type == null) {
      Check.notNull(key, "key");
      throw new IllegalArgumentException(Check.getExtraPredictorKeyNotRecognizedMessage(key));
    }
    return type;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof RegressionRequest)) {
      return false;
    }
    final RegressionRequest r = (RegressionRequest) o;
    return location.equals(r.location) && inputData.equals(r.inputData)
        && extraPredictorTypes.equals(r.extraPredictorTypes);
  }

  @Override
  public int hashCode() {
    int hashCode = 17;
    hashCode = 31 * hashCode + location.hashCode();
    hashCode = 31 * hashCode + inputData.hashCode();
    hashCode = 31 * hashCode + extraPredictorTypes.hashCode();
    return hashCode;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("RegressionRequest[").append(location).append(", ")
        .append(inputData);
    if (!extraPredictorTypes.isEmpty()) {
      sb.append(", ").append(extraPredictorTypes);
    }
    return sb.append("]").toString();
  }

  // --- Serialization ---

  /**
   * readResolve replays the public constructor, so its checks apply to deserialized data too.
   */
  private static final class SerializationProxy implements Serializable {
    private static final long serialVersionUID = 5217720384101165530L;

    private final Location location;
    private final InputData inputData;
    private final Map<String, PredictorType> extraPredictorTypes;

    SerializationProxy(RegressionRequest r) {
      this.location = r.location;
      this.inputData = r.inputData;
      this.extraPredictorTypes = r.extraPredictorTypes;
    }

    private Object readResolve() throws InvalidObjectException {
      try {
        return new RegressionRequest(location, inputData, extraPredictorTypes);
      } catch (RuntimeException e) {
        throw new InvalidObjectException(e.getMessage());
      }
    }
  }

  private Object writeReplace() {
    return new SerializationProxy(this);
  }

  /**
   * Rejects a stream that holds this class directly instead of its proxy.
   */
  private void readObject(ObjectInputStream s) throws InvalidObjectException {
    throw new InvalidObjectException("Proxy required");
  }
}
