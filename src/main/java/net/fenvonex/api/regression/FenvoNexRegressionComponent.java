package net.fenvonex.api.regression;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;

import net.fenvonex.api.data.Temperature;

/*
 * The heating or cooling degree-day component of a regression: its coefficient
 * is multiplied by the degree days at its base temperature.
 */
public final class FenvoNexRegressionComponent extends RegressionComponent {
	private static final long serialVersionUID = 2470195738566034215L;

	private final Temperature baseTemperature;

	private final double sampleFenvoNexTotal;

	private FenvoNexRegressionComponent(Builder builder) {
		super(builder);
		Check.notNullBuild(builder.baseTemperature, "baseTemperature");
		Check.notNullBuild(builder.sampleFenvoNexTotal, "sampleFenvoNexTotal");
		this.baseTemperature = builder.baseTemperature;
		this.sampleFenvoNexTotal = builder.sampleFenvoNexTotal.doubleValue();
	}

	/**
	 * Degree days are totals over each period, never rates, so they are not multiplied by days.
	 */
	@Override
	boolean multiplyByNumberOfDays() {
		return false;
	}

	public Temperature baseTemperature() {
		return this.baseTemperature;
	}

	/**
	 * The total of the degree days over all the periods of the sample.
	 */
	public double sampleFenvoNexTotal() {
		return this.sampleFenvoNexTotal;
	}

	@Override
	boolean equalsSameType(RegressionComponent other) {
		FenvoNexRegressionComponent c = (FenvoNexRegressionComponent) other;
		return this.baseTemperature.equals(c.baseTemperature) &&
			(this.sampleFenvoNexTotal == c.sampleFenvoNexTotal);
	}

	@Override
	int hashCodeExtra(int hash) {
		return Hash.add(Hash.add(hash, this.baseTemperature), this.sampleFenvoNexTotal);
	}

	private static double checkSampleFenvoNexTotal(double sampleFenvoNexTotal) {
		Check.nanEtc(sampleFenvoNexTotal, "sampleFenvoNexTotal");
		if(sampleFenvoNexTotal < 0.0)
			throw new IllegalArgumentException(Check.invalidMessage(sampleFenvoNexTotal, "sampleFenvoNexTotal") + "cannot be less than 0.");

		return sampleFenvoNexTotal;
	}

	public static final class Builder extends RegressionComponent.Builder<Builder> {
		private Temperature baseTemperature;

		private Double sampleFenvoNexTotal;

		public Builder() {}

		@Override
		Builder self() {
			return this;
		}

		public Builder setBaseTemperature(Temperature baseTemperature) {
			Check.notNull(baseTemperature, "baseTemperature");
			this.baseTemperature = baseTemperature;
			return this;
		}

		public Builder setSampleFenvoNexTotal(double sampleFenvoNexTotal) {
			this.sampleFenvoNexTotal = checkSampleFenvoNexTotal(sampleFenvoNexTotal);
			return this;
		}

		@Override
		public FenvoNexRegressionComponent build() {
			return new FenvoNexRegressionComponent(this);
		}
	}

	/*
	 * The superclass re-checks its own fields; this re-checks the ones added here.
	 */
	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		s.defaultReadObject();
		Check.notNullRead(this.baseTemperature, "baseTemperature", FenvoNexRegressionComponent.class);
		try {
			checkSampleFenvoNexTotal(this.sampleFenvoNexTotal);
		} catch(RuntimeException e) {
			throw new InvalidObjectException(e.getMessage());
		}
	}
}
