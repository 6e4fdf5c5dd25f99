/*
 * Shows the screen after a failed or cancelled card payment and, for some outcomes, keeps asking
 * the server for the final status before settling. Static factory methods pick a ScreenType and
 * string resources from a TransactionStatus, or carry a server-supplied Screen; these travel as
 * fragment arguments and are read back in onCreate. onCreateView inflates one of two layouts by
 * feature flag and sets up per-type state, then onActivityCreated fills the texts from resources
 * or from the Screen. Poll and cancel requests go out on the CoreState bus with inner handlers
 * that reschedule through mUiHandler, share mPendingSinceMs and mCrouton, and end in a bus event
 * or an end-state UI.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.hannesdorfmann.fragmentargs.annotation.Arg;
import com.hannesdorfmann.fragmentargs.annotation.FragmentWithArgs;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetTransactionStatus;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.events.CheckoutScreensReceivedEvent;
import com.fenvevo.merchant.events.CompleteTransactionEvent;
import com.fenvevo.merchant.events.SendCancelPaymentEvent;
import com.fenvevo.merchant.events.SendGetTransactionStatusRequest;
import com.fenvevo.merchant.helpers.EmvCancelReason;
import com.fenvevo.merchant.helpers.PosHelper;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.serverdriven.model.ButtonData;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.ui.Activities.LoginActivity;
import com.fenvevo.merchant.util.FeatureUtils;
import com.fenvevo.merchant.util.OSUtils;
import com.fenvevo.merchant.util.ThemeUtils;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import icepick.Icepick;

import javax.inject.Inject;

@FragmentWithArgs
public class TxFailedFragment extends CheckoutFragment {

    /**
     * Bound to the looper of the thread that constructs the fragment;
     * GetTransactionStatusResponseHandler.retry schedules each next poll through it.
     */
    private Handler mUiHandler = new Handler();

    // Type of error screen shown depend on ScreenType
    @Arg
    ScreenType mType;

    // Dynamic UI
    @Arg(required = false)
    Screen mScreenData;

    // Static UI
    @Arg(required = false)
    int mScreenTitleRes;
    @Arg(required = false)
    String mErrorMessage;
    @Arg(required = false)
    int mFirstErrorMessageRes, mSecondErrorMessageRes;
    @Arg(required = false)
    int mErrorCode;

    private Button mDismissButton;
    private ImageView mImageView;
    private View mDivider;

    private View mReaderDetectionErrorLayout;
    private View mWaitForServerView;
    private TextView mTransactionStatus;
    private TextView mFirstMessage, mSecondMessage;

    // Crouton for i/o errors
    private Crouton mCrouton;

    /**
     * Time of the first PENDING status reply, null until then; later PENDING replies are measured
     * against it to decide when to stop polling and cancel. Nothing shown here resets it.
     */
    private Long mPendingSinceMs;

    @Inject
    ImageLoader mImageLoader;
    @Inject
    UserModel mUserModel;
    @Inject
    PosHelper mPosHelper;
    private View mRootView;

    /**
     * Drives setupTypeRelatedComponents: STATIC_POLL and STATIC_WAIT_FOR_SERVER_CANCEL start in
     * the loading state, STATIC_READER_NOT_DETECTED shows the reader help, and the rest go
     * straight to the end state when the feature flag is on.
     */
    enum ScreenType {
        STATIC_GENERIC_CANCEL,
        STATIC_POLL,
        STATIC_READER_NOT_DETECTED,
        STATIC_READER_ERROR,
        STATIC_OTHER,
        STATIC_WAIT_FOR_SERVER_CANCEL,
        DYNAMIC,
    }

    public TxFailedFragment() {
        // Injects mImageLoader, mUserModel and mPosHelper at construction, before any lifecycle
        // method that uses them runs.
        CoreState.Instance().inject(this);
    }

    public static TxFailedFragment newInstance(String errorMessage, TransactionStatus status) {
        return newInstance(errorMessage, status, 0);
    }

    /**
     * Branch order matters: the two cancel branches apply only when errorMessage is empty, so a
     * cancel status that carries a message falls through to STATIC_OTHER. For example
     * CANCELLED_IN_APP with message "Card removed" matches no earlier branch and yields a generic
     * failure screen showing that message.
     */
    public static TxFailedFragment newInstance(String errorMessage, TransactionStatus status, int errorCode) {
        if (TransactionStatus.CANCELLED_IN_APP_LOCAL == status && TextUtils.isEmpty(errorMessage)) {
            return newInstanceForGenericCancel();
        } else if ((TransactionStatus.CUSTOMER_ENTRY_CANCELLED == status || TransactionStatus.CANCELLED_IN_APP == status) && TextUtils.isEmpty(errorMessage)) {
            return newInstanceForWaitForServerCancel();
        } else if (TransactionStatus.SERVER_CONNECTION_LOST == status) {
            return newInstanceForConnectionLost();
        } else if (TransactionStatus.READER_ERROR == status) {
            return newInstanceForReaderError();
        } else if (TransactionStatus.READER_NOT_DETECTED == status) {
            return newInstanceForReaderNotDetected();
        } else if (TransactionStatus.UNEXPECTED_RESPONSE == status) {
            return newInstanceForUnexpectedResponse();
        } else {
            TxFailedFragmentBuilder builder = new TxFailedFragmentBuilder(ScreenType.STATIC_OTHER)
                    .errorMessage(errorMessage)
                    .errorCode(errorCode)
                    .screenTitleRes(R.string.sumup_l10n_payment_failure);
            return builder.build();
        }
    }

    /**
     * Only the Screen is stored, so onActivityCreated takes the populateUiFromScreenData path
     * instead of the resource path.
     */
    public static TxFailedFragment newInstance(Screen screenData) {
        return new TxFailedFragmentBuilder(ScreenType.DYNAMIC)
                .screenData(screenData)
                .build();
    }

    private static TxFailedFragment newInstanceForReaderError() {
        return new TxFailedFragmentBuilder(ScreenType.STATIC_READER_ERROR)
                .screenTitleRes(R.string.sumup_transaction_cancelled_generic)
                .firstErrorMessageRes(R.string.sumup_transaction_cancelled_reader_error)
                .secondErrorMessageRes(R.string.sumup_transaction_cancelled_reader_error_detail)
                .build();
    }

    private static TxFailedFragment newInstanceForWaitForServerCancel() {
        // With the flag on, the title becomes a please-wait text and a first message is added;
        // otherwise only a cancelled title is set and setTextViewValue hides both message lines.
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            return new TxFailedFragmentBuilder(ScreenType.STATIC_WAIT_FOR_SERVER_CANCEL)
                    .screenTitleRes(R.string.sumup_please_wait)
                    .firstErrorMessageRes(R.string.sumup_tx_cancel_please_wait)
                    .build();
        }
        return new TxFailedFragmentBuilder(ScreenType.STATIC_WAIT_FOR_SERVER_CANCEL)
                .screenTitleRes(R.string.sumup_transaction_cancelled_generic)
                .build();
    }

    private static TxFailedFragment newInstanceForGenericCancel() {
        // Flag on gives one message line under the cancelled title; flag off repeats the cancelled
        // text as the first line and moves the not-charged text to the second.
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            return new TxFailedFragmentBuilder(ScreenType.STATIC_GENERIC_CANCEL)
                    .screenTitleRes(R.string.sumup_transaction_cancelled_generic)
                    .firstErrorMessageRes(R.string.sumup_transaction_cancelled_card_not_charged)
                    .build();
        }
        return new TxFailedFragmentBuilder(ScreenType.STATIC_GENERIC_CANCEL)
                .screenTitleRes(R.string.sumup_transaction_cancelled_generic)
                .firstErrorMessageRes(R.string.sumup_transaction_cancelled_generic)
                .secondErrorMessageRes(R.string.sumup_transaction_cancelled_card_not_charged)
                .build();
    }

    /**
     * Connection lost and unexpected response both use STATIC_POLL, so creating the view starts
     * status polling; they differ only in title and first message.
     */
    public static TxFailedFragment newInstanceForConnectionLost() {
        return new TxFailedFragmentBuilder(ScreenType.STATIC_POLL)
                .screenTitleRes(R.string.sumup_connection_lost)
                .firstErrorMessageRes(R.string.sumup_transaction_connection_lost)
                .secondErrorMessageRes(R.string.sumup_transaction_message_checking_status)
                .build();

    }

    public static TxFailedFragment newInstanceForUnexpectedResponse() {
        return new TxFailedFragmentBuilder(ScreenType.STATIC_POLL)
                .screenTitleRes(R.string.sumup_error)
                .firstErrorMessageRes(R.string.sumup_transaction_unexpected_response)
                .secondErrorMessageRes(R.string.sumup_transaction_message_checking_status)
                .build();

    }

    private static TxFailedFragment newInstanceForReaderNotDetected() {
        // With no message resources both text lines end up hidden; the reader detail text is
        // filled in later by showChipsigReaderDetectionError.
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            return new TxFailedFragmentBuilder(ScreenType.STATIC_READER_NOT_DETECTED)
                    .screenTitleRes(R.string.sumup_transaction_cancelled_reader_detection_failed)
                    .build();
        }
        // Used screen title as error message, due to legacy UI
        return new TxFailedFragmentBuilder(ScreenType.STATIC_READER_NOT_DETECTED)
                .screenTitleRes(R.string.sumup_error)
                .build();
    }

    /**
     * onError reschedules the poll and showErrorMessage shows a persistent Crouton for I/O errors;
     * onSuccess decides between finishing through the bus, showing the not-processed message,
     * cancelling, or polling again.
     */
    private class GetTransactionStatusResponseHandler extends RpcEventProgressHelper.ResponseProgressHandler {

        /**
         * Worked example: the first PENDING reply at time T stores T; later PENDING replies arrive
         * about every 2000 ms plus request time, so roughly 15 more fit before a reply arriving
         * after T + 30000 ms sends a cancel instead of retrying.
         */
        private static final int MAX_WAIT_IN_PENDING = 30000;
        private static final int POLL_FREQUENCY_MS = 2000;

        public void retry() {
            // Recursively polls for the status again (e.g. can be PENDING server-side)
            if (getActivity() != null && !getActivity().isFinishing()) {
                mUiHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        sendGetTransactionStatusRequestEvent();
                    }
                }, POLL_FREQUENCY_MS);
            }

        }

        @Override
        public void onError(rpcEvent response) {
            retry();
        }

        @Override
        public void showErrorMessage(rpcEvent response) {
            if (response.isIOError()) {
                // mCrouton doubles as a flag so repeated I/O failures during polling show only one
                // infinite-duration Crouton; onSuccess clears it again.
                if (mCrouton == null && getActivity() != null && !getActivity().isFinishing()) {
                    TextView customMessage = (TextView) getActivity().getLayoutInflater()
                            .inflate(R.layout.crouton_error, null);
                    customMessage.setText(R.string.sumup_error_io);
                    mCrouton = Crouton.make(getActivity(), customMessage);
                    mCrouton.setConfiguration(new Configuration.Builder()
                            .setDuration(Configuration.DURATION_INFINITE).build());
                    mCrouton.show();
                }
            } else {
                super.showErrorMessage(response);
            }
        }

        @Override
        public void onSuccess(rpcEvent response) {
            rpcEventGetTransactionStatus responseEvent = (rpcEventGetTransactionStatus) response;

            // Any successful reply removes the I/O Crouton and resets the flag before the activity
            // check, so a later I/O failure can show a new one.
            Crouton.cancelAllCroutons();
            mCrouton = null;

            if (getActivity() == null) {
                return;
            }

            // A reply carrying screens ends polling by posting CompleteTransactionEvent; no retry
            // is scheduled on this path.
            if (responseEvent.hasScreens()) {
                CoreState.getBus().post(new CompleteTransactionEvent(
                        responseEvent.getTransactionId(),
                        responseEvent.getTransactionStatus(),
                        responseEvent.getResultString()));
            } else {
                // UNKNOWN also ends polling, with the not-processed message; PENDING is
                // time-limited, and every other status polls again without limit while the
                // activity lives.
                if (responseEvent.getTransactionStatus() == TransactionStatus.UNKNOWN) {
                    showTransactionNotProcessedMessage();
                } else if (responseEvent.getTransactionStatus() == TransactionStatus.PENDING) {
                    if (mPendingSinceMs != null) {
                        if (System.currentTimeMillis() - mPendingSinceMs > MAX_WAIT_IN_PENDING) {
                            // status response in pending for a long time (e.g. 30s) last chance is to try cancel
                            cancelTransaction();
                        } else { // Continue retrying
                            retry();
                        }
                    } else {
                        mPendingSinceMs = System.currentTimeMillis();
                        retry();
                    }
                } else { // Continue retrying
                    retry();
                }
            }
        }
    }

    /**
     * Handles the cancel sent after the PENDING limit. On an I/O failure polling restarts, and
     * since mPendingSinceMs is still set and past the limit, the next PENDING reply sends a cancel
     * again at once.
     */
    private class CancelResponseHandler extends RpcEventProgressHelper.ResponseProgressHandler {
        @Override
        public void onError(rpcEvent response) {
            if (response.isIOError()) {
                sendGetTransactionStatusRequestEvent();
            } else if (getActivity() != null && !getActivity().isFinishing()) {
                showTransactionNotProcessedMessage();
            }
        }

        @Override
        public void onSuccess(rpcEvent response) {
            // A successful cancel passes the server's result string on as
            // CheckoutScreensReceivedEvent; this fragment does nothing further itself.
            CoreState.getBus().post(new CheckoutScreensReceivedEvent(response.getResultString()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Icepick restore runs before injectArguments, and both must finish before onCreateView
        // reads mType and the message fields.
        Icepick.restoreInstanceState(this, savedInstanceState);
        TxFailedFragmentBuilder.injectArguments(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The layout choice decides which views exist; mTransactionStatus is looked up only for
        // the flagged layout, and setTransactionStatus touches it only under the same flag.
        int layoutId = FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")
                ? R.layout.fragment_tx_failed
                : R.layout.fragment_tx_failed_legacy;

        View view = inflater.inflate(layoutId, container, false);
        mRootView = view;
        mImageView = view.findViewById(R.id.fail_image);
        mDivider = view.findViewById(R.id.divider);
        mFirstMessage = view.findViewById(R.id.first_message);
        mSecondMessage = view.findViewById(R.id.second_message);
        mReaderDetectionErrorLayout = view.findViewById(R.id.reader_detection_error);
        mWaitForServerView = view.findViewById(R.id.progress_wait_for_server);
        mDismissButton = view.findViewById(R.id.btn_dismiss);
        mDismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Affiliate errors are reported only when API information is populated; for
                // example mErrorCode 1006 sends code 9, and 0, the default from the two-argument
                // newInstance, sends code 2.
                if (mUserModel.APIInformation().isApiInformationPopulated()) {
                    // Map the server error code to the affiliate response error
                    switch (mErrorCode) {
                        case 1002:
                            sendAffiliateResponseError(10, "Invalid affiliate key.");
                            break;
                        case 1006:
                            sendAffiliateResponseError(9, "Duplicate foreign transaction ID.");
                            break;
                        default:
                            sendAffiliateResponseError(2, "Transaction failed.");
                    }
                }

                // For 1000 the login start and cleanOrderTransactionDataAndFinish run first, and
                // resetTransactionAndFinish still runs after them since there is no return.
                if (1000 == mErrorCode) {
                    LoginActivity.startForExpiredAccessToken(true);
                    cleanOrderTransactionDataAndFinish();
                }

                resetTransactionAndFinish();
            }
        });
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            mTransactionStatus = view.findViewById(R.id.transaction_status);
        }
        setupTypeRelatedComponents(view);
        return view;
    }

    /**
     * Each call creates a new response handler, so every poll round has its own handler while
     * sharing the fragment's fields.
     */
    public void sendGetTransactionStatusRequestEvent() {
        CoreState.getBus().post(new SendGetTransactionStatusRequest(null, new GetTransactionStatusResponseHandler()));
    }

    /**
     * Sent only from the poll handler once PENDING lasts beyond the limit, with reason UNKNOWN.
     */
    private void cancelTransaction() {
        CoreState.getBus().post(new SendCancelPaymentEvent(EmvCancelReason.UNKNOWN, new CancelResponseHandler()));
    }

    /**
     * Called from onCreateView before onActivityCreated fills the texts, so visibility set here
     * can still be changed there.
     */
    private void setupTypeRelatedComponents(View view) {
        switch (mType) {
            // Hides the end-state controls and sends the first status request right away; later
            // requests come from the response handler.
            case STATIC_POLL:
                updateUiForLoading();
                sendGetTransactionStatusRequestEvent();
                break;
            case STATIC_READER_NOT_DETECTED:
                showChipsigReaderDetectionError(view);
                break;
            // Shows only the progress view with both message lines and the reader layout hidden;
            // no request is sent from here.
            case STATIC_WAIT_FOR_SERVER_CANCEL:
                updateUiForLoading();
                mFirstMessage.setVisibility(View.GONE);
                mSecondMessage.setVisibility(View.GONE);
                mReaderDetectionErrorLayout.setVisibility(View.GONE);
                break;
            // DYNAMIC, STATIC_OTHER, STATIC_GENERIC_CANCEL and STATIC_READER_ERROR land here; with
            // the flag off the legacy layout keeps its inflated visibilities.
            default:
                if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
                    updateUiForEndState();
                }
                break;
        }
    }

    /**
     * Flag on gives end-state colours with both message lines hidden and a vector question-mark
     * image; flag off sets only a drawable resource. The support text view is optional in the
     * layout, hence the null check.
     */
    private void showChipsigReaderDetectionError(View view) {
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            updateUiForEndState();
            mFirstMessage.setVisibility(View.GONE);
            mSecondMessage.setVisibility(View.GONE);
            mImageView.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.sumup_vector_question_mark, null));
        } else {
            mImageView.setImageResource(R.drawable.chipsig_not_detected);
        }

        mReaderDetectionErrorLayout.setVisibility(View.VISIBLE);

        TextView contactSupport = view.findViewById(R.id.call_support_message);

        if (contactSupport != null) {
            // The auto-link mask must be set before setText so the formatted text gets linkified;
            // swapSpans then casts the text to Spannable, and it runs only under the same
            // condition that set the mask.
            if (canHandlePhoneCalls()) {
                contactSupport.setAutoLinkMask(Linkify.ALL);
            }
            contactSupport.setText(getResources().getString(
                    R.string.sumup_transaction_cancelled_reader_detection_failed_detail,
                    mUserModel.getUserVisibleSupportPhoneNumber()));

            if (canHandlePhoneCalls()) {
                swapSpans(contactSupport);
                contactSupport.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onPhoneNumberClicked();
                    }
                });
            }
        }
    }

    /**
     * Shared end path for an UNKNOWN status reply and a non-I/O cancel failure: sets the cancelled
     * title, a failure image for the active layout and both not-processed texts, then switches to
     * the end state.
     */
    protected void showTransactionNotProcessedMessage() {
        setTransactionStatus(getString(R.string.sumup_transaction_cancelled_generic));
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            mImageView.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.sumup_vector_tx_failed, null));
        } else {
            mImageView.setImageResource(R.drawable.ic_failed);
        }
        mFirstMessage.setText(R.string.sumup_transaction_not_processed_desc);
        mSecondMessage.setText(R.string.sumup_transaction_not_processed_details);
        updateUiForEndState();
    }


    /**
     * Hides the image, dismiss button and divider and shows the progress view; with the flag on
     * the button and divider end INVISIBLE rather than GONE.
     */
    private void updateUiForLoading() {
        mImageView.setVisibility(View.GONE);
        mDismissButton.setVisibility(View.GONE);
        mDivider.setVisibility(View.GONE);
        mWaitForServerView.setVisibility(View.VISIBLE);

        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            // INVISIBLE in order to keep the layout intact
            mDismissButton.setVisibility(View.INVISIBLE);
            mDivider.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Undoes updateUiForLoading and forces both message lines visible, so a caller that wants a
     * line hidden must hide it afterwards, as showChipsigReaderDetectionError does. With the flag
     * on, root and status bar take the theme's warning colour; the status bar call exists only
     * from Lollipop.
     */
    private void updateUiForEndState() {
        mImageView.setVisibility(View.VISIBLE);
        mWaitForServerView.setVisibility(View.GONE);
        mDivider.setVisibility(View.VISIBLE);
        mDismissButton.setVisibility(View.VISIBLE);

        mFirstMessage.setVisibility(View.VISIBLE);
        mSecondMessage.setVisibility(View.VISIBLE);

        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            mRootView.setBackgroundColor(ThemeUtils.getColorFromThemeAttribute(R.attr.sumupColorWarning, getContext()));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getActivity().getWindow().setStatusBarColor(ThemeUtils.getColorFromThemeAttribute(R.attr.sumupColorWarning, getContext()));
            }
        }
    }


    protected void onPhoneNumberClicked() {
        OSUtils.startIntentDialSupportAction(getActivity());
    }

    /**
     * Replaces each tel: link made by auto-linking with a ClickableSpan over the same range that
     * calls onPhoneNumberClicked, so a tap dials through OSUtils rather than the link's own URL.
     * Other link types stay as they are.
     */
    private void swapSpans(TextView view) {
        Spannable span = (Spannable) view.getText();
        for (URLSpan url : view.getUrls()) {
            if (url.getURL().toString().startsWith("tel:")) {
                span.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        onPhoneNumberClicked();
                    }
                }, span.getSpanStart(url), span.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                span.removeSpan(url);
            }
        }
    }

    /**
     * Checks the telephony system feature; without it the support number stays plain text and no
     * click handler is attached.
     */
    private boolean canHandlePhoneCalls() {
        PackageManager manager = getActivity().getPackageManager();
        return manager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Clears the shared OrderModel transaction details before finishing the host activity; used by
     * both dismiss and back.
     */
    private void resetTransactionAndFinish() {
        OrderModel.Instance().resetTransactionDetails();
        getActivity().finish();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mScreenData == null) {
            populateUiFromLocalResources();
        } else {
            populateUiFromScreenData();
        }
        mPosHelper.createOrderMetadata();
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(false);
        }
    }

    /**
     * Reads mScreenTitleRes without a check; every static factory in this class sets it.
     */
    private void populateUiFromLocalResources() {
        setTransactionStatus(getString(mScreenTitleRes));
        setTextViewValue(mFirstMessage, mErrorMessage, mFirstErrorMessageRes);
        setTextViewValue(mSecondMessage, null, mSecondErrorMessageRes);
    }

    /**
     * The string wins over the resource, and the view is hidden when neither is given. Example:
     * STATIC_OTHER with message "Declined" shows it on the first line and hides the second, whose
     * resource is 0.
     */
    private void setTextViewValue(TextView textView, String message, int res) {
        if (TextUtils.isEmpty(message) && res == 0) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(message)) {
                textView.setText(res);
            } else {
                textView.setText(message);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Icepick.saveInstanceState(this, outState);
    }

    /**
     * Server texts replace the current ones only when the keys message_text_1, message_text_2 or
     * dismiss_button are present; only the second line is made visible here, the first keeps the
     * visibility it already has.
     */
    private void populateUiFromScreenData() {
        setTransactionStatus(mScreenData.getTitle());
        setUpImageView(mScreenData, mImageLoader, mImageView, "failed");

        String firstMessage = mScreenData.getSuppInfo("message_text_1", String.class);
        if (firstMessage != null) {
            mFirstMessage.setText(firstMessage);
        }
        String secondMessage = mScreenData.getSuppInfo("message_text_2", String.class);
        if (secondMessage != null) {
            mSecondMessage.setText(secondMessage);
            mSecondMessage.setVisibility(View.VISIBLE);
        }
        ButtonData btnOk = mScreenData.getButton("dismiss_button");
        if (btnOk != null) {
            mDismissButton.setText(btnOk.getName());
        }
    }

    /**
     * With the flag on, the title goes into mTransactionStatus and the activity title is blanked;
     * otherwise the activity title carries it.
     */
    private void setTransactionStatus(String screenTitle) {
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            mTransactionStatus.setText(screenTitle);
            getActivity().setTitle("");
        } else {
            getActivity().setTitle(screenTitle);
        }
    }

    /**
     * Unlike the dismiss button, back reports affiliate code 2 whenever isAffiliateTransaction is
     * true, without looking at mErrorCode or API information, then resets and finishes in every
     * case.
     */
    @Override
    public boolean handleOnBackPressed() {
        // Report the failure back to the affiliate caller
        if (mUserModel.isAffiliateTransaction()) {
            sendAffiliateResponseError(2, "Transaction failed.");
        }

        resetTransactionAndFinish();
        return true;
    }

    /**
     * With the flag off, static screens have no Screen and return null, while dynamic ones return
     * the server title.
     */
    @Override
    public String getTitle() {
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            // Hide title
            return "";
        }
        return mScreenData != null ? mScreenData.getTitle() : null;
    }

    @Override
    protected boolean shouldShowTotalBar() {
        // Don't show TotalBar over the Failed Fragment
        return false;
    }


}
