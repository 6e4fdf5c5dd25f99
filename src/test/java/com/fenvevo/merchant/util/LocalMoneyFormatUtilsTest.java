package com.fenvevo.merchant.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Amounts shown to the merchant in the currency's own form.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalMoneyFormatUtilsTest {

    @Test
    public void currencyWithoutMinorUnitHasNoDecimals() {
        // JPY has no minor unit, so 1200 is shown with a grouping separator and no decimal places.
        assertEquals("¥1,200", LocalMoneyFormatUtils.formatAmount(1200d, "JPY"));
    }
}
