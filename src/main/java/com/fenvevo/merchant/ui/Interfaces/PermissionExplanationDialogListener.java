package com.fenvevo.merchant.ui.Interfaces;

/**
 * Called when the user accepts the explanation shown before a permission request.
 */
public interface PermissionExplanationDialogListener {

    /**
     * The only callback here: there is none for dismissing the explanation.
     */
    void onPermissionContinueButtonClicked();
}
