package com.fenvevo.merchant.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Amounts in the backend's format: a plain decimal number with a '.' separator and no grouping,
 * e.g. "1234.50".
 */
public class BackendMoneyFormatUtils {

    private static final String STANDARD_PATTERN = "0.00";
    private static final String STANDARD_5_DIGIT_PATTERN = "0.00###";
    private static final int MINOR_UNITS_PER_UNIT = 100;

    /**
     * @return a format with two decimals (a new instance: formats are not thread safe)
     */
    public static NumberFormat getStandardNF() {
        return createFormat(STANDARD_PATTERN);
    }

    /**
     * @return a format with two to five decimals, for net amounts that keep their precision
     */
    public static NumberFormat getStandard5DigitNF() {
        return createFormat(STANDARD_5_DIGIT_PATTERN);
    }

    public static String formatAmountToHighPrecision(BigDecimal amount) {
        return getStandard5DigitNF().format(amount);
    }

    /**
     * @return the amount, or null if the text is not a backend amount
     */
    public static BigDecimal asBigDecimal(String amount) {
        if (amount == null) {
            return null;
        }
        try {
            return new BigDecimal(amount.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * @return the amount, or 0 if the text is not a backend amount
     */
    public static double asDouble(String amount) {
        BigDecimal value = asBigDecimal(amount);
        return value != null ? value.doubleValue() : 0d;
    }

    /**
     * @param minorUnits an amount in minor units (cents), as the backend sends totals
     */
    public static double toDouble(Integer minorUnits) {
        if (minorUnits == null) {
            return 0d;
        }
        return BigDecimal.valueOf(minorUnits).divide(BigDecimal.valueOf(MINOR_UNITS_PER_UNIT)).doubleValue();
    }

    private static NumberFormat createFormat(String pattern) {
        DecimalFormat format = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US));
        format.setGroupingUsed(false);
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format;
    }
}
