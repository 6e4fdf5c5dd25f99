/*
 * Represents one price of a product, stored in JSON as a net amount string under "net" and a label
 * under "description". getPriceLabel multiplies the net by a quantity, converts it to a display
 * amount for a VAT id through MoneyUtils, and formats it in the user's server currency. Two prices
 * are equal when their net amounts and descriptions match, so lists of prices can find and hash
 * them by value. Each constructor ends in fromJson, which also fetches the UserModel that the
 * formatting needs.
 */
package com.fenvevo.merchant.Models;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.merchant.util.BackendMoneyFormatUtils;
import com.fenvevo.merchant.util.BigDecimalUtils;
import com.fenvevo.merchant.util.LocalMoneyFormatUtils;
import com.fenvevo.merchant.util.MoneyUtils;

import java.math.BigDecimal;

import org.json.JSONObject;

public final class kcPrice extends kcEntity {
    /**
     * Set in fromJson from CoreState; getPriceLabel depends on it being present.
     */
    private UserModel mUserModel;

    public kcPrice(JSONObject json) {
        fromJson(json);
    }

    public kcPrice(String priceLabel, String netAmount) {
        JSONObject json = new JSONObject();
        // New prices get a negative local id, which sorts them after prices that have non-negative
        // ids.
        jsonUtil.setInt(json, "id", getUniqueObjectId());
        jsonUtil.setString(json, "net", netAmount);
        jsonUtil.setString(json, "description", priceLabel);
        fromJson(json);
    }

    public static kcPrice newPrice() {
        // An empty net makes getNetAmount return zero, so isZero is true and kcProduct.toJson
        // leaves this price out.
        return new kcPrice("", "");
    }

    public kcPrice() {
        // No id is set here, so getId returns 0.
        JSONObject json = new JSONObject();
        fromJson(json);
    }

    @Override
    public final void fromJson(final JSONObject json) {
        super.fromJson(json);

        // Looked up again on every fromJson, so replacing the JSON also refreshes the user model.
        mUserModel = CoreState.Instance().get(UserModel.class);
    }

    final String getPriceLabel(boolean priceLabelOnly, int vatId) {
        // Quantity 0 means a single unit in the overload below.
        return getPriceLabel(priceLabelOnly, 0, vatId);
    }

    public final String getPriceLabel(boolean priceLabelOnly, int productQuantity, int vatId) {

        BigDecimal netAmount = getNetAmount() != null ? getNetAmount() : BigDecimal.ZERO;
        // Example: net "2.50" with quantity 3 gives 7.50 before conversion; a quantity of 0 or
        // less multiplies by one.
        final BigDecimal quantityAsBigDecimal = productQuantity > 0 ? new BigDecimal(productQuantity) : BigDecimal.ONE;
        netAmount = netAmount.multiply(quantityAsBigDecimal);
        String price;
        // The net total is turned into the amount shown for this VAT id according to the user's
        // settings.
        BigDecimal amount = MoneyUtils.calculateDisplayPrice(netAmount, vatId, mUserModel);
        price = LocalMoneyFormatUtils.formatAmount(amount, mUserModel.getServerCurrencyCode());

        if (!priceLabelOnly) {
            String label = getDescription();
            // With description "Large" the result becomes "Large, " followed by the formatted
            // amount; an empty description leaves the amount alone.
            if (!label.isEmpty()) {
                price = label + ", " + price;
            }
        }
        return price;
    }

    public final String getDescription() {
        return jsonUtil.getString(mJson, "description", "");
    }

    public final String getNet() {
        return jsonUtil.getString(mJson, "net", "");
    }

    public final BigDecimal getNetAmount() {
        String net = getNet();
        // A blank or whitespace-only net gives zero without parsing.
        if (net == null || net.trim().isEmpty()) {
            return BigDecimal.ZERO;
        } else {
            return BackendMoneyFormatUtils.asBigDecimal(getNet());
        }
    }

    public final boolean isZero() {
        return BigDecimalUtils.equals(getNetAmount(), BigDecimal.ZERO);
    }

    public final kcPrice setDescription(final String value) {
        jsonUtil.setString(mJson, "description", value);
        return this;
    }

    public final kcPrice setNet(final String value) {
        jsonUtil.setString(mJson, "net", value);
        return this;
    }

    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final kcPrice p1 = (kcPrice) o;
        // Amounts are compared through BigDecimalUtils rather than BigDecimal.equals.
        if (!BigDecimalUtils.equals(getNetAmount(), p1.getNetAmount())) {
            return false;
        }
        if (getDescription() != null) {
            return getDescription().equals(p1.getDescription());
        } else if (p1.getDescription() != null) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        int result = getNetAmount() != null ? getNetAmount().hashCode() : 0;
        // Combines the net amount and description hashes with the usual factor 31, using the same
        // fields as equals.
        result = 31 * result + (getDescription() != null ? getDescription().hashCode() : 0);
        return result;
    }
}
