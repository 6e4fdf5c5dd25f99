/*
 * Represents a sellable product stored as JSON, with its prices kept as a list of kcPrice objects
 * in mPrices. That list is the working copy: it is rebuilt from the "prices" array on fromJson and
 * undo, and written back into mJson, without zero prices, only when toJson runs. The transaction
 * methods add a hash of the price list to the JSON snapshot, so isDirty also catches price edits
 * that have not reached the JSON yet. updatePriceAttributes uses the snapshot's VAT id to
 * recompute every net price when the VAT id changes during a transaction. Color ids are folded
 * into the RGB_COLORS table by modulo.
 */
package com.fenvevo.merchant.Models;

import android.graphics.Color;
import android.text.TextUtils;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.merchant.util.BackendMoneyFormatUtils;
import com.fenvevo.merchant.util.MoneyUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class kcProduct extends kcEntity {

    /**
     * Thirteen entries. Index 0 is transparent with value 0, so color id 0 shows no tint, and
     * translateRgbColor maps any id into this table by modulo.
     */
    protected final static int[] RGB_COLORS = {
            // transparent
            Color.argb(   0,   0,   0,   0)
            // sumup-merchant-app-like colors
            , Color.rgb( 228,   0, 102)
            , Color.rgb( 137,   0,  57)
            , Color.rgb( 181,   0,  23)
            , Color.rgb( 242, 128,  25)
            , Color.rgb( 208, 220,  27)
            , Color.rgb( 123, 189,  49)
            , Color.rgb(  11,  87,  42)
            , Color.rgb(  20, 154, 138)
            , Color.rgb(  34,  31, 127)
            , Color.rgb(  82,  25, 126)
            , Color.rgb( 102, 102, 102)
            , Color.rgb( 163, 163, 163)
    };

    /**
     * Overrides the old `vat_id` for complex update scenarios.
     * By default this property stays `null` and it is reset on begin/end of a transaction.
     * Its value is used when the prices are calculated in the #updatePriceAttributes method.
     * The overridden vat has priority over the last persisted state.
     */
    private Integer mOldVatIdOverride;

    /**
     * flag if product is used to add custom item
     * @see #isCustomItem()
     * @see #setIsCustomItem(boolean)
     */
    private boolean mIsCustomItem;

    /**
     * Use `mPrices` here instead of to lookup in `mJson -> "prices"`
     */
    private List<kcPrice> mPrices;
    /**
     * Hash of mPrices taken at begin_transaction and end_transaction. List.hashCode combines the
     * kcPrice hashes, so adding, removing or editing the net or description of a price changes it.
     */
    private int mPricesHashcode;

    /**
     * Set by the field initializer, which runs before the constructor body, so it is ready when
     * the constructor calls fromJson.
     */
    private UserModel mUserModel = CoreState.Instance().get(UserModel.class);

    public final void updatePriceAttributes(final Integer oldVatId,
                                            final Integer newVatId) {
        final JSONObject undoJsonObject = getUndoJsonObject();

        // Works only inside a transaction, because the old VAT id comes from the snapshot or from
        // the override.
        if (undoJsonObject != null) {

            // The old VAT id is the argument if given, else the override, else the snapshot's
            // vat_id. The new one is the argument, else the current vat_id.
            final int vatIdFromUndo = oldVatId != null ? oldVatId : getVatId(true);
            final int currentVatId = newVatId != null ? newVatId : getVatId();

            if(currentVatId != vatIdFromUndo) {

                final boolean isInclVat = mUserModel.getServerSetting_IncludingVat();

                for(final kcPrice price : getPrices()) {

                    // Each stored net is first turned into the amount displayed under the old VAT
                    // id.
                    BigDecimal netAmount = MoneyUtils.calculateDisplayPrice(price.getNetAmount(), vatIdFromUndo, mUserModel);
                    // When prices are entered including VAT and the new id is non-zero, the
                    // displayed amount is kept and the net is recomputed for the new id. In every
                    // other case, such as a new id of 0 with a non-zero old id, the displayed
                    // amount under the old id becomes the new net.
                    if(vatIdFromUndo == 0) {
                        if(isInclVat) { // retro active conversion
                            netAmount = MoneyUtils.calculateNetPrice(netAmount, currentVatId, mUserModel);
                        }
                    } else if(currentVatId != 0) {
                        if(isInclVat) { // conversion between incl. vat
                            netAmount = MoneyUtils.calculateNetPrice(netAmount, currentVatId, mUserModel);
                        }
                    }
                    // Written back in the backend's high-precision format.
                    price.setNet(BackendMoneyFormatUtils.formatAmountToHighPrecision(netAmount));
                }
            }
        }
    }

    public final void overrideOldVatId(final int oldVatId) {
        // Read by getVatId(true) until the next begin_transaction or end_transaction resets it.
        mOldVatIdOverride = oldVatId;
    }

    @Override
    public final void begin_transaction() {
        super.begin_transaction();
        // The snapshot has just been taken, so any earlier override is cleared and the price hash
        // is recorded as the clean state.
        mOldVatIdOverride = null;

        mPricesHashcode = mPrices.hashCode();
    }

    @Override
    public final void end_transaction() {
        super.end_transaction();
        mOldVatIdOverride = null;

        // The current list becomes the new clean state, so isDirty no longer reports these price
        // edits.
        mPricesHashcode = mPrices.hashCode();
    }

    @Override
    public final void undo_transaction() {
        super.undo_transaction();
        // Rebuilds mPrices from the restored JSON, which holds the prices last written by toJson
        // or fromJson before begin_transaction.
        loadPricesFromJson();
    }

    @Override
    public final boolean isDirty() {
        // The cheap list-hash check runs first; the JSON comparison covers the other fields.
        return mPricesHashcode != mPrices.hashCode() || super.isDirty();
    }

    public final void setIsCustomItem(boolean isCustomItem) {
        mIsCustomItem = isCustomItem;
    }
    public final boolean isCustomItem() {
        return mIsCustomItem;
    }

    public static int getTotalColors() {
        return RGB_COLORS.length;
    }

    public kcProduct(JSONObject json) {
        fromJson(json);
    }

    public kcProduct() {
        this(new JSONObject());
    }

    public static kcProduct newProduct(int vatId) {
        kcProduct product = new kcProduct();
        // A negative local id makes isNewProduct true until a non-negative id is stored.
        product.setId(getUniqueObjectId());
        product.setVatId(vatId);
        return product;
    }

    @Override
    public final void fromJson(final JSONObject json) {
        super.fromJson(json);
        loadPricesFromJson();
    }

    private void loadPricesFromJson() {
        // Replaces the list with a new one each time, so kcPrice objects held from before are no
        // longer part of the product.
        mPrices = new ArrayList<>();

        JSONArray prices = jsonUtil.getArrayObject(mJson, "prices");
        for (int i = 0; i < prices.length(); i++) {
            JSONObject json = (JSONObject) jsonUtil.getObjectFrom(prices, i);
            mPrices.add(new kcPrice(json));
        }

        // Prices with non-negative ids come first, then locally created ones, each group in id
        // order.
        kcObject.sortObjects(mPrices);
    }

    public final boolean isNewProduct(){
        // True both for local negative ids and for an unset id of 0.
        return (getId() <= 0);
    }

    public final String[] getPriceLabels() {
        List<kcPrice> prices = getPrices();
        String[] priceLabels = new String[prices.size()];
        int i = 0;
        for (kcPrice price : prices) {
            priceLabels[i++] = price.getPriceLabel(false, getVatId());
        }
        return priceLabels;
    }

    public final boolean removePrice(kcPrice price) {
        // Returns true even when the price was not in the list.
        mPrices.remove(price);
        return true;
    }

    public final boolean addPrice(kcPrice newPrice) {
        if (newPrice == null) {
            return false;
        }

        // contains uses kcPrice.equals, so a price with the same net and description as an
        // existing one is not added, yet true is still returned.
        if (!mPrices.contains(newPrice)) {
            mPrices.add(newPrice);
        }

        return true;
    }

    public final boolean hasSingleItem() {
        return getPrices() != null && getPrices().size() == 1;
    }

    public final boolean hasMultipleItems() {
        return getPrices() != null && getPrices().size() > 1;
    }

    public final kcShelf getShelf() {
        return mUserModel.getShelvesModel().getShelf(getShelfId());
    }

    public final String getTitle() {
        String title = jsonUtil.getString(mJson, "title");
        // The title is trimmed but the subtitle below is not.
        return title == null ? "" : title.trim();
    }

    public final String getSubtitle() {
        String subtitle = jsonUtil.getString(mJson, "subtitle");
        return subtitle == null ? "" : subtitle;
    }

    public final String getImageUrl() {
        String imgUrl = jsonUtil.getString(mJson, "image_url");
        // An empty or missing URL becomes null.
        return TextUtils.isEmpty(imgUrl) ? null : imgUrl;
    }

    public final int getColor() {
        return jsonUtil.getInt(mJson, "color_id");
    }

    public static int translateRgbColor(int colorId) {
        // Example: colorId -15 gives 15 % 13 = 2, the third entry.
        int getColorRelativeToTotalAvailableTints = Math.abs(colorId) % getTotalColors();
        return kcProduct.RGB_COLORS[getColorRelativeToTotalAvailableTints];
    }

    public final boolean hasColor() {
        return getColor() != 0;
    }

    public final int getRgbColor() {
        // The 0 returned here equals the value of the transparent entry at index 0.
        if(isCustomItem() || isNewProduct() || getColor() == 0) {
            // custom items, new products and products without a color id get no color
            return 0;
        }
        return translateRgbColor(getColor());
    }

    public final int getVatId() {
        return getVatId(false);
    }

    public final int getVatId(final boolean fromUndo) {

        // The override is used only for the undo side, where it takes priority over the snapshot's
        // vat_id.
        if(fromUndo && mOldVatIdOverride != null) {
            return mOldVatIdOverride;
        }
        return jsonUtil.getInt(fromUndo ? getUndoJsonObject() : mJson, "vat_id");
    }

    public final int getShelfId() {
        return jsonUtil.getInt(mJson, "shelf_id");
    }

    public final boolean hasPrice() {
        return !getPrices().isEmpty();
    }

    public final List<kcPrice> getPrices() {
        return mPrices;
    }

    public final kcPrice getPrice(int priceId) {
        // Linear search by id; returns null when no price matches.
        for (kcPrice price : getPrices()) {
            if (price.getId() == priceId) {
                return price;
            }
        }
        return null;
    }

    public final int getPriceIdFrom(int priceIndexWithinPriceArray) {
        kcPrice price = getPriceFrom(priceIndexWithinPriceArray);
        if (price != null) {
            return price.getId();
        }
        // An index out of range gives 0, the same as a price with no id.
        return 0;
    }

    public final kcPrice getPriceFrom(int priceIndexWithinPriceArray) {
        kcPrice price = null;
        List<kcPrice> prices = getPrices();
        // A negative or too large index gives null instead of an exception.
        if (priceIndexWithinPriceArray >= 0 && priceIndexWithinPriceArray < prices.size()) {
            price = prices.get(priceIndexWithinPriceArray);
        }
        return price;
    }

    public final String getPriceLabel(int priceIndexWithinPriceArray, boolean priceLabelOnly) {
        String text = "";
        kcPrice price = getPriceFrom(priceIndexWithinPriceArray);
        if (price != null) {
            text = price.getPriceLabel(priceLabelOnly, getVatId());
        }
        return text;
    }

    public final String getPriceLabelOnly(int priceIndexWithinPriceArray) {
        String text = "";
        kcPrice price = getPriceFrom(priceIndexWithinPriceArray);
        if (price != null) {
            text = price.getDescription();
        }
        return text;
    }

    public final BigDecimal getNetBalance(int priceIndexWithinPriceArray) {
        BigDecimal balance = BigDecimal.ZERO;
        kcPrice price = getPriceFrom(priceIndexWithinPriceArray);
        if (price != null) {
            // The raw net string is parsed directly, and a null result falls back to zero.
            balance = BackendMoneyFormatUtils.asBigDecimal(price.getNet());
        }
        if (balance == null) {
            balance = BigDecimal.ZERO;
        }
        return balance;
    }

    public final kcProduct setTitle(final String value) {
        jsonUtil.setString(mJson, "title", value);
        return this;
    }

    public final kcProduct setSubtitle(final String value) {
        jsonUtil.setString(mJson, "subtitle", value);
        return this;
    }

    public final kcProduct setImageUrl(final String value) {
        jsonUtil.setString(mJson, "image_url", value);
        return this;
    }

    public final kcProduct setVatId(int vatId) {
        jsonUtil.setInt(mJson, "vat_id", vatId);
        return this;
    }

    public final kcProduct setShelfId(int shelfId) {
        jsonUtil.setInt(mJson, "shelf_id", shelfId);
        return this;
    }

    public final kcProduct setColor(int colorId) {
        // Stored already folded into the table range, so setColor(14) stores 1.
        int getColorRelativeToTotalAvailableTints = Math.abs(colorId) % getTotalColors();
        jsonUtil.setInt(mJson, "color_id", getColorRelativeToTotalAvailableTints);
        return this;
    }

    @Override
    public final JSONObject toJson(JSONObject dest) {
        JSONArray jsonArray = new JSONArray();
        for (kcPrice price : mPrices) {
            // Zero-amount prices, such as those from newPrice, are left out of the saved array.
            if(!price.isZero()) {
                jsonArray.put(price.toJson());
            }
        }

        // Writes the working list into mJson itself, so the "prices" key of the model changes as a
        // side effect and JSON comparisons see it.
        jsonUtil.setObject(mJson, "prices", jsonArray);

        // Copies every key, including the prices just written, into the destination.
        return toJson(dest, null);
    }
}
