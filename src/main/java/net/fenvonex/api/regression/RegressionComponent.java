/*
 * Base class for a single regression term, holding its coefficient, the coefficient's standard
 * error and its p-value. Each subclass builder extends the self-typed Builder, whose setters
 * validate a value and return the concrete builder through self(). The constructor reads those
 * builder fields and rejects any left null. equals and hashCode are final; they combine the three
 * values with the subclass hooks equalsSameType and hashCodeExtra. readObject repeats the setter
 * checks on deserialized data.
 */
package net.fenvonex.api.regression;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Locale;

/*
 * This is the superclass for the various components of a regression.
 */
public abstract class RegressionComponent implements Serializable {
	private static final long serialVersionUID = -3863017906723463492L;

	private final double coefficient;
	
	private final double coefficientStandardError;

	private final double coefficientPValue;

	/**
	 * A shared template that is never handed out directly; callers get clones from newPValueFormat
	 * because NumberFormat is not synchronized. It always shows four decimals, so 0.05 prints as
	 * "0.0500".
	 */
	static final NumberFormat P_VALUE_FORMAT_BASE = NumberFormat.getInstance(Locale.US);
	static {
		P_VALUE_FORMAT_BASE.setMaximumFractionDigits(4);
		P_VALUE_FORMAT_BASE.setMinimumFractionDigits(4);
	}

	/**
	 * A null builder field means its setter was never called, and the build then fails here.
	 */
	RegressionComponent(Builder<? extends Builder<?>> builder) {
		Double coefficientObj = builder.coefficient;
		Double coefficientStandardErrorObj = builder.coefficientStandardError;
		Double coefficientPValueObj = builder.coefficientPValue;

		Check.notNullBuild(coefficientObj, "coefficient");
		Check.notNullBuild(coefficientStandardErrorObj, "coefficientStandardError");
		Check.notNullBuild(coefficientPValueObj, "coefficientPValue");

		this.coefficient = coefficientObj.doubleValue();
		this.coefficientStandardError = coefficientStandardErrorObj.doubleValue();
		this.coefficientPValue = coefficientPValueObj.doubleValue();
	}

	static NumberFormat newPValueFormat() {
		return (NumberFormat) P_VALUE_FORMAT_BASE.clone();
	}
	
	abstract boolean multiplyByNumberOfDays();

	public final double coefficient() {
		return this.coefficient;
	}

	public final double coefficientStandardError() {
		return this.coefficientStandardError;
	}

	public final double coefficientPValue() {
		return this.coefficientPValue;
	}

	final StringBuilder appendFormula(StringBuilder sb, NumberFormat pValueFormat) {
		// The coefficient uses Double's default text, while the error and p-value use the
		// four-decimal format, giving for example "2.5[±0.1234,p=0.0010]".
		return sb
			.append(this.coefficient).append("[±").append(pValueFormat.format(this.coefficientStandardError))
			.append(",p=").append(pValueFormat.format(this.coefficientPValue))
			.append("]");
	}

	private static double checkCoefficientPValue(double coefficientPValue) {
		Check.nanEtc(coefficientPValue, "coefficientPValue");
		// The range is inclusive, so both 0.0 and 1.0 are accepted.
		if((coefficientPValue > 1.0) || (coefficientPValue < 0.0))
			throw new IllegalArgumentException(Check.invalidMessage(coefficientPValue, "coefficientPValue") + "cannot be less than 0.0 or greater than 1.0");

		return coefficientPValue;
	}

	private static double checkCoefficientStandardError(double coefficientStandardError) {
		return Check.standardError(coefficientStandardError, "coefficientStandardError");
	}

	abstract boolean equalsSameType(RegressionComponent other);

	@Override
	public final boolean equals(Object o) {
		if(this == o)
			return true;

		// Requires exactly the same class, so different subclasses never compare equal, and
		// equalsSameType can safely cast its argument.
		if((o == null) || (o.getClass() != this.getClass()))
			return false;

		RegressionComponent c = (RegressionComponent) o;
		return
			(this.coefficient == c.coefficient) &&
			(this.coefficientStandardError == c.coefficientStandardError) &&
			(this.coefficientPValue == c.coefficientPValue) &&
			equalsSameType(c);
	}

	abstract int hashCodeExtra(int hash);

	@Override
	public final int hashCode() {
		int hashCode = 17;
		hashCode = Hash.add(hashCode, this.coefficient);
		hashCode = Hash.add(hashCode, this.coefficientStandardError);
		hashCode = Hash.add(hashCode, this.coefficientPValue);
		// The subclass folds its own fields into the running hash, which must agree with
		// equalsSameType.
		return hashCodeExtra(hashCode);
	}
	
	public static abstract class Builder<T extends Builder<T>> {
		private Double coefficient;

		private Double coefficientStandardError;

		private Double coefficientPValue;

		Builder() {}

		/**
		 * Returns this builder typed as the concrete subclass, so chained setter calls keep the
		 * subclass's own methods.
		 */
		abstract T self();

		public T setCoefficient(double coefficient) {
			Check.nanEtc(coefficient, "coefficient");
			this.coefficient = coefficient;
			return self();
		}
		
		public T setCoefficientStandardError(double coefficientStandardError) {
			this.coefficientStandardError = checkCoefficientStandardError(coefficientStandardError);
			return self();
		}
		
		public T setCoefficientPValue(double coefficientPValue) {
			this.coefficientPValue = checkCoefficientPValue(coefficientPValue);
			return self();
		}
		
		public abstract RegressionComponent build();
	}
	
	/*
	 * Re-checks the deserialized fields, since a serialized form need not have
	 * come from a valid instance.
	 */
	private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
		s.defaultReadObject();
		// defaultReadObject bypasses the Builder, so the same range and NaN checks are repeated
		// here.
		try {
			Check.nanEtc(this.coefficient, "coefficient");
			checkCoefficientStandardError(this.coefficientStandardError);
			checkCoefficientPValue(this.coefficientPValue);
		} catch(RuntimeException e) {
			throw new InvalidObjectException(e.getMessage());
		}
	}
}
