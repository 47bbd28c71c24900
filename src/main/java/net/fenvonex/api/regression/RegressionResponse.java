package net.fenvonex.api.regression;

import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.fenvonex.api.Response;
import net.fenvonex.api.ResponseMetadata;
import net.fenvonex.api.data.Source;
import net.fenvonex.geo.LongLat;

/**The regressions that are returned by a call to the fenvonex.net online
 * service for a {@link RegressionRequest}, best first, with the station whose
 * temperatures they were run against.
 * <ul>
 * <li>Instances of this class are immutable.</li>
 * <li>Instances of this class are thread-safe.</li>
 * </ul>
 */
public final class RegressionResponse
    extends Response implements Serializable {

  private final String stationId;
  private final LongLat targetLongLat;
  private final Source[] sources;
  private final List<Regression> regressions;

  private static final long serialVersionUID = 1L;

  private RegressionResponse(
      ResponseMetadata metadata,
      String stationId,
      LongLat targetLongLat,
      Source[] fixedSources,
      List<Regression> fixedRegressions) {
    // The station ID and target must have been set, and there must be at least one source. There
    // may be no regressions at all.
    super(metadata);
    Check.notNullBuild(stationId, "station ID");
    Check.notNullBuild(targetLongLat, "target LongLat");
    if (fixedSources.length == 0)
      throw new IllegalStateException(
          "You must add a Source before calling build().");
    this.stationId = stationId;
    this.targetLongLat = targetLongLat;
    this.sources = fixedSources;
    this.regressions = fixedRegressions;
  }

  /**The ID for the monitoring station.
   * @return The ID for the monitoring station.
   */
  public String stationId() {
    return this.stationId;
  }

  /**The exact geographic location (latitude and longitude) that was specified,
   * or the geographic location of the station identified with the station ID
   * specified.
   * @return The target location.
   */
  public LongLat targetLongLat() {
    return this.targetLongLat;
  }

  /**Returns a copy of the weather station(s) that were the source of the
   * temperatures.
   * @return The weather station(s) that were the source of the temperatures.
   */
  public Source[] getSources() {
    return sources.clone();
  }

  /**The regressions, best first; empty if none could be run.
   * @return An unmodifiable list of the regressions.
   */
  public List<Regression> getRegressions() {
    return regressions;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof RegressionResponse)) return false;
    final RegressionResponse castedObj = (RegressionResponse)other;
    return stationId.equals(castedObj.stationId)
        && targetLongLat.equals(castedObj.targetLongLat)
        && Arrays.equals(sources, castedObj.sources)
        && regressions.equals(castedObj.regressions);
  }

  @Override
  public int hashCode() {
    int hash = 17;
    hash = 31 * hash + stationId.hashCode();
    hash = 31 * hash + targetLongLat.hashCode();
    hash = 31 * hash + Arrays.hashCode(sources);
    hash = 31 * hash + regressions.hashCode();
    return hash;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("RegressionResponse[");
    sb.append(stationId);
    if (sources.length > 1) {
      sb.append(", from ").append(sources.length).append(" sources");
    }
    sb.append(", target ").append(targetLongLat);
    sb.append(", ").append(regressions.size()).append(" regressions");
    sb.append("]");
    return sb.toString();
  }


  /* Builder for RegressionResponse.  The build method throws
   * IllegalStateException if a required value or at least one Source has not
   * been set. */
  public static final class Builder {

    private ResponseMetadata metadata;
    private String stationId;
    private LongLat targetLongLat;
    /**
     * Both lists are locked on sources in addSource, addRegression and build.
     */
    private final List<Source> sources = new ArrayList<Source>();
    private final List<Regression> regressions = new ArrayList<Regression>();

    public Builder() {
    }

    public Builder setMetadata(ResponseMetadata metadata) {
      this.metadata = RegressionResponse._checkMetadata(metadata);
      return this;
    }

    public Builder setStationId(String stationId) {
      this.stationId = Access.getValidStationId(stationId);
      return this;
    }

    public Builder setTargetLongLat(LongLat targetLongLat) {
      Check.notNull(targetLongLat, "targetLongLat");
      this.targetLongLat = targetLongLat;
      return this;
    }

    public Builder addSource(Source source) {
      Check.notNull(source, "source");
      synchronized (sources) {
        this.sources.add(source);
      }
      return this;
    }

    /**Regressions are kept in the order they are added, which should be
     * best first. */
    public Builder addRegression(Regression regression) {
      Check.notNull(regression, "regression");
      synchronized (sources) {
        this.regressions.add(regression);
      }
      return this;
    }

    /**
     * Copies the lists, so later calls do not change a response already built.
     */
    public RegressionResponse build() {
      final Source[] fixedSources;
      final List<Regression> fixedRegressions;
      synchronized (sources) {
        fixedSources = sources.toArray(new Source[0]);
        fixedRegressions = Collections.unmodifiableList(new ArrayList<Regression>(regressions));
      }
      return new RegressionResponse(
          metadata,
          stationId,
          targetLongLat,
          fixedSources,
          fixedRegressions);
    }

  }


  private static final class SerializationProxy implements Serializable {

    private static final long serialVersionUID = 3872304551226720563L;

    private final ResponseMetadata metadata;
    private final String stationId;
    private final LongLat targetLongLat;
    private final Source[] sources;
    private final Regression[] regressions;

    SerializationProxy(RegressionResponse r) {
      this.metadata = r.metadata();
      this.stationId = r.stationId;
      this.targetLongLat = r.targetLongLat;
      this.sources = r.sources;
      this.regressions = r.regressions.toArray(new Regression[0]);
    }

    private Object readResolve() throws InvalidObjectException {
      // Rebuilding through the Builder reapplies every check. A null array fails in its loop and
      // is reported as InvalidObjectException.
      try {
        final Builder builder = new Builder()
            .setMetadata(metadata)
            .setStationId(stationId)
            .setTargetLongLat(targetLongLat);
        for (int i=0; i<sources.length; i++) {
          builder.addSource(sources[i]);
        }
        for (int i=0; i<regressions.length; i++) {
          builder.addRegression(regressions[i]);
        }
        return builder.build();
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
  private void readObject(ObjectInputStream s)
      throws InvalidObjectException {
    throw new InvalidObjectException("Proxy required");
  }

}
