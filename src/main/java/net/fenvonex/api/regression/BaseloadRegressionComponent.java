package net.fenvonex.api.regression;

/*
 * The baseload of a regression: the usage per day that does not depend on the
 * weather or on the extra predictors.
 */
public final class BaseloadRegressionComponent extends RegressionComponent {
	private static final long serialVersionUID = 5326208741926735541L;

	private BaseloadRegressionComponent(Builder builder) {
		super(builder);
	}

	/**
	 * The baseload is a rate per day, so it is always multiplied by the days of a period.
	 */
	@Override
	boolean multiplyByNumberOfDays() {
		return true;
	}

	@Override
	boolean equalsSameType(RegressionComponent other) {
		return true;
	}

	@Override
	int hashCodeExtra(int hash) {
		return hash;
	}

	public static final class Builder extends RegressionComponent.Builder<Builder> {
		public Builder() {}

		@Override
		Builder self() {
			return this;
		}

		@Override
		public BaseloadRegressionComponent build() {
			return new BaseloadRegressionComponent(this);
		}
	}
}
