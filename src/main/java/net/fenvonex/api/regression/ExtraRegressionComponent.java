package net.fenvonex.api.regression;

/*
 * The component of a regression for one extra predictor. Its coefficient is
 * multiplied by the predictor's value, and also by the number of days in the
 * period when the predictor is an average (PredictorType.AVERAGE).
 */
public final class ExtraRegressionComponent extends RegressionComponent {
	private static final long serialVersionUID = -2815307702364518096L;

	private final boolean multiplyByNumberOfDays;

	private ExtraRegressionComponent(Builder builder) {
		super(builder);
		this.multiplyByNumberOfDays = builder.multiplyByNumberOfDays;
	}

	/**
	 * True for an average predictor, whose value is multiplied by the days of a period; false for
	 * a cumulative one.
	 */
	@Override
	public boolean multiplyByNumberOfDays() {
		return this.multiplyByNumberOfDays;
	}

	@Override
	boolean equalsSameType(RegressionComponent other) {
		return this.multiplyByNumberOfDays == ((ExtraRegressionComponent) other).multiplyByNumberOfDays;
	}

	@Override
	int hashCodeExtra(int hash) {
		return (31 * hash) + (this.multiplyByNumberOfDays ? 1 : 0);
	}

	/**
	 * multiplyByNumberOfDays is false unless it is set.
	 */
	public static final class Builder extends RegressionComponent.Builder<Builder> {
		private boolean multiplyByNumberOfDays;

		public Builder() {}

		@Override
		Builder self() {
			return this;
		}

		public Builder setMultiplyByNumberOfDays(boolean multiplyByNumberOfDays) {
			this.multiplyByNumberOfDays = multiplyByNumberOfDays;
			return this;
		}

		@Override
		public ExtraRegressionComponent build() {
			return new ExtraRegressionComponent(this);
		}
	}
}
