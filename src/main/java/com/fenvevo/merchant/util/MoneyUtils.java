package com.fenvevo.merchant.util;

import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.helpers.VatRateHelper;

import java.math.BigDecimal;

/**
 * This class does money related operations.
 */
public class MoneyUtils {

    /**
     * Calculate the net or gross representation of a given price.
     *
     * @param vatRateType The item's vat type
     * @param price       The given price.
     * @param userModel   User model needed for the tax settings.
     * @return BigDecimal containing the given price in the requested tax representation.
     */
    public static BigDecimal calculateDisplayPrice(BigDecimal price, int vatRateType, UserModel userModel) {
        // The VAT rate is looked up from the item's rate type and the user's tax settings.
        return calculateDisplayPrice(price, VatRateHelper.getVatRate(vatRateType, userModel), userModel);
    }

    private static BigDecimal calculateDisplayPrice(BigDecimal price, BigDecimal vatRate, UserModel userModel) {
        // The server setting for the user decides whether prices are displayed with VAT.
        return calculateDisplayPrice(price, vatRate, userModel.getServerSetting_IncludingVat());
    }

    public static BigDecimal calculateDisplayPrice(BigDecimal price, BigDecimal vatRate, boolean shouldIncludeVat) {
        // Without VAT the same price object is returned unchanged.
        return shouldIncludeVat ? calculateGrossPrice(price, vatRate) : price;
    }

    /**
     * Calculate the gross version of a given price.
     *
     * @param price   The given price.
     * @param vatRate The vat rate for this price.
     * @return BigDecimal containing the given price as a gross.
     */
    public static BigDecimal calculateGrossPrice(BigDecimal price, BigDecimal vatRate) {
        // gross = price × (1 + rate). For example, 10.00 at 0.19 gives 11.90.
        final BigDecimal multiplier = BigDecimal.ONE.add(vatRate);
        return BigDecimalUtils.multiply(price, multiplier);
    }

    /**
     * Calculate the net version of a given price.
     *
     * @param vatRateType The item's vat type
     * @param price       The given price.
     * @param userModel   UserModel used to calculate the vat rate.
     * @return BigDecimal containing the given price as a net.
     */
    public static BigDecimal calculateNetPrice(BigDecimal price, int vatRateType, UserModel userModel) {
        return calculateNetPrice(price, VatRateHelper.getVatRate(vatRateType, userModel));
    }

    /**
     * Calculate the net version of a given price.
     *
     * @param price   The given price.
     * @param vatRate The vat rate for this price.
     * @return BigDecimal containing the given price as a net.
     */
    public static BigDecimal calculateNetPrice(BigDecimal price, BigDecimal vatRate) {
        final BigDecimal multiplier = BigDecimal.ONE.add(vatRate);
        // net = price / (1 + rate). For example, 11.90 at 0.19 gives 10.00. A rate of -1 makes the
        // divisor zero.
        return BigDecimalUtils.divide(price, multiplier);
    }
}
