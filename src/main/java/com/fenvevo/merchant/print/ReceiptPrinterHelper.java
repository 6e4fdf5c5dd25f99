/*
 * Stands in for receipt printing with fixed answers: every query reports printing, the cash
 * drawer, auto-printing and a selected printer as off, the receipt print count is 0, and the two
 * factory methods return null. The remaining methods ignore their arguments and do nothing, and no
 * state is kept between calls.
 */
package com.fenvevo.merchant.print;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;

import java.io.File;
import java.util.List;
import java.util.Map;

public class ReceiptPrinterHelper {

    public static boolean isPrintingEnabled() {
        return false;
    }
    public static boolean isCashDrawerEnabled() {
        return false;
    }
    public static int getReceiptPrintCount() {
        return 0;
    }
    public static void openCashDrawer(Activity activity) {
        // Do nothing in FREE
    }
    public static boolean isAutoPrintingEnabled() {
        return false;
    }
    public static boolean isPrinterSelected() {
        return false;
    }

    /**
     * Returns null rather than an empty list, so a caller that iterates the result must check for
     * null first.
     */
    public static List<ActivityInfo> listSupportingActivities(Context appContext) {
        // Do nothing in FREE
        return null;
    }

    /**
     * Returns null and ignores the fragment manager, activity list and PDF file, so no pager can
     * be built from it.
     */
    public static PagerAdapter createAdapter(FragmentManager fragmentManager,
                                             List<ActivityInfo> applicationInfoList,
                                             File pdfFile) {
        // Do nothing in FREE
        return null;
    }
    public static void cacheReceiptImageForTransactionCode(Activity activity,
                                                           String transactionCode) {
        // Do nothing in FREE
    }

    public static void cacheReceiptImageForUrls(Activity activity,
                                                Map<String, String> headers) {
        // Do nothing in FREE
    }

    public static void printReceiptForTransactionCode(Activity activity,
                                                      String transactionCode) {
        // Do nothing in FREE
    }

    /**
     * The listener is never called, so a caller waiting on it for a PDF gets neither a result nor
     * an error; the same holds for the URL variant below.
     */
    public static void downloadReceiptAsPdfForTxCode(String transactionCode,
                                                     ReceiptDownloaderListener listener) {
        // Do nothing in FREE
    }

    public static void printReceiptForUrls(Activity activity,
                                           Map<String, String> headers) {
        // Do nothing in FREE
    }

    public static void downloadReceiptAsPdfForUrls(String pdfUrl,
                                                   Map<String, String> headers,
                                                   ReceiptDownloaderListener listener) {
        // Do nothing in FREE
    }

    public static void clearCache() {
    }

}
