/*
 * Builds and caches locale-aware currency formatters, then uses them to round and format money
 * amounts. getNumberFormat is the centre: it starts from the device's default locale, sets the
 * fraction digits from getNumberOfMinorDigits plus a HUF exception, binds the currency, and stores
 * the result in the shared static CURRENCY_MAP. Each later call for the same code gets that same
 * instance back, still holding the locale that was the default on its first request. formatAmount
 * formats through the cached instance and then patches the text: colons become commas, a generic
 * sign or bare ISO code becomes a hard-coded symbol, and BR$ becomes R$. The rounding helpers read
 * their scale from the cached formatter for the current order's currency.
 */
package com.fenvevo.merchant.util;

import android.os.Build;

import com.fenvevo.merchant.Models.OrderModel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;

public class LocalMoneyFormatUtils {
    private static final int NO_DECIMAL_PLACES = 0;
    private static final int DECIMAL_PLACES = 2;
    public static final String ISO_CODE_EUR = "EUR";
    public static final String ISO_CODE_GBP = "GBP";
    public static final String ISO_CODE_USD = "USD";
    public static final String ISO_CODE_BRL = "BRL";
    public static final String ISO_CODE_PLN = "PLN";
    public static final String ISO_CODE_SEK = "SEK";
    public static final String ISO_CODE_BGN = "BGN";
    public static final String ISO_CODE_CZK = "CZK";
    public static final String ISO_CODE_DKK = "DKK";
    public static final String ISO_CODE_HUF = "HUF";
    public static final String ISO_CODE_NOK = "NOK";
    public static final String ISO_CODE_RON = "RON";
    public static final String ISO_CODE_JPY = "JPY";
    public static final String ISO_CODE_CLP = "CLP";
    public static final String ISO_CODE_VND = "VND";
    public static final String ISO_CODE_RWF = "RWF";
    public static final String ISO_CODE_BIF = "BIF";
    public static final String ISO_CODE_MGA = "MGA";
    public static final String ISO_CODE_VUV = "VUV";
    public static final String ISO_CODE_XOF = "XOF";
    public static final String ISO_CODE_XAF = "XAF";
    public static final String ISO_CODE_DJF = "DJF";
    public static final String ISO_CODE_KMF = "KMF";
    public static final String ISO_CODE_XPF = "XPF";
    public static final String ISO_CODE_GNF = "GNF";
    public static final String ISO_CODE_UGX = "UGX";
    public static final String ISO_CODE_KRW = "KRW";
    public static final String ISO_CODE_PYG = "PYG";

    /**
     * Keyed by the currency code exactly as passed. Entries are never removed here, so every
     * caller shares and can change the cached formatter.
     */
    public static final HashMap<String, NumberFormat> CURRENCY_MAP = new HashMap<>();

    public static NumberFormat getNumberFormat(String currencyCode) {
        // A null code fails with NullPointerException on this call, before the emptiness check.
        if (currencyCode.isEmpty()) {
            throw new IllegalArgumentException("Currency code can not be empty");
        }

        // On a cache hit the locale and digit settings from the first build are reused unchanged.
        NumberFormat numberFormat = CURRENCY_MAP.get(currencyCode);
        if (numberFormat != null) {
            return numberFormat;
        }
        Locale locale = Locale.getDefault();
        // On API 18 only the language part of the default locale is used
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
            locale = new Locale(locale.getLanguage());
        }
        numberFormat = NumberFormat.getCurrencyInstance(locale);
        //2 decimal places by default
        int minimumFractionDigits = DECIMAL_PLACES;
        // For example, JPY gets 0 from the switch and so 0 digits, and EUR gets 2. HUF also gets 2
        // from the switch but is forced to 0 by the second test, which ignores case.
        if (getNumberOfMinorDigits(currencyCode) == 0 || currencyCode.equalsIgnoreCase(ISO_CODE_HUF)) {
            minimumFractionDigits = NO_DECIMAL_PLACES;
        }
        // Minimum and maximum are set to the same value so the output is always padded and cut to
        // exactly that many digits: 12.5 EUR shows as 12.50, and 1234.7 JPY shows with no
        // fraction.
        numberFormat.setMinimumFractionDigits(minimumFractionDigits);
        numberFormat.setMaximumFractionDigits(minimumFractionDigits);
        // Currency.getInstance throws IllegalArgumentException for a code it does not know, so
        // nothing is cached for such a code.
        numberFormat.setCurrency(Currency.getInstance(currencyCode));

        CURRENCY_MAP.put(currencyCode, numberFormat);
        return numberFormat;
    }

    /**
     * The switch matches case-sensitively, so a lowercase "jpy" falls through to the default of 2.
     * A null code throws NullPointerException.
     */
    public static int getNumberOfMinorDigits(String currencyCode) {
        int minorDigitsLength = 2;
        switch (currencyCode) {
            case ISO_CODE_RWF:
            case ISO_CODE_BIF:
            case ISO_CODE_CLP:
            case ISO_CODE_JPY:
            case ISO_CODE_KRW:
            case ISO_CODE_UGX:
            case ISO_CODE_DJF:
            case ISO_CODE_GNF:
            case ISO_CODE_KMF:
            case ISO_CODE_XAF:
            case ISO_CODE_XOF:
            case ISO_CODE_VUV:
            case ISO_CODE_VND:
            case ISO_CODE_PYG:
            case ISO_CODE_MGA:
            case ISO_CODE_XPF: {
                minorDigitsLength = 0;
            }
        }
        return minorDigitsLength;
    }

    public static int getDecimalPlaces() {
        // Uses the currency of the OrderModel instance. The minimum fraction digits equal the
        // maximum, as set in getNumberFormat.
        return getNumberFormat(OrderModel.Instance().getCurrency()).getMinimumFractionDigits();
    }

    public static BigDecimal roundAmount(BigDecimal amount) {
        return roundAmount(amount, getDecimalPlaces());
    }

    public static BigDecimal roundAmount(BigDecimal amount, int decimalPlaces) {
        // HALF_UP rounds ties away from zero: 2.345 at 2 places gives 2.35, and 1234.5 at 0 places
        // gives 1235. A null amount gives BigDecimal.ZERO instead of throwing.
        return amount == null ? BigDecimal.ZERO : amount.setScale(decimalPlaces, RoundingMode.HALF_UP);
    }

    public static String getCurrencySymbol(String currencyCode) {
        NumberFormat currencyInstance = getNumberFormat(currencyCode);
        Currency currency = currencyInstance.getCurrency();
        // Currency.getSymbol resolves the symbol for the default locale. The ISO code is returned
        // only when that comes back null.
        String currencySymbol = currency.getSymbol();
        return currencySymbol != null ? currencySymbol : currencyCode;
    }

    public static String formatAmount(BigDecimal monetaryAmount, String currencyCode) {
        // Converting to double can lose precision on very large or very precise amounts. A null
        // amount formats as zero.
        double amount = monetaryAmount == null ? 0d : monetaryAmount.doubleValue();
        return formatAmount(amount, currencyCode);
    }

    public static String formatAmount(double amount, String currencyCode) {
        NumberFormat currencyInstance = getNumberFormat(currencyCode);
        String formattedString = currencyInstance.format(amount);
        // Any colon in the formatted text is turned into a comma.
        if (formattedString.contains(":")) {
            formattedString = formattedString.replace(":", ",");
        }
        // If the output carries the generic currency sign (U+00A4) or the raw ISO code, it is
        // replaced with a symbol from getFallbackCurrencySymbol.
        if (formattedString.contains("\u00A4") || formattedString.contains(currencyCode)) {
            // replace the generic currency sign or the ISO code with a hard coded symbol
            String fallbackSymbol = getFallbackCurrencySymbol(currencyCode, amount);
            // Only one kind is replaced: the generic sign wins over the ISO code if both are
            // present.
            if (formattedString.contains("\u00A4")) {
                formattedString = formattedString.replace("\u00A4", fallbackSymbol);
            } else {
                formattedString = formattedString.replace(currencyCode, fallbackSymbol);
            }
        }
        // Brazilian real is shown as R$ instead of BR$
        if (currencyCode.equalsIgnoreCase(ISO_CODE_BRL)) {
            // Runs after the fallback step, so it catches a BR$ that came straight from the
            // locale.
            formattedString = formattedString.replace("BR$", "R$");
        }
        return formattedString;
    }

    /**
     * Unlisted codes return the code itself, which turns an ISO-code replacement into a no-op. USD
     * and CLP share "$".
     */
    private static String getFallbackCurrencySymbol(String currencyCode, double amount) {
        switch (currencyCode) {
            case ISO_CODE_EUR: {
                return "\u20AC";
            }
            case ISO_CODE_PLN: {
                return "zł";
            }
            case ISO_CODE_GBP: {
                return "£";
            }
            case ISO_CODE_USD:
            case ISO_CODE_CLP: {
                return "$";
            }
            case ISO_CODE_BRL: {
                return "R$";
            }
            case ISO_CODE_SEK: {
                return "kr";
            }
            case ISO_CODE_BGN: {
                return "лв.";
            }
            case ISO_CODE_CZK: {
                return "Kč";
            }
            case ISO_CODE_DKK: {
                return "kr.";
            }
            case ISO_CODE_HUF: {
                return "Ft";
            }
            case ISO_CODE_NOK: {
                return "kr";
            }
            case ISO_CODE_RON: {
                // The form depends on the amount: 1.0 or less gives "Leu", and 1.5 gives "Lei".
                return amount > 1 ? "Lei" : "Leu";
            }
            default:
                return currencyCode;
        }
    }

    public static String formatAsNegativeAmount(double amount, String currencyCode) {
        // The amount is formatted as given, so for 5.0 EUR the result is the minus sign U+2212, a
        // space, then the formatted 5.00 amount. A negative input would carry its own sign as
        // well.
        return String.format("\u2212 %s", formatAmount(amount, currencyCode));
    }
}
