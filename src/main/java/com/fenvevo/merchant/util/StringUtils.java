/*
 * String helpers with null-tolerant comparisons and fallbacks, digit extraction and case
 * conversion. convertToCamelCase relies on the private isCamelCase and upperCaseFirstLetter
 * helpers. getAltString routes through getSafeString, so its result is never null.
 */
package com.fenvevo.merchant.util;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class StringUtils {

    /**
     * Matches one or two capitalised words with no other characters, such as "Visa" or
     * "MasterCard"; "VISA" and "Visa1" do not match.
     */
    private static final Pattern CAMEL_CASE_PATTERN = Pattern.compile("^[A-Z][a-z]+([A-Z][a-z]+)?$");

    private StringUtils() {

    }

    /**
     * This methods takes a string that is not in the camel case format, and it transforms it to Camel case.
     *
     * @param value the String that will be transformed
     * @return String value in the camel case format
     */
    public static String convertToCamelCase(String value) {
        if (isCamelCase(value)) {
            return value;
        } else if (!value.contains("_")) {
            // Without underscores everything after the first letter is lowercased, so "mAsTer"
            // becomes "Master".
            return upperCaseFirstLetter(value);
        } else {
            // Lowercasing before the split turns "CARD_READER" into "Card" + "Reader" =
            // "CardReader".
            String[] stringArray = value.toLowerCase().split("_");
            StringBuilder stringBuilder = new StringBuilder();
            for (String string : stringArray) {
                stringBuilder.append(upperCaseFirstLetter(string));
            }
            return stringBuilder.toString();
        }
    }

    private static String upperCaseFirstLetter(String value) {
        // Needs at least one character, because substring(0, 1) throws on an empty string.
        return value.substring(0, 1).toUpperCase() + value.substring(1).toLowerCase();
    }

    private static boolean isCamelCase(String value) {
        return CAMEL_CASE_PATTERN.matcher(value).matches();
    }

    public static String removeWhiteSpaces(String str) {
        return str.replaceAll("\\s", "");
    }

    public static boolean equalsIgnoreCase(String string, String other) {
        if (string == null) {
            return other == null;
        } else {
            return string.equalsIgnoreCase(other);
        }
    }

    public static String emptyToNull(String string) {
        return TextUtils.isEmpty(string) ? null : string;
    }

    public static String getAltString(String string, String altString) {
        return getSafeString(string == null || string.isEmpty() ? altString : string);
    }

    public static boolean containsIgnoreCase(String str, String searchStr) {
        if (str == null || searchStr == null) {
            return false;
        }

        final int length = searchStr.length();
        if (length == 0) {
            return true;
        }

        // Tries every start index from the last possible one down to 0, comparing regions
        // case-insensitively. When searchStr is longer than str the loop never runs and the result
        // is false.
        for (int i = str.length() - length; i >= 0; i--) {
            if (str.regionMatches(true, i, searchStr, 0, length)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps only digit characters and parses them, so "a1-2b" gives 12 and any sign is dropped.
     * Null or digit-free input gives 0, and a digit run too large for an int, such as
     * "99999999999", gives Integer.MAX_VALUE.
     */
    public static int toSafeInteger(String value) {
        if (value == null) {
            return 0;
        }
        final StringBuilder sb = new StringBuilder();
        final char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (Character.isDigit(chars[i])) {
                sb.append(chars[i]);
            }
        }
        try {
            if (sb.length() > 0) {
                return Integer.parseInt(sb.toString());
            } else {
                return 0;
            }
        } catch (NumberFormatException nfe) {
            if (sb.length() > 0) {
                return Integer.MAX_VALUE;
            } else {
                throw nfe;
            }
        }
    }

    /**
     * Coverts the icon/img urls that are used with SumUp2.0 to SumUp2.0 valid urls
     *
     * @param url - current url
     * @return - SumUp2.0 valid url
     */
    public static String convertToSumUp20Url(String url) {
        return url.replace("/images/", "/images_s20/")
                .replaceFirst("/cards/.*/cardreader", "/card/card")
                .replaceFirst("cash/[a-z]{3}/", "cash/")
                .replaceFirst("/mobile_payment/.*/mobilepayment", "/mobile_payment/sms")
                .replace("@1x", "");
    }

    public static String getSafeString(String string) {
        return string != null ? string : "";
    }
}
