package net.fenvonex.api.regression;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.fenvonex.api.data.Temperature;

/*
 * Describes the form of a regression: which degree-day components it has, at
 * which base temperatures, and which extra components. The baseload is always
 * there. Regressions of the same form have equal specs, whatever their numbers.
 */
public final class RegressionSpec {
	private final Temperature heatingBaseTemperatureOrNull;

	private final Temperature coolingBaseTemperatureOrNull;

	private final Set<String> extraPredictorKeys;

	RegressionSpec(Regression regression) {
		this.heatingBaseTemperatureOrNull = (regression.heatingFenvoNexOrNull == null) ? null : regression.heatingFenvoNexOrNull.baseTemperature();
		this.coolingBaseTemperatureOrNull = (regression.coolingFenvoNexOrNull == null) ? null : regression.coolingFenvoNexOrNull.baseTemperature();
		this.extraPredictorKeys = Collections.unmodifiableSet(new LinkedHashSet<>(regression.extraPredictorKeys()));
	}

	/**
	 * The order of the extra-predictor keys plays no part.
	 */
	@Override
	public boolean equals(Object o) {
		if(this == o)
			return true;

		if(!(o instanceof RegressionSpec))
			return false;

		RegressionSpec s = (RegressionSpec) o;
		return
			Check.nullEquals(this.heatingBaseTemperatureOrNull, s.heatingBaseTemperatureOrNull) &&
			Check.nullEquals(this.coolingBaseTemperatureOrNull, s.coolingBaseTemperatureOrNull) &&
			this.extraPredictorKeys.equals(s.extraPredictorKeys);
	}

	@Override
	public int hashCode() {
		int hashCode = 17;
		hashCode = Hash.add(hashCode, this.heatingBaseTemperatureOrNull);
		hashCode = Hash.add(hashCode, this.coolingBaseTemperatureOrNull);
		return Hash.add(hashCode, this.extraPredictorKeys);
	}

	/**
	 * For example "RegressionSpec[baseload + HDD15.5C + CDD21C + occupancy]", with the labels that
	 * Regression.toString uses.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("RegressionSpec[baseload");
		if(this.heatingBaseTemperatureOrNull != null)
			sb.append(" + HDD").append(this.heatingBaseTemperatureOrNull.toString().replace(" ", ""));
		if(this.coolingBaseTemperatureOrNull != null)
			sb.append(" + CDD").append(this.coolingBaseTemperatureOrNull.toString().replace(" ", ""));
		for(String key : this.extraPredictorKeys)
			sb.append(" + ").append(key);
		return sb.append("]").toString();
	}
}
