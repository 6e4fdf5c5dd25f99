package com.fenvevo.merchant.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * BigDecimal arithmetic for amounts and rates.
 */
public class BigDecimalUtils {

    /**
     * @return true if both are null or both have the same value (whatever their scale)
     */
    public static boolean equals(BigDecimal lhs, BigDecimal rhs) {
        if (lhs == null || rhs == null) {
            return lhs == rhs;
        }
        return lhs.compareTo(rhs) == 0;
    }

    public static BigDecimal multiply(BigDecimal lhs, BigDecimal rhs) {
        return lhs.multiply(rhs);
    }

    /**
     * Divides with 16 significant digits, enough to keep an amount's precision.
     */
    public static BigDecimal divide(BigDecimal dividend, BigDecimal divisor) {
        return dividend.divide(divisor, MathContext.DECIMAL64);
    }

    public static BigDecimal divide(BigDecimal dividend, BigDecimal divisor, int scale) {
        return dividend.divide(divisor, scale, RoundingMode.HALF_UP);
    }
}
