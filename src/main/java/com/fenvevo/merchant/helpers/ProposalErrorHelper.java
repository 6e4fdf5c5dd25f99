/*
 * Carries out a server-sent error Proposal inside an Activity, either at once or after the user
 * confirms a dialog built from its Confirmation texts. Carrying it out means running its
 * Directive. Only OPEN_STATIC_SCREEN is supported, and it is resolved through FlowState to a
 * registered static screen. The verification screen starts through a sticky bus event, the
 * dashboard through its own openForResult, and any other activity through a plain Intent that
 * carries the directive's parameters.
 */
package com.fenvevo.merchant.helpers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.api.LoadSumUpPaymentsActivity;
import com.fenvevo.merchant.events.StartVerificationEvent;
import com.fenvevo.merchant.serverdriven.FlowState;
import com.fenvevo.merchant.serverdriven.model.Confirmation;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Error.Proposal;
import com.fenvevo.merchant.serverdriven.model.StaticScreenEntry;
import com.fenvevo.merchant.ui.Activities.DashboardActivity;

public class ProposalErrorHelper {

    /**
     * When the directive's screen ref equals this value, a StartVerificationEvent is posted
     * instead of an activity being opened.
     */
    private static final String VERIFICATION_SCREEN = "verification_screen";

    public static void handleProposal(final Activity activity, final Proposal proposal) {
        final Confirmation confirmation = proposal.getConfirmation();
        // A hidden confirmation runs the directive immediately; otherwise it runs only after the
        // positive button is tapped.
        if (confirmation.isShow()) {
            new AlertDialog.Builder(activity)
                    .setMessage(confirmation.getNotification().getMessage())
                    .setTitle(confirmation.getNotification().getTitle())
                    .setPositiveButton(
                            confirmation.getOkText(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The dialog may be answered after the activity began
                                    // finishing; the directive is then skipped. isDestroyed exists
                                    // only from API 17, so older versions check isFinishing alone.
                                    if (!activity.isFinishing()
                                            && (Build.VERSION.SDK_INT < 17 || !activity
                                            .isDestroyed())) {
                                        executeDirective(activity, proposal.getDirective());
                                    }
                                }
                            })
                    .setNegativeButton(
                            confirmation.getCancelText(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancelling has an effect only in this activity type, which
                                    // reports the abort through sendAffiliateResponse, passing 2,
                                    // a fixed message and false.
                                    if (activity instanceof LoadSumUpPaymentsActivity) {
                                        LoadSumUpPaymentsActivity.sendAffiliateResponse(activity,
                                                2,
                                                "User aborted prompt", false);
                                    }

                                }
                            })
                    .create()
                    .show();
        } else {
            executeDirective(activity, proposal.getDirective());
        }
    }

    /**
     * Throws IllegalArgumentException for any action other than OPEN_STATIC_SCREEN and for screens
     * that are fragments, so only activity screens are ever opened.
     */
    private static void executeDirective(final Activity activity, final Directive directive) {
        if (Directive.Action.OPEN_STATIC_SCREEN == directive.getAction()) {
            // The entry is looked up and its fragment flag is checked before the verification ref
            // is compared, so even that ref must be registered in FlowState as a non-fragment
            // screen.
            final StaticScreenEntry staticScreenEntry = FlowState
                    .getStaticScreenForRef(directive.getScreenRef());
            if (!staticScreenEntry.isFragment()) {
                if (directive.getScreenRef().equals(VERIFICATION_SCREEN)) {
                    CoreState.getBus().postSticky(new StartVerificationEvent());
                } else {
                    // The dashboard is matched by class identity and opened through its own
                    // openForResult, not a plain Intent.
                    if (staticScreenEntry.getActivityClass() == DashboardActivity.class) {
                        DashboardActivity.openForResult(activity, directive.getParamsAsBundle());
                    } else {
                        // Every other activity screen gets a new Intent whose extras are the
                        // directive's parameter bundle.
                        final Intent intent = new Intent(activity, staticScreenEntry.getActivityClass());
                        intent.putExtras(directive.getParamsAsBundle());
                        activity.startActivity(intent);
                    }
                }
            } else {
                throw new IllegalArgumentException("Unsupported screen type " + staticScreenEntry);
            }
        } else {
            throw new IllegalArgumentException("Unsupported directive " + directive.getAction());
        }
    }

}
