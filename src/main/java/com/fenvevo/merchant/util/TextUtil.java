/*
 * Reads plain text from the system clipboard and builds InputFilters that keep an EditText to
 * whole numbers within a range. The filter rebuilds the text that the edit would produce and
 * accepts or rejects the input by that whole value.
 */
package com.fenvevo.merchant.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;

import com.fenvevo.merchant.CoreState;

public class TextUtil {

    public static String extractPlainTextFromClipboardManager() {
        ClipboardManager cm = (ClipboardManager) CoreState.Instance().getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null && cm.hasPrimaryClip()) {
            ClipData clipData = cm.getPrimaryClip();
            // Only the first clip item is read; coerceToText turns items that aren't plain text,
            // such as URIs, into text.
            CharSequence text = clipData.getItemAt(0).coerceToText(CoreState.Instance().getContext());
            if (text != null) {
                return text.toString();
            }
        }
        return null;
    }

    public static InputFilter createPercentageInputFilter() {
        return createNumberInputFilter(1, 100);
    }

    public static InputFilter createNumberInputFilter(final int minNumberInclusive, final int maxNumberInclusive) {
        return new InputFilter() {

            @Override
            public CharSequence filter(final CharSequence source, final int start, final int end, final Spanned dest, final int dstart, final int dend) {
                if (source.toString().isEmpty()) {
                    // Allow to remove characters from the value
                    return null;
                }
                // A zero typed at the start is rejected, so the value never gains a leading zero.
                if (source.charAt(0) == '0' && dstart == 0) {
                    return "";
                }
                // Splices the input into the current text. With dest "10" and "0" typed at the
                // end, the result is "100", which is accepted for the 1..100 percentage range; a
                // further "0" gives "1000", which is rejected.
                String newVal = createNewValue(source, dest, dstart, dend).trim();
                try {
                    // Text that trims to empty counts as 0, which falls outside any range that
                    // starts at 1.
                    int value = newVal.isEmpty() ? 0 : Integer.valueOf(newVal);

                    if (value >= minNumberInclusive && value <= maxNumberInclusive) {
                        // Everything is fine, keep the new character
                        return null;
                    }
                } catch (NumberFormatException ignored) {
                    // Method must return an empty input. This will replace the new character
                }

                // Value is not valid, reject new character
                return "";
            }

            private String createNewValue(CharSequence source, final Spanned dest, final int dstart, final int dend) {
                String destPrefix = dest.subSequence(0, dstart).toString();
                String destSuffix = dend < dest.length() ? dest.subSequence(dend, dest.length()).toString() : "";
                return destPrefix + source + destSuffix;
            }
        };
    }
}
