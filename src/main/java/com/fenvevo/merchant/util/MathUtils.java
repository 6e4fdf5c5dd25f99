/*
 * Converts between fractional rates and whole-number percentage strings, and computes powers of
 * ten.
 */
package com.fenvevo.merchant.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Utility class for math-related operations.
 */
public class MathUtils {

    public static String rateToPercentage(BigDecimal rate) {
        // For example, 0.195 becomes 19.5 and then 20 with HALF_UP, giving "20". A null rate gives
        // "0".
        return String.valueOf((rate == null ? BigDecimal.ZERO : rate).multiply(new BigDecimal(100)).setScale(0, RoundingMode.HALF_UP));
    }

    public static BigDecimal percentageToRate(String percentage) {
        // "19" becomes 19 divided by 100, that is 0.19. A non-numeric string throws
        // NumberFormatException.
        return BigDecimalUtils.divide(new BigDecimal(percentage), new BigDecimal(100), 2);
    }

    public static String rateToPercentageWithSymbol(BigDecimal rate) {
        return rateToPercentage(rate) + "%";
    }


    public static double getFactor(int decimals) {
        // For example, 2 decimals gives 100.0.
        return Math.pow(10, decimals);
    }
}
