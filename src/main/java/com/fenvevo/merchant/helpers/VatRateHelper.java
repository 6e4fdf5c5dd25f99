/*
 * Holds three shared NumberFormat instances for tax rates and builds UI for choosing one of a
 * user's VatRates. configChanged must run before getNF, since the format fields stay null until
 * then. addVatRatesToUI fills a SegmentedButton with one segment per rate, keyed by the rate's id.
 * createTaxSelectionDialog lists the same rates as getTaxLabel text in a single-choice dialog.
 */
package com.fenvevo.merchant.helpers;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Models.VatRate;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.ui.Views.SegmentedButton;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VatRateHelper {

    /**
     * Fixed to the US locale with exactly five fraction digits, so 0.19 becomes 0.19000 whatever
     * the device locale is.
     */
    public static NumberFormat sNFVatFormatBackend;

    /**
     * Default locale, with 1 to VAT_FRACTIONS fraction digits; in an English locale 19 prints as
     * 19.0 and 7.25 as 7.25.
     */
    public static NumberFormat sNFVatFormatDisplay;
    /**
     * Default locale, with exactly VAT_FRACTIONS digits; 19 prints as 19.000.
     */
    public static NumberFormat sNFVatFormatEditorDisplay;
    public static final int FMT_BACKEND = 1;
    public static final int FMT_CONDENSED_DISPLAY = 2;
    public static final int FMT_EDITOR_DISPLAY = 3;
    public static final int VAT_FRACTIONS = 3;

    /**
     * The display formats take the default locale when this runs, so it has to run again after a
     * locale change for them to follow it.
     */
    public static void configChanged() {
        sNFVatFormatBackend = NumberFormat.getInstance(Locale.US);
        sNFVatFormatBackend.setMinimumFractionDigits(5);
        sNFVatFormatBackend.setMaximumFractionDigits(5);
        sNFVatFormatDisplay = NumberFormat.getInstance();
        sNFVatFormatDisplay.setMinimumFractionDigits(1);
        sNFVatFormatDisplay.setMaximumFractionDigits(VAT_FRACTIONS);
        sNFVatFormatEditorDisplay = NumberFormat.getInstance();
        sNFVatFormatEditorDisplay.setMinimumFractionDigits(VAT_FRACTIONS);
        sNFVatFormatEditorDisplay.setMaximumFractionDigits(VAT_FRACTIONS);
    }

    /**
     * Returns the number format to be used.
     *
     * @param format FMT_xxxx constant indicating preferred format.
     *
     * @return NumberFormat
     */
    public static NumberFormat getNF(final int format) {
        // Any other value, 0 or an unknown constant included, falls back to the backend format.
        switch (format) {
            case FMT_EDITOR_DISPLAY:
                return sNFVatFormatEditorDisplay;
            case FMT_CONDENSED_DISPLAY:
                return sNFVatFormatDisplay;
            case FMT_BACKEND:
            default:
                return sNFVatFormatBackend;
        }
    }

    /**
     * Displays the given tax rates as segments of the given button, using each rate's id.
     */
    public static void addVatRatesToUI(final SegmentedButton group, final List<VatRate> vatRates) {
        // Old segments are cleared first, so a repeated call replaces them instead of appending;
        // an empty list leaves the button empty.
        group.removeAllViews();
        if (vatRates.isEmpty()) {
            return;
        }

        // The first rate is checked before any segment is added; a null id throws with a report of
        // the whole list.
        if (vatRates.get(0).getId() == null) {
            throwNullVatIdException(vatRates);
        }
        TextView firstSegmentView = (TextView) LayoutInflater.from(group.getContext()).inflate(R.layout.segment_vat_rate_legacy, group, false);
        firstSegmentView.setText(vatRates.get(0).getAsDisplayString());
        group.addSegment(vatRates.get(0).getId(),  firstSegmentView, true);
        if (vatRates.size() > 1) {
            for (int i = 1; i < vatRates.size(); i++) { // add all tax rates
                // A null id found here throws after the earlier segments were already added.
                if (vatRates.get(i).getId() == null) {
                    throwNullVatIdException(vatRates);
                }
                TextView segmentView = (TextView) LayoutInflater.from(group.getContext()).inflate(R.layout.segment_vat_rate_legacy, group, false);
                segmentView.setText(vatRates.get(i).getAsDisplayString());
                group.addSegment(vatRates.get(i).getId(), segmentView, true);
            }
        }
    }

    /**
     * Creates a tax selection dialog listing the given tax rates.
     */
    public static AlertDialog createTaxSelectionDialog(final Context context,
            final List<VatRate> vatRates, final DialogInterface.OnClickListener onClickListener) {
        final AlertDialog.Builder sendingDialog = new AlertDialog.Builder(context);

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context,
                android.R.layout.select_dialog_singlechoice);
        // Labels keep list order, so the position the listener receives as which matches the index
        // in vatRates.
        List<String> strings = new ArrayList<>();
        for (VatRate vatRate : vatRates) {
            strings.add(getTaxLabel(vatRate));
        }
        arrayAdapter.addAll(strings);

        sendingDialog.setTitle(R.string.sumup_product_editor_section_taxes);

        sendingDialog.setAdapter(arrayAdapter, onClickListener);
        return sendingDialog.create();
    }

    public static String getTaxLabel(final VatRate vatRate) {
        // Joins the description and the display string with one space: description X and display
        // string Y give "X Y".
        return vatRate.getDescription() + " " + vatRate.getAsDisplayString();
    }

    private static void throwNullVatIdException(final List<VatRate> vatRates) {
        // Lists the whole input, then adds one line for each rate with a null id, so the message
        // names every such rate, not only the first.
        StringBuilder builder = new StringBuilder();
        builder.append ("List of vat rates: " + vatRates);
        for (final VatRate vatRate : vatRates) {
            if (vatRate.getId() == null) {
                builder.append("\nThe following vat rate has null id: " + vatRate.toString());
            }
        }
        throw new IllegalStateException(builder.toString());
    }

    public static boolean isValid(VatRate vatRate) {
        // Needs a non-null rate and a non-empty description; the rate's value itself, zero
        // included, is not checked.
        return vatRate.getRate() != null && !vatRate.getDescription().isEmpty();
    }

    /**
     * Returns the vat rate for the given index.
     * @param index vat rate index
     * @return vat rate, or zero if there is none for the index
     */
    public static BigDecimal getVatRate(final int index, final UserModel userModel) {
        final VatRate vatRate = userModel.getVatRate(index);

        // When the model has no rate at this index, ZERO is returned instead of null, so callers
        // can calculate with the result without a null check.
        if (vatRate == null) {
            return BigDecimal.ZERO;
        } else {
            return vatRate.getRateValue();
        }
    }
}
