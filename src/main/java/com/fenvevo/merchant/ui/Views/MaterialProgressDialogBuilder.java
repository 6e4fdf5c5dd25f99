package com.fenvevo.merchant.ui.Views;

import android.content.Context;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

/**
 * Builds an indeterminate progress dialog: the message with a spinner below it.
 */
public class MaterialProgressDialogBuilder extends AlertDialog.Builder {

    public MaterialProgressDialogBuilder(Context context) {
        super(context);
        ProgressBar progressBar = new ProgressBar(getContext());
        // 16dp of padding around the spinner, which is 32px at density 2. A later setView call on
        // this builder replaces the spinner.
        int padding = (int) (16 * getContext().getResources().getDisplayMetrics().density);
        progressBar.setPadding(padding, padding, padding, padding);
        setView(progressBar);
    }
}
