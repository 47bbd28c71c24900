package net.fenvonex.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.ToDoubleFunction;

import org.apache.commons.math3.distribution.TDistribution;
import org.apache.commons.math3.exception.MathIllegalArgumentException;
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;

import net.fenvonex.api.data.Temperature;
import net.fenvonex.api.regression.BaseloadRegressionComponent;
import net.fenvonex.api.regression.ExtraRegressionComponent;
import net.fenvonex.api.regression.FenvoNexRegressionComponent;
import net.fenvonex.api.regression.InputData;
import net.fenvonex.api.regression.InputPeriod;
import net.fenvonex.api.regression.PredictorType;
import net.fenvonex.api.regression.Regression;
import net.fenvonex.api.regression.RegressionTag;
import net.fenvonex.time.Day;

/**
 * Part of the stand-in for the remote API server, which can't be had here: the regression engine
 * that the stand-in runs for a regression request.
 * <p>
 * Over the input periods it fits, by ordinary least squares without an intercept,
 * {@code usage = baseload * days [+ h * HDD(base)] [+ c * CDD(base)] [+ e * extra (* days when
 * AVERAGE)]} for every mix of components: heating bases 10..20 C, cooling bases 15..25 C (a
 * cooling base at or above the heating base), each extra predictor in or out. Heating degree days
 * of a day are max(0, base - mean), cooling ones max(0, mean - base), summed over a period's days.
 * A fit is dropped when it leaves no degree of freedom, when its matrix is singular, when a
 * degree-day slope is not positive, or when a statistic is not finite. The rest are ranked by
 * adjusted R2. R2 and the cross-validated (leave-one-out, PRESS) R2 are taken against the total sum
 * of squares about the mean usage; CVRMSE is the standard error over the mean usage.
 */
public final class RegressionFitter {

  static final int MIN_HEATING_BASE_C = 10;
  static final int MAX_HEATING_BASE_C = 20;
  static final int MIN_COOLING_BASE_C = 15;
  static final int MAX_COOLING_BASE_C = 25;

  /** Components whose p-value is above this get the HIGH_P_VALUE tag. */
  private static final double HIGH_P_VALUE = 0.1;

  private RegressionFitter() {
  }

  /**
   * Returns up to <em>maxRegressions</em> regressions, best (highest adjusted R2) first; the first
   * is tagged RECOMMENDED. The list is empty when no fit survives.
   *
   * @param extraPredictorTypes the type of each extra-predictor key of <em>inputData</em>.
   * @param meanTemperatureC the daily mean temperature in Celsius for each day of the periods.
   */
  public static List<Regression> fit(InputData inputData,
      Map<String, PredictorType> extraPredictorTypes,
      ToDoubleFunction<Day> meanTemperatureC, int maxRegressions) {
    int n = inputData.periodCount();
    double[] usage = new double[n];
    double[] days = new double[n];
    double[][] temps = new double[n][];
    int sampleDays = 0;
    for (int i = 0; i < n; i++) {
      InputPeriod p = inputData.periodAt(i);
      usage[i] = p.usage();
      int count = p.dayRange().dayCount();
      days[i] = count;
      sampleDays += count;
      temps[i] = new double[count];
      Day d = p.dayRange().first();
      for (int j = 0; j < count; j++) {
        temps[i][j] = meanTemperatureC.applyAsDouble(d);
        if (j + 1 < count) {
          d = d.next();
        }
      }
    }

    String[] keys = inputData.extraPredictorKeys().toArray(new String[0]);
    double[][] extraColumns = new double[keys.length][n];
    boolean[] average = new boolean[keys.length];
    for (int k = 0; k < keys.length; k++) {
      average[k] = extraPredictorTypes.get(keys[k]) == PredictorType.AVERAGE;
      for (int i = 0; i < n; i++) {
        double value = inputData.periodAt(i).getExtraPredictor(keys[k]);
        extraColumns[k][i] = average[k] ? value * days[i] : value;
      }
    }

    double meanUsage = 0;
    for (double u : usage) {
      meanUsage += u;
    }
    meanUsage /= n;
    double totalSumOfSquares = 0;
    for (double u : usage) {
      totalSumOfSquares += (u - meanUsage) * (u - meanUsage);
    }

    // null stands for "no component of this kind".
    List<Integer> heatingBases = new ArrayList<>();
    heatingBases.add(null);
    for (int b = MIN_HEATING_BASE_C; b <= MAX_HEATING_BASE_C; b++) {
      heatingBases.add(b);
    }
    List<Integer> coolingBases = new ArrayList<>();
    coolingBases.add(null);
    for (int b = MIN_COOLING_BASE_C; b <= MAX_COOLING_BASE_C; b++) {
      coolingBases.add(b);
    }

    List<Fit> fits = new ArrayList<>();
    for (Integer heatingBase : heatingBases) {
      double[] hdd = heatingBase == null ? null : degreeDays(temps, heatingBase, true);
      for (Integer coolingBase : coolingBases) {
        if (heatingBase != null && coolingBase != null && coolingBase < heatingBase) {
          continue;
        }
        double[] cdd = coolingBase == null ? null : degreeDays(temps, coolingBase, false);
        for (int extraMask = 0; extraMask < (1 << keys.length); extraMask++) {
          Fit fit = fitOne(usage, days, hdd, cdd, extraColumns, extraMask, meanUsage,
              totalSumOfSquares);
          if (fit != null) {
            fit.heatingBase = heatingBase;
            fit.coolingBase = coolingBase;
            fit.hdd = hdd;
            fit.cdd = cdd;
            fits.add(fit);
          }
        }
      }
    }
    fits.sort((a, b) -> Double.compare(b.adjustedRSquared, a.adjustedRSquared));

    List<Regression> regressions = new ArrayList<>();
    for (int r = 0; r < fits.size() && r < maxRegressions; r++) {
      regressions.add(toRegression(fits.get(r), r == 0, inputData, sampleDays, keys, average));
    }
    return regressions;
  }

  private static double[] degreeDays(double[][] temps, int base, boolean heating) {
    double[] totals = new double[temps.length];
    for (int i = 0; i < temps.length; i++) {
      double total = 0;
      for (double mean : temps[i]) {
        total += Math.max(0, heating ? base - mean : mean - base);
      }
      totals[i] = total;
    }
    return totals;
  }

  /** One fitted model: the coefficients run baseload, [heating], [cooling], [extras in order]. */
  private static final class Fit {
    Integer heatingBase;
    Integer coolingBase;
    double[] hdd;
    double[] cdd;
    int extraMask;
    double[] coefficients;
    double[] standardErrors;
    double[] pValues;
    double rSquared;
    double adjustedRSquared;
    double crossValidatedRSquared;
    double standardError;
    double cvrmse;
  }

  private static Fit fitOne(double[] usage, double[] days, double[] hdd, double[] cdd,
      double[][] extraColumns, int extraMask, double meanUsage, double totalSumOfSquares) {
    List<double[]> columns = new ArrayList<>();
    columns.add(days);
    if (hdd != null) {
      columns.add(hdd);
    }
    if (cdd != null) {
      columns.add(cdd);
    }
    for (int k = 0; k < extraColumns.length; k++) {
      if ((extraMask & (1 << k)) != 0) {
        columns.add(extraColumns[k]);
      }
    }
    int n = usage.length;
    int p = columns.size();
    if (n - p < 1 || isAllZero(hdd) || isAllZero(cdd)) {
      return null;
    }
    double[][] x = new double[n][p];
    for (int i = 0; i < n; i++) {
      for (int j = 0; j < p; j++) {
        x[i][j] = columns.get(j)[i];
      }
    }

    OLSMultipleLinearRegression ols = new OLSMultipleLinearRegression();
    ols.setNoIntercept(true);
    double[] beta;
    double[] betaStandardErrors;
    double[][] inverseXtX;
    double[] residuals;
    try {
      ols.newSampleData(usage, x);
      beta = ols.estimateRegressionParameters();
      betaStandardErrors = ols.estimateRegressionParametersStandardErrors();
      inverseXtX = ols.estimateRegressionParametersVariance();
      residuals = ols.estimateResiduals();
    } catch (MathIllegalArgumentException e) {
      return null; // Singular: a column is a multiple of the others.
    }
    for (int j = 1; j < 1 + (hdd != null ? 1 : 0) + (cdd != null ? 1 : 0); j++) {
      if (!(beta[j] > 0)) {
        return null;
      }
    }

    double residualSumOfSquares = 0;
    double press = 0;
    for (int i = 0; i < n; i++) {
      residualSumOfSquares += residuals[i] * residuals[i];
      // Leave-one-out residual e_i / (1 - h_ii), with h_ii = x_i' (X'X)^-1 x_i.
      double leverage = 0;
      for (int a = 0; a < p; a++) {
        for (int b = 0; b < p; b++) {
          leverage += x[i][a] * inverseXtX[a][b] * x[i][b];
        }
      }
      double looResidual = residuals[i] / (1 - leverage);
      press += looResidual * looResidual;
    }

    Fit fit = new Fit();
    fit.extraMask = extraMask;
    fit.coefficients = beta;
    fit.standardErrors = betaStandardErrors;
    fit.pValues = new double[p];
    TDistribution t = new TDistribution(n - p);
    for (int j = 0; j < p; j++) {
      double tValue = Math.abs(beta[j] / betaStandardErrors[j]);
      double pValue;
      if (Double.isNaN(tValue)) {
        pValue = 1; // 0 / 0: a zero coefficient known exactly.
      } else if (Double.isInfinite(tValue)) {
        pValue = 0;
      } else {
        pValue = 2 * (1 - t.cumulativeProbability(tValue));
      }
      fit.pValues[j] = Math.min(1, Math.max(0, pValue));
    }
    fit.rSquared = 1 - residualSumOfSquares / totalSumOfSquares;
    fit.adjustedRSquared = 1 - (1 - fit.rSquared) * (n - 1) / (n - p);
    fit.crossValidatedRSquared = 1 - press / totalSumOfSquares;
    fit.standardError = Math.sqrt(residualSumOfSquares / (n - p));
    fit.cvrmse = fit.standardError / meanUsage;
    double[] all = {fit.rSquared, fit.adjustedRSquared, fit.crossValidatedRSquared,
        fit.standardError, fit.cvrmse};
    for (double d : all) {
      if (Double.isNaN(d) || Double.isInfinite(d)) {
        return null;
      }
    }
    for (double d : betaStandardErrors) {
      if (Double.isNaN(d) || Double.isInfinite(d)) {
        return null;
      }
    }
    return fit;
  }

  private static boolean isAllZero(double[] columnOrNull) {
    if (columnOrNull == null) {
      return false;
    }
    for (double d : columnOrNull) {
      if (d != 0) {
        return false;
      }
    }
    return true;
  }

  private static Regression toRegression(Fit fit, boolean best, InputData inputData,
      int sampleDays, String[] keys, boolean[] average) {
    Regression.Builder builder = new Regression.Builder()
        .setSampleSize(inputData.periodCount())
        .setSampleDays(sampleDays)
        .setSampleSpan(inputData.fullRange())
        .setRSquared(fit.rSquared)
        .setAdjustedRSquared(fit.adjustedRSquared)
        .setCrossValidatedRSquared(fit.crossValidatedRSquared)
        .setStandardError(fit.standardError)
        .setCvrmse(fit.cvrmse);
    if (best) {
      builder.addTag(RegressionTag.RECOMMENDED);
    }
    int j = 0;
    builder.setBaseload(new BaseloadRegressionComponent.Builder()
        .setCoefficient(fit.coefficients[j])
        .setCoefficientStandardError(fit.standardErrors[j])
        .setCoefficientPValue(fit.pValues[j])
        .build());
    j++;
    boolean highPValue = false;
    if (fit.heatingBase != null) {
      builder.setHeatingFenvoNex(fenvoNex(fit, j, fit.heatingBase, fit.hdd));
      highPValue |= fit.pValues[j] > HIGH_P_VALUE;
      j++;
    }
    if (fit.coolingBase != null) {
      builder.setCoolingFenvoNex(fenvoNex(fit, j, fit.coolingBase, fit.cdd));
      highPValue |= fit.pValues[j] > HIGH_P_VALUE;
      j++;
    }
    for (int k = 0; k < keys.length; k++) {
      if ((fit.extraMask & (1 << k)) != 0) {
        builder.addExtraComponent(keys[k], new ExtraRegressionComponent.Builder()
            .setCoefficient(fit.coefficients[j])
            .setCoefficientStandardError(fit.standardErrors[j])
            .setCoefficientPValue(fit.pValues[j])
            .setMultiplyByNumberOfDays(average[k])
            .build());
        highPValue |= fit.pValues[j] > HIGH_P_VALUE;
        j++;
      }
    }
    if (highPValue) {
      builder.addTag(RegressionTag.HIGH_P_VALUE);
    }
    return builder.build();
  }

  private static FenvoNexRegressionComponent fenvoNex(Fit fit, int j, int baseC,
      double[] degreeDays) {
    double total = 0;
    for (double d : degreeDays) {
      total += d;
    }
    return new FenvoNexRegressionComponent.Builder()
        .setBaseTemperature(Temperature.celsius(baseC))
        .setSampleFenvoNexTotal(Math.round(total * 10) / 10.0)
        .setCoefficient(fit.coefficients[j])
        .setCoefficientStandardError(fit.standardErrors[j])
        .setCoefficientPValue(fit.pValues[j])
        .build();
  }
}
