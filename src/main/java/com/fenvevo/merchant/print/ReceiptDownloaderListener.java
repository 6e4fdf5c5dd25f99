package com.fenvevo.merchant.print;

import java.io.File;

/**
 * Result of downloading a receipt as a PDF file.
 */
public interface ReceiptDownloaderListener {

    /**
     * Receives the downloaded PDF file.
     */
    void onReceiptDownloaded(File pdfFile);

    /**
     * Called when no PDF file could be produced; no file is passed.
     */
    void onReceiptDownloadFailed();
}
