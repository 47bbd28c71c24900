/*
 * Holds one fitted regression: a required baseload component, optional heating and cooling
 * degree-day components, at most two extra components keyed by predictor, the sample size, day
 * count and span, and several fit statistics. Instances come only from the nested Builder. Its
 * build() snapshots the tags and extra components while holding the tag-set lock, then calls the
 * private constructor, which rejects missing or inconsistent values. Deserialization passes the
 * read fields back through a new Builder in readResolve, so the same checks apply. Apart from a
 * lazily cached RegressionSpec, every field is set once at construction.
 */
package net.fenvonex.api.regression;

import java.io.InvalidObjectException;
import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.fenvonex.time.DayRange;

/*
 * This class collects the various components of a regression, along with some
 * additional parameters that describe various statistical properties of the
 * regression and the range within which the regression makes the most sense.
 */
public final class Regression implements Serializable {
	private static final long serialVersionUID = -1100620056865474078L;

	/**
	 * Shared by every instance built with no extra components, so it must never be written to.
	 * This class only reads it and exposes its keys through an unmodifiable view.
	 */
	private static final LinkedHashMap<String, ExtraRegressionComponent> EMPTY_EXTRA_COMPONENTS = new LinkedHashMap<>(0);

	/**
	 * Template the Builder copies to start an empty tag set. EnumSet.copyOf accepts an empty
	 * EnumSet, because the element type comes from the set itself rather than from its contents.
	 */
	private static final EnumSet<RegressionTag> EMPTY_TAGS = EnumSet.noneOf(RegressionTag.class);

	private final int sampleSize;

	private final int sampleDays;
	
	private final DayRange sampleSpan;

	private final BaseloadRegressionComponent baseload;
	
	/**
	 * Null when the regression has no heating term; outside code should go through
	 * hasHeatingFenvoNex and getHeatingFenvoNex.
	 */
	final FenvoNexRegressionComponent heatingFenvoNexOrNull;
	
	/**
	 * Null when the regression has no cooling term, with the same access rules as the heating
	 * field.
	 */
	final FenvoNexRegressionComponent coolingFenvoNexOrNull;
	
	private final LinkedHashMap<String, ExtraRegressionComponent> extraComponents;

	private final double standardError;
	
	private final double rSquared;
	
	private final double adjustedRSquared;
	
	private final double crossValidatedRSquared;

	private final double cvrmse;

	/**
	 * Tags are left out of equals and hashCode, so two regressions that differ only in their tags
	 * compare equal.
	 */
	private final Set<RegressionTag> tags;
	
	/**
	 * Transient, so it is never serialized; readResolve returns a freshly built instance whose
	 * cache starts empty.
	 */
	private transient RegressionSpec cachedSpecOrNull;
	
	private Regression(
		BaseloadRegressionComponent baseload,
		FenvoNexRegressionComponent heatingFenvoNexOrNull,
		FenvoNexRegressionComponent coolingFenvoNexOrNull,
		LinkedHashMap<String, ExtraRegressionComponent> extraComponents,
		int sampleSize,
		int sampleDays,
		DayRange sampleSpan,
		Double rSquared,
		Double adjustedRSquared,
		Double crossValidatedRSquared,
		Double standardError,
		Double cvrmse,
		EnumSet<RegressionTag> tags
	) {
		Check.notNullBuild(baseload, "baseload");
		// The unit check applies only when both degree-day terms are present; a heating-only or
		// cooling-only regression passes.
		if(
			(heatingFenvoNexOrNull != null) &&
			(coolingFenvoNexOrNull != null) &&
			(heatingFenvoNexOrNull.baseTemperature().unit() != coolingFenvoNexOrNull.baseTemperature().unit())
		)
			throw new IllegalStateException("The heating degree days and cooling degree days must have the same temperature unit.");
		
		// The map keys come from addExtraComponent, which rejects duplicates, so this counts
		// distinct predictors.
		if(extraComponents.size() > 2)
			throw new IllegalStateException("You cannot have more than 2 extra components.  " + extraComponents.size() + " is too many.");
		
		// Zero is the field's default, so this catches a builder whose setter was never called.
		if(sampleSize == 0)
			throw new IllegalStateException("You must set the sampleSize before calling build().");
		
		if(sampleDays == 0)
			throw new IllegalStateException("You must set the sampleDays before calling build().");
		
		// Each boxed Double is null until its setter runs, which is how an unset statistic is
		// detected.
		Check.notNullBuild(sampleSpan, "sampleSpan");
		Check.notNullBuild(rSquared, "rSquared");
		Check.notNullBuild(adjustedRSquared, "adjustedRSquared");
		Check.notNullBuild(crossValidatedRSquared, "crossValidatedRSquared");
		Check.notNullBuild(standardError, "standardError");
		Check.notNullBuild(cvrmse, "cvrmse");
		
		this.baseload = baseload;
		this.heatingFenvoNexOrNull = heatingFenvoNexOrNull;
		this.coolingFenvoNexOrNull = coolingFenvoNexOrNull;
		this.extraComponents = extraComponents;
		
		this.sampleSize = sampleSize;
		this.sampleSpan = sampleSpan;

		// Sample days may fall short of the span when days are missing; for example, 300 days in a
		// 365-day span passes, while 366 throws. sampleSpan was null-checked above, so dayCount()
		// is reachable.
		if(sampleDays > sampleSpan.dayCount())
			throw new IllegalStateException("sampleDays cannot be " + sampleDays + " when the sampleSpan (" + sampleSpan + ") is " + sampleSpan.dayCount() + " days long.");
		
		this.sampleDays = sampleDays;
		this.rSquared = rSquared.doubleValue();
		this.adjustedRSquared = adjustedRSquared.doubleValue();
		this.crossValidatedRSquared = crossValidatedRSquared.doubleValue();
		this.standardError = standardError.doubleValue();
		this.cvrmse = cvrmse.doubleValue();

		// Stored without copying; build() always passes a fresh EnumSet, so later addTag calls on
		// the builder cannot reach this instance.
		this.tags = tags;
	}

	public boolean hasHeatingFenvoNex() {
		return (this.heatingFenvoNexOrNull != null);
	}
	
	public boolean hasCoolingFenvoNex() {
		return (this.coolingFenvoNexOrNull != null);
	}

	public Set<String> extraPredictorKeys() {
		// The view is backed by a LinkedHashMap, so keys iterate in the order addExtraComponent
		// was called.
		return Collections.unmodifiableSet(this.extraComponents.keySet());
	}

	public boolean hasExtraComponent(String extraPredictorKey) {
		Check.notNull(extraPredictorKey, "extraPredictorKey");
		
		return this.extraComponents.containsKey(extraPredictorKey);
	}

	public BaseloadRegressionComponent baseload() {
		return this.baseload;
	}

	public FenvoNexRegressionComponent getHeatingFenvoNex() {
		if(this.heatingFenvoNexOrNull == null)
			throw new IllegalStateException("Should only call this if hasHeatingFenvoNex() returns true.");
		
		return this.heatingFenvoNexOrNull;
	}

	public FenvoNexRegressionComponent getCoolingFenvoNex() {
		if(this.coolingFenvoNexOrNull == null)
			throw new IllegalStateException("Should only call this if hasCoolingFenvoNex() returns true.");
		
		return this.coolingFenvoNexOrNull;
	}
	
	public ExtraRegressionComponent getExtraComponent(String extraPredictorKey) {
		// A null key reaches the lookup, because LinkedHashMap permits null keys. It returns null,
		// so the notNull check below reports it before the unrecognized-key message.
		ExtraRegressionComponent e = this.extraComponents.get(extraPredictorKey);
		if(e == null) {
			Check.notNull(extraPredictorKey, "extraPredictorKey");
			throw new IllegalArgumentException(Check.getExtraPredictorKeyNotRecognizedMessage(extraPredictorKey));
		}
		return e;
	}

	public int sampleSize() {
		return this.sampleSize;
	}
	
	public int sampleDays() {
		return this.sampleDays;
	}
	
	public DayRange sampleSpan() {
		return this.sampleSpan;
	}
	
	public int sampleSpanDays() {
		return this.sampleSpan.dayCount();
	}
	
	public double rSquared() {
		return this.rSquared;
	}

	public double adjustedRSquared() {
		return this.adjustedRSquared;
	}

	public double crossValidatedRSquared() {
		return this.crossValidatedRSquared;
	}

	public double standardError() {
		return this.standardError;
	}

	public double cvrmse() {
		return this.cvrmse;
	}

	public Set<RegressionTag> tags() {
		return Collections.unmodifiableSet(this.tags);
	}

	public boolean hasTag(RegressionTag tag) {
		Check.notNull(tag, "tag");
		
		return this.tags.contains(tag);
	}
	
	public RegressionSpec spec() {
		// Built on first use and reused afterwards.
		RegressionSpec spec = this.cachedSpecOrNull;
		if(spec == null) {
			spec = new RegressionSpec(this);
			this.cachedSpecOrNull = spec;
		}
		return spec;
	}
	
	@Override
	public boolean equals(Object o) {
		if(this == o)
			return true;
        
		// instanceof is false for null, so no separate null check is needed.
		if(!(o instanceof Regression))
			return false;
		
		Regression r = (Regression) o;
		// Compares every field except tags and the cached spec; doubles use ==. hashCode must
		// cover the same fields to stay consistent.
		return
			(this.sampleSize        == r.sampleSize) &&
			(this.sampleDays        == r.sampleDays) &&
			this.sampleSpan.equals(r.sampleSpan) &&
			this.baseload.equals(r.baseload) &&
			Check.nullEquals(this.heatingFenvoNexOrNull, r.heatingFenvoNexOrNull) &&
			Check.nullEquals(this.coolingFenvoNexOrNull, r.coolingFenvoNexOrNull) &&
			this.extraComponents.equals(r.extraComponents) &&
			(this.standardError     == r.standardError) &&
			(this.rSquared          == r.rSquared) &&
			(this.adjustedRSquared  == r.adjustedRSquared) &&
			(this.crossValidatedRSquared  == r.crossValidatedRSquared) &&
			(this.cvrmse            == r.cvrmse);
	}
	
	@Override
	public int hashCode() {
		int hashCode = 17;
		hashCode = (31 * hashCode) + this.sampleSize;
		hashCode = (31 * hashCode) + this.sampleDays;
		hashCode = (31 * hashCode) + this.sampleSpan.hashCode();
		hashCode = (31 * hashCode) + this.baseload.hashCode();
		// Hash.add is used for the nullable components and the double statistics, while plain
		// fields are folded in directly with 31 * hash.
		hashCode = Hash.add(hashCode, this.heatingFenvoNexOrNull);
		hashCode = Hash.add(hashCode, this.coolingFenvoNexOrNull);
		hashCode = (31 * hashCode) + this.extraComponents.hashCode();
		hashCode = Hash.add(hashCode, this.standardError);
		hashCode = Hash.add(hashCode, this.rSquared);
		hashCode = Hash.add(hashCode, this.adjustedRSquared);
		hashCode = Hash.add(hashCode, this.crossValidatedRSquared);
		hashCode = Hash.add(hashCode, this.cvrmse);
		return hashCode;
	}
	
	/**
	 * Writes one degree-day term as "(" + formula + " * " + name + base temperature with spaces
	 * removed + "[" + sample total + "])". For example, a base temperature rendering as "15.5 C"
	 * appears as "HDD15.5C[...]".
	 */
	private static StringBuilder appendFenvoNex(StringBuilder sb, NumberFormat pValueFormat, FenvoNexRegressionComponent component, String name) {
		sb.append("(");
		component.appendFormula(sb, pValueFormat);
		return sb.append(" * ").append(name).append(component.baseTemperature().toString().replace(" ", "")).append("[").append(component.sampleFenvoNexTotal()).append("])");
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("Regression[E = ");
		// A fresh clone is used for each call, because NumberFormat instances are not
		// synchronized.
		NumberFormat pValueFormat = RegressionComponent.newPValueFormat();
		// When the baseload scales with the number of days, its formula is wrapped as "(... *
		// days)".
		if(this.baseload.multiplyByNumberOfDays())
			sb.append("(");
		
		this.baseload.appendFormula(sb, pValueFormat);
		if(this.baseload.multiplyByNumberOfDays())
			sb.append(" * days)");
		
		if(this.heatingFenvoNexOrNull != null) {
			sb.append(" + ");
			appendFenvoNex(sb, pValueFormat, this.heatingFenvoNexOrNull, "HDD");
		}
		if(this.coolingFenvoNexOrNull != null) {
			sb.append(" + ");
			appendFenvoNex(sb, pValueFormat, this.coolingFenvoNexOrNull, "CDD");
		}
		
		// Extra terms print in insertion order; each one gets "* days" only if its component
		// multiplies by the number of days.
		for(Map.Entry<String, ExtraRegressionComponent> e : this.extraComponents.entrySet()) {
			sb.append(" + (");
			ExtraRegressionComponent c = e.getValue();
			c.appendFormula(sb, pValueFormat);
			sb.append(" * ").append(e.getKey());
			if(c.multiplyByNumberOfDays())
				sb.append(" * days");
			sb.append(")");
		}
		
		sb.append(", R2=").append(this.rSquared);
		sb.append(", adj-R2=").append(this.adjustedRSquared);
		sb.append(", cv-R2=").append(this.crossValidatedRSquared);
		sb.append(", S=").append(this.standardError);
		sb.append(", CVRMSE=").append(this.cvrmse);
		sb.append(", from a sample of ").append(this.sampleSize);
		sb.append(" values covering ");
		
		// Prints "all 365" when the sample covers the whole span, otherwise "300 of the 365".
		int sampleSpanDays = sampleSpanDays();
		if(sampleSpanDays == this.sampleDays)
			sb.append("all ").append(this.sampleDays);
		else
			sb.append(this.sampleDays).append(" of the ").append(sampleSpanDays);
		
		sb.append(" days within ").append(this.sampleSpan).append("]");
		return sb.toString();
	}

	public static final class Builder {
		/**
		 * A fresh mutable set per builder. It also serves as the lock for addExtraComponent,
		 * addTag and build.
		 */
		private final EnumSet<RegressionTag> tags = EnumSet.copyOf(EMPTY_TAGS);

		private BaseloadRegressionComponent baseload;

		private FenvoNexRegressionComponent heatingFenvoNexOrNull;

		private FenvoNexRegressionComponent coolingFenvoNexOrNull;

		/**
		 * Only touched while holding the lock on tags.
		 */
		private final LinkedHashMap<String, ExtraRegressionComponent> extraComponents = new LinkedHashMap<>();

		private int sampleSize;

		private int sampleDays;
		
		private DayRange sampleSpan;
		
		private Double rSquared;

		private Double adjustedRSquared;
		
		private Double crossValidatedRSquared;

		private Double standardError;

		private Double cvrmse;

		public Builder setBaseload(BaseloadRegressionComponent baseload) {
			Check.notNull(baseload, "baseload");
			this.baseload = baseload;
			return this;
		}

		public Builder setHeatingFenvoNex(FenvoNexRegressionComponent heatingFenvoNex) {
			this.heatingFenvoNexOrNull = heatingFenvoNex;
			return this;
		}

		public Builder setCoolingFenvoNex(FenvoNexRegressionComponent coolingFenvoNex) {
			this.coolingFenvoNexOrNull = coolingFenvoNex;
			return this;
		}

		public Builder addExtraComponent(String extraPredictorKey, ExtraRegressionComponent extraComponent) {
			Check.extraPredictorKeyFullName(extraPredictorKey);
			Check.notNull(extraComponent, "extraComponent");
			
			synchronized(this.tags) {
				// put replaces any earlier value, so on a duplicate key the first component is
				// restored before throwing, leaving the builder unchanged.
				ExtraRegressionComponent existing = this.extraComponents.put(extraPredictorKey, extraComponent);
				if(existing != null) {
					this.extraComponents.put(extraPredictorKey, existing);
					throw new IllegalArgumentException("An extra component for extraPredictorKey " + extraPredictorKey + " has already been added.");
				}
			}
			return this;
		}

		public Builder setSampleSize(int sampleSize) {
			// The value must pass Check.greaterThan against 0; the constructor's zero check relies
			// on the default staying 0 until this runs.
			this.sampleSize = Check.greaterThan(0, sampleSize, "sampleSize");
			return this;
		}
		
		public Builder setSampleDays(int sampleDays) {
			this.sampleDays = Check.greaterThan(0, sampleDays, "sampleDays");
			return this;
		}
		
		public Builder setSampleSpan(DayRange sampleSpan) {
			Check.notNull(sampleSpan, "sampleSpan");
			this.sampleSpan = sampleSpan;
			return this;
		}

		/**
		 * Shared by all three R-squared setters. Only an upper bound of 1 is applied, so negative
		 * values such as -0.2 pass.
		 */
		private static double checkRSquared(double d, String name) {
			Check.nanEtc(d, name);
			if(d > 1.0)
				throw new IllegalArgumentException(Check.invalidMessage(d, name) + "cannot be greater than 1.");

			return d;
		}

		public Builder setRSquared(double rSquared) {
			this.rSquared = checkRSquared(rSquared, "rSquared");
			return this;
		}

		public Builder setAdjustedRSquared(double adjustedRSquared) {
			this.adjustedRSquared = checkRSquared(adjustedRSquared, "adjustedRSquared");
			return this;
		}

		public Builder setCrossValidatedRSquared(double crossValidatedRSquared) {
			this.crossValidatedRSquared = checkRSquared(crossValidatedRSquared, "crossValidatedRSquared");
			return this;
		}

		public Builder setStandardError(double standardError) {
			this.standardError = Check.standardError(standardError, "standardError");
			return this;
		}

		/**
		 * Only the nanEtc check applies here; there is no range limit as with the R-squared
		 * values.
		 */
		public Builder setCvrmse(double cvrmse) {
			Check.nanEtc(cvrmse, "cvrmse");
			this.cvrmse = cvrmse;
			return this;
		}
		
		public Builder addTag(RegressionTag tag) {
			Check.notNull(tag, "tag");
			synchronized(this.tags) {
				this.tags.add(tag);
			}
			return this;
		}

		/**
		 * Can be called repeatedly. Each call copies the tags and extra components, so later
		 * builder changes never alter a Regression already built.
		 */
		public Regression build() {
			EnumSet<RegressionTag> fixedTags;
			LinkedHashMap<String, ExtraRegressionComponent> fixedExtraComponents;
			
			synchronized(this.tags) {
				fixedTags = EnumSet.copyOf(this.tags);
				
				// An empty builder map is swapped for the shared empty constant rather than
				// copied.
				if(this.extraComponents.isEmpty())
					fixedExtraComponents = EMPTY_EXTRA_COMPONENTS;
				else
					fixedExtraComponents = new LinkedHashMap<>(this.extraComponents);
			}
			
			// The remaining checks, such as required fields, unit match, the extra-component limit
			// and sampleDays against the span, run in the constructor and throw
			// IllegalStateException.
			return new Regression(
				this.baseload, this.heatingFenvoNexOrNull, this.coolingFenvoNexOrNull,
				fixedExtraComponents, this.sampleSize, this.sampleDays, this.sampleSpan,
				this.rSquared, this.adjustedRSquared, this.crossValidatedRSquared,
				this.standardError, this.cvrmse, fixedTags
			);
		}
	}

	/*
	 * When serializing and deserializing, we use a Builder, so we get all the same checks.
	 */
	private Object readResolve() throws InvalidObjectException {
		// Every setter check is re-applied to the deserialized data. A null tags or
		// extraComponents field fails as a RuntimeException too, and any RuntimeException is
		// rethrown as InvalidObjectException.
		try {
			Builder builder = new Builder()
				.setSampleSize(this.sampleSize)
				.setSampleDays(this.sampleDays)
				.setSampleSpan(this.sampleSpan)
				.setBaseload(this.baseload)
				.setHeatingFenvoNex(this.heatingFenvoNexOrNull)
				.setCoolingFenvoNex(this.coolingFenvoNexOrNull)
				.setStandardError(this.standardError)
				.setRSquared(this.rSquared)
				.setAdjustedRSquared(this.adjustedRSquared)
				.setCrossValidatedRSquared(this.crossValidatedRSquared)
				.setCvrmse(this.cvrmse);

			for(RegressionTag tag : this.tags)
				builder.addTag(tag);
			
			// Re-adding the entries in map order keeps the original key order in the rebuilt
			// instance.
			for(Map.Entry<String, ExtraRegressionComponent> e : this.extraComponents.entrySet())
				builder.addExtraComponent(e.getKey(), e.getValue());
			
			return builder.build();
		} catch(RuntimeException e) {
			throw new InvalidObjectException(e.getMessage());
		}
	}
}
