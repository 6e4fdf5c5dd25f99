/*
 * Shows the screen after a successful transaction, where the user can send a receipt by email or
 * phone, skip it, or print or share it. The fragment owns the views and forwards text edits,
 * button taps, contact picks, menu actions and lifecycle events to a ReceiptPresenter built in
 * onCreate. The presenter calls back through an anonymous ReceiptUI to update the views. A feature
 * flag, checked throughout, chooses between two layouts: the newer one has a print button,
 * snackbars and a fading success overlay, and the legacy one has a printer menu item and Crouton
 * messages. Optional server-driven Screen data supplies the title, image, hints, button labels and
 * receipt URLs.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.hannesdorfmann.fragmentargs.annotation.Arg;
import com.hannesdorfmann.fragmentargs.annotation.FragmentWithArgs;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.helpers.KeyboardHelper;
import com.fenvevo.merchant.helpers.PosHelper;
import com.fenvevo.merchant.helpers.ProgressDialogHelper;
import com.fenvevo.merchant.helpers.SnackbarHelper;
import com.fenvevo.merchant.presenter.ReceiptPresenter;
import com.fenvevo.merchant.print.ReceiptPrinterHelper;
import com.fenvevo.merchant.print.event.ReceiptPrintingFailedEvent;
import com.fenvevo.merchant.serverdriven.model.ButtonData;
import com.fenvevo.merchant.serverdriven.model.Field;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.serverdriven.model.Section;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.ui.Interfaces.CheckoutScreenTitleChangeListener;
import com.fenvevo.merchant.util.FeatureUtils;
import com.fenvevo.merchant.util.KeyboardUtils;
import com.fenvevo.merchant.util.OSUtils;
import com.fenvevo.merchant.util.ThemeUtils;
import com.fenvevo.merchant.util.Utils;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import icepick.Icepick;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

@FragmentWithArgs
public class TxSuccessFragment extends CheckoutFragment {
    private EditText mEmail;
    private EditText mPhone;
    private TextView mSectionTitle;
    private View mEmailSection;
    private View mPhoneSection;
    private View mReceiptInputSection;
    private View mRootView;
    private Button mSendButton;

    /**
     * Phone text colour captured in initViews before any error colouring, so
     * setPhoneNumberColor(false) can restore it.
     */
    private int mDefaultEditTextColour;

    private Button mSkipButton;
    private View mPickPhoneContactView;
    private View mPickEmailContactView;
    private KeyboardHelper mKeyBoardHelper;

    /**
     * Set by setProgressDialog(true) and cleared after dismissal, so a later hide request with no
     * dialog showing does nothing.
     */
    private Dialog mDialog;
    private ImageView mImageView;

    /**
     * Title written into the activity's title view when the success animation starts; it is the
     * default string without screen data, otherwise the receipt section title.
     */
    private String mScreenTitle;

    @Inject
    UserModel mUserModel;

    @Inject
    PosHelper mPosHelper;

    @Inject
    EventTracker mTracker;
    private View mShareView;
    private Button mPrintButton;
    /**
     * Assigned only in the legacy branch of onCreateOptionsMenu; the legacy printing callbacks in
     * ReceiptUI use it, so they depend on the menu having been built.
     */
    private MenuItem mPrinterItem;
    private BottomSheetBehavior mBottomSheetBehavior;
    private ViewPager mViewPager;
    private ReceiptPresenter mReceiptPresenter;
    private ReceiptPresenter.ReceiptUI mReceiptUI;
    /**
     * Last print-button visibility requested by the presenter in 2.0 mode; kept so it can be
     * reapplied after the keyboard hides the button.
     */
    private boolean mIsPrintingEnabled;
    private View mSuccessOverlayLayout;
    private View mLayoutReceipt;
    @Inject ImageLoader mImageLoader;

    /**
     * Required argument stored by the generated TxSuccessFragmentBuilder and copied into this
     * field in onCreate.
     */
    @Arg
    String mTransactionCode;

    /**
     * Optional; when null the screen uses the default title and no server-driven labels, hints or
     * sections.
     */
    @Arg(required = false)
    Screen mScreenData;

    /**
     * Read from the screen's supplementary info in onCreate; stays null when no screen data was
     * given.
     */
    private Map<String, String> mTransactionReceiptUrls;

    /**
     * Same as the two-argument form with no screen data.
     */
    public static TxSuccessFragment newInstance(String transactionCode) {
        return newInstance(transactionCode, null);
    }

    public static TxSuccessFragment newInstance(String transactionCode, Screen screenData) {
        return new TxSuccessFragmentBuilder(transactionCode).screenData(screenData).build();
    }

    public TxSuccessFragment() {
        CoreState.Instance().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Icepick.restoreInstanceState(this, savedInstanceState);
        // Arguments must be injected before the presenter is built at the end of onCreate, because
        // it receives mScreenData and mTransactionCode.
        TxSuccessFragmentBuilder.injectArguments(this);
        setHasOptionsMenu(true);

        // Resize keeps the inputs above the soft keyboard, and the hidden state stops the keyboard
        // from opening on entry.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Window.setStatusBarColor exists only from Lollipop on, hence the API level check
        // alongside the flag.
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getActivity().getWindow().setStatusBarColor(ThemeUtils.getColorFromThemeAttribute(R.attr.sumupColorSuccess, getContext()));
        }

        if (mScreenData != null) {
            mTransactionReceiptUrls = mScreenData.getSuppInfo("receipt_urls", Map.class);
        }

        // View callbacks for the presenter; most branch on the same feature flag as the layouts,
        // because each mode has different print controls and message styles.
        mReceiptUI = new ReceiptPresenter.ReceiptUI() {

            @Override
            public void setProgressDialog(final boolean show) {
                // Each show request creates a new dialog; hiding dismisses only a dialog that is
                // still showing and then drops the reference.
                if (show) {
                    mDialog = ProgressDialogHelper.getProcessingDialog(getActivity());
                    mDialog.show();
                } else if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                    mDialog = null;
                }
            }

            @Override
            public void setPrintingInProgress(final boolean inProgress) {
                // Blocks a second print while one runs by disabling the 2.0 button or the legacy
                // menu item, then reuses the progress dialog.
                if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
                    mPrintButton.setEnabled(!inProgress);
                } else {
                    mPrinterItem.setEnabled(!inProgress);
                }
                setProgressDialog(inProgress);
            }

            @Override
            public void setPrintingUI(final boolean isVisible) {
                // In 2.0 mode the value is stored and applied through updatePrintingUi so the
                // keyboard listener can restore it; legacy mode toggles the menu item directly.
                if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
                    mIsPrintingEnabled = isVisible;
                    updatePrintingUi();
                } else {
                    mPrinterItem.setVisible(isVisible);
                }
            }

            @Override
            public void showReceiptImageDownloadError() {
                if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
                    SnackbarHelper.createSnackBarLong(mLayoutReceipt, R.string.sumup_l10n_print_failed_image_unavailable).show();
                } else {
                    Crouton.showText(getActivity(), R.string.sumup_l10n_print_failed_image_unavailable, Style.ALERT);
                }
            }

            @Override
            public void showReceiptPrintingError(ReceiptPrintingFailedEvent event) {
                if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
                    SnackbarHelper.createSnackBarLong(mLayoutReceipt, event.getReason().getMessageId()).show();
                } else {
                    Crouton.showText(getActivity(), event.getReason().getMessageId(), Style.ALERT);
                }
            }

            @Override
            public void showPhoneNumberConfirmationDialog(String normalizedNumber, String email, String phoneNumber) {
                // On confirmation the request is resubmitted with the normalized number instead of
                // the typed one; the email is read from the field at click time.
                Utils.showPhoneNumberConfimationDialog(getActivity(), normalizedNumber, email, phoneNumber, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mReceiptPresenter.processReceiptRequest(normalizedNumber, mEmail.getText().toString(), mPhoneSection.getVisibility() == View.VISIBLE);
                    }
                });
            }

            @Override
            public void displayShareSheet(File file) {
                // Expands the share sheet, then fills the pager with an adapter built from the
                // activities the helper lists and the receipt file.
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

                List<ActivityInfo> activityList = ReceiptPrinterHelper.listSupportingActivities(getContext());

                mViewPager.setAdapter(ReceiptPrinterHelper.createAdapter(getChildFragmentManager(), activityList, file));
            }

            @Override
            public void setPhoneNumber(String normalizedNumber) {
                mPhone.setText(normalizedNumber);
            }

            @Override
            public void setPhoneNumberColor(boolean isError) {
                // The 2.0 layout gets no colour change here.
                if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
                    return;
                }

                // For example isError true paints the phone red with the error colour, and false
                // restores mDefaultEditTextColour, so this relies on initViews having run.
                final int color = isError ? getResources().getColor(R.color.sumup_error) : mDefaultEditTextColour;
                mPhone.setTextColor(color);
            }

            @Override
            public void setEmail(String email) {
                mEmail.setText(email);
            }

            @Override
            public void setSendButtonState(boolean enabled) {
                mSendButton.setEnabled(enabled);
            }

            @Override
            public void showRequestError() {
                Utils.showMessage(getActivity(), getString(R.string.sumup_receipt_request_failed));
                // After a failed request an API caller is still told the payment succeeded without
                // a receipt; the fragment stays open so the user can retry or skip.
                if (mUserModel.APIInformation().isApiInformationPopulated()) {
                    sendAffiliateResponseSuccessWithoutReceipt();
                }
            }

            @Override
            public void finishAfterSuccess() {
                // The affiliate response is sent before cleanup so it goes out while the
                // transaction data still exists.
                if (mUserModel.APIInformation().isApiInformationPopulated()) {
                    sendAffiliateResponseSuccessWithReceipt();
                }
                cleanOrderTransactionDataAndFinish();
            }
        };

        // Built last, once the UI callbacks, screen data and transaction code all exist.
        mReceiptPresenter = new ReceiptPresenter(mReceiptUI, mScreenData, mTransactionCode);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Icepick writes the fragment's saved-state fields into the bundle that onCreate later
        // restores.
        Icepick.saveInstanceState(this, outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;

        // Both layouts must provide the shared view ids that findViews looks up.
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            rootView = inflater.inflate(R.layout.fragment_tx_success, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_tx_success_legacy, container, false);
        }
        findViews(rootView);

        return rootView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // These casts require the host to implement CheckoutScreenTitleChangeListener and be an
        // AppCompatActivity; the title is cleared here and set again by the success animation.
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            ((CheckoutScreenTitleChangeListener)getActivity()).onScreenTitleChange("");
            ((CheckoutScreenTitleChangeListener)getActivity()).setSummaryViewColor(getResources().getColor(R.color.sumup_white));
            ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        // Runs before populateUiFromScreenData, which may hide sections and replace the send
        // button listener set here.
        initViews();

        if (mScreenData == null) {
            getActivity().setTitle(R.string.sumup_fragment_send_receipt);
            mScreenTitle = getString(R.string.sumup_fragment_send_receipt);
        } else {
            populateUiFromScreenData();
        }

        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            animateSuccessScreenTransition();
        }

        // The presenter gets the saved-state bundle, which is null on first creation.
        mReceiptPresenter.populateFieldsFromApi(savedInstanceState);

        mPosHelper.createOrderMetadata();
    }

    /**
     * Views that exist in only one layout stay null in the other mode, which is why code touching
     * them checks the feature flag first.
     */
    private void findViews(final View view) {
        mReceiptInputSection = view.findViewById(R.id.receipt_input_layout);
        mImageView = view.findViewById(R.id.top_image);

        mEmailSection = view.findViewById(R.id.receipt_email_layout);
        mEmail = view.findViewById(R.id.receipt_email);

        mPhoneSection = view.findViewById(R.id.receipt_phone_layout);
        mPhone = view.findViewById(R.id.receipt_phone);

        mRootView = view.findViewById(R.id.root_view);

        mSendButton = view.findViewById(R.id.receipt_btn_send);
        mSkipButton = view.findViewById(R.id.receipt_btn_skip);

        mPickPhoneContactView = view.findViewById(R.id.pick_phone_contact);
        mPickEmailContactView = view.findViewById(R.id.pick_email_contact);

        mShareView = view.findViewById(R.id.share);
        mViewPager = view.findViewById(R.id.view_pager);

        // BottomSheetBehavior.from throws unless the share view's layout params carry a
        // BottomSheetBehavior, so both layouts must set one on it.
        mBottomSheetBehavior = BottomSheetBehavior.from(mShareView);

        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            mPrintButton = view.findViewById(R.id.button_print_receipt);
            mSuccessOverlayLayout = view.findViewById(R.id.layout_success_overlay);
            mLayoutReceipt = view.findViewById(R.id.layout_receipt);
        } else {
            mSectionTitle = view.findViewById(R.id.receipt_title);
        }
    }

    private void initViews() {
        // Every edit goes to the presenter, which validates it and enables the send button through
        // setSendButtonState.
        mEmail.addTextChangedListener(new Utils.AfterTextChangedOnlyTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                mReceiptPresenter.onEmailChanged(s);
            }
        });

        mPhone.addTextChangedListener(new Utils.AfterTextChangedOnlyTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                mReceiptPresenter.onPhoneNumberChanged(s);
            }
        });

        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSendReceipt();
            }
        });

        // Send starts disabled until the presenter reports valid input.
        mSendButton.setEnabled(false);

        mSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping tells an API caller the payment succeeded without a receipt, then
                // cleans up, and records the skip event.
                if (mUserModel.APIInformation().isApiInformationPopulated()) {
                    sendAffiliateResponseSuccessWithoutReceipt();
                }

                cleanOrderTransactionDataAndFinish();
                mTracker.receiptScreenEvent("skip_receipt");
            }
        });

        mDefaultEditTextColour = mPhone.getCurrentTextColor();

        // Contact pickers are hidden where no picker activity is available.
        if (!OSUtils.isContactPickerAvailable(getActivity())) {
            mPickPhoneContactView.setVisibility(View.GONE);
            mPickEmailContactView.setVisibility(View.GONE);
        }

        // View.findViewById matches the view's own id, so this returns mPickPhoneContactView
        // itself; the same holds for the email picker below.
        mPickPhoneContactView.findViewById(R.id.pick_phone_contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mReceiptPresenter.pickPhone(TxSuccessFragment.this);
            }
        });

        mPickEmailContactView.findViewById(R.id.pick_email_contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mReceiptPresenter.pickEmail(TxSuccessFragment.this);
            }
        });

        // Watches the root view for the keyboard while either input field is in use.
        mKeyBoardHelper = new KeyboardHelper(mRootView, new KeyboardHelper.KeyboardListener() {
            @Override
            public void onKeyboardShown() {
                // While typing, 2.0 collapses the share sheet and hides the print button but keeps
                // its space; legacy keeps the top image only on tall devices.
                if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
                    hideShareBottomSheet();
                    mPrintButton.setVisibility(View.INVISIBLE);
                } else if (getResources().getBoolean(R.bool.isTallDevice)) {
                    mImageView.setVisibility(View.VISIBLE);
                } else {
                    mImageView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onKeyboardHidden() {
                if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
                    // Restores the print button only if the presenter enabled printing, instead of
                    // always showing it.
                    updatePrintingUi();
                } else {
                    mImageView.setVisibility(View.VISIBLE);
                }
            }
        }, mEmail, mPhone);

        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            mPrintButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    mReceiptPresenter.printReceipt(getActivity());
                }
            });

            // Tapping the receipt area dismisses the keyboard and share sheet; returning false
            // leaves the touch unconsumed for normal handling.
            mLayoutReceipt.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View view, final MotionEvent motionEvent) {
                    KeyboardUtils.hideKeyboard(getActivity());
                    hideShareBottomSheet();
                    return false;
                }
            });
        }
    }

    private void updatePrintingUi() {
        // Guard because mPrintButton is only found in the 2.0 layout.
        if (!FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            throw new IllegalStateException("This method can be used only on 2.0");
        }

        mPrintButton.setVisibility(mIsPrintingEnabled ? View.VISIBLE : View.INVISIBLE);
    }

    private void populateUiFromScreenData() {
        getActivity().setTitle(mScreenData.getTitle());
        setUpImageView(mScreenData, mImageLoader, mImageView, "successful");

        Section section = mScreenData.getSection("receipt_input_section");
        // Without a receipt input section, the inputs and send button are hidden and the method
        // returns early, so custom hints and button labels are not applied and mScreenTitle keeps
        // its previous value.
        if (section == null) {
            mReceiptInputSection.setVisibility(View.GONE);
            mSendButton.setVisibility(View.GONE);
            return;
        } else {
            mScreenTitle = getSectionTitle(section);

            if (!FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
                // Legacy mode also shows the title in its own text view; an empty title leaves the
                // layout's text.
                String title = getSectionTitle(section);
                if (!TextUtils.isEmpty(title)) {
                    mSectionTitle.setText(title);
                }
            }
        }

        // A missing field hides its section; the phone section's visibility later tells the
        // presenter whether to use the phone number.
        setUpInputField(section.getField("email"), mEmailSection, mEmail);
        setUpInputField(section.getField("phone"), mPhoneSection, mPhone);

        ButtonData sendReceiptButton = mScreenData.getButton("send_success_receipt_button");
        if (sendReceiptButton != null) {
            mSendButton.setText(sendReceiptButton.getName());
            // Installs the same send behaviour as initViews alongside the server-provided label.
            mSendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleSendReceipt();
                }
            });
        }

        ButtonData skipReceiptButton = mScreenData.getButton("skip_receipt_button");
        if (skipReceiptButton != null) {
            mSkipButton.setText(skipReceiptButton.getName());
        }
    }

    private void animateSuccessScreenTransition() {
        // Only the animated fraction is read, so the 1 to 100 range just drives timing; after
        // interpolation, a fraction of 0.25 gives overlay alpha 0.75 and receipt and title alpha
        // 0.25.
        final ValueAnimator valueAnimator = ValueAnimator.ofInt(1, 100);
        valueAnimator.setInterpolator(new FastOutSlowInInterpolator());
        valueAnimator.setDuration(500);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator valueAnimator) {
                float overlayLayoutAnimationValue = 1.0f - valueAnimator.getAnimatedFraction();
                float receiptLayoutAnimationValue = valueAnimator.getAnimatedFraction();

                mSuccessOverlayLayout.setAlpha(overlayLayoutAnimationValue);
                mLayoutReceipt.setAlpha(receiptLayoutAnimationValue);

                // The animation starts after a delay, so the fragment may be detached by then; the
                // guard avoids casting a null activity.
                if (isAdded()) {
                    ((CheckoutScreenTitleChangeListener)getActivity()).getTitleTextView().setAlpha(receiptLayoutAnimationValue);
                }
            }
        });

        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(final Animator animator) {
                // The title is made transparent before its text is set so it can fade in together
                // with the receipt.
                if (isAdded()) {
                    ((CheckoutScreenTitleChangeListener)getActivity()).getTitleTextView().setAlpha(0);
                    ((CheckoutScreenTitleChangeListener)getActivity()).getTitleTextView().setText(mScreenTitle);
                }
            }

            @Override
            public void onAnimationEnd(final Animator animator) {
                // End and cancel both hide the overlay and make the title fully opaque, so a
                // cancelled run leaves nothing half-faded.
                mSuccessOverlayLayout.setVisibility(View.GONE);
                if (isAdded()) {
                    ((CheckoutScreenTitleChangeListener)getActivity()).getTitleTextView().setAlpha(1);
                }
            }

            @Override
            public void onAnimationCancel(final Animator animator) {
                mSuccessOverlayLayout.setVisibility(View.GONE);
                if (isAdded()) {
                    ((CheckoutScreenTitleChangeListener)getActivity()).getTitleTextView().setAlpha(1);
                }
            }

            @Override
            public void onAnimationRepeat(final Animator animator) {}
        });

        // The overlay stays fully visible for 1000 ms on the main thread, then cross-fades for 500
        // ms, about 1.5 s in total.
        Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                valueAnimator.start();
            }
        }, 1000);
    }

    /**
     * Falls back to the "message_text_2" supplementary text when the section title is null or
     * empty; the result can still be null.
     */
    private String getSectionTitle(Section section) {
        if (!TextUtils.isEmpty(section.getTitle())) {
            return section.getTitle();
        }

        return mScreenData.getSuppInfo("message_text_2", String.class);
    }

    @Override
    public void onResume() {
        super.onResume();
        mReceiptPresenter.onViewResumed();
        // The keyboard is hidden on every resume, not just on the first display.
        KeyboardUtils.hideKeyboard(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        mReceiptPresenter.onViewPaused();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The keyboard helper is torn down only if it was created and the activity is not
        // finishing; printing is aborted on every destroy.
        if (mKeyBoardHelper != null && !getActivity().isFinishing()) {
            mKeyBoardHelper.onDestroy();
        }

        mReceiptPresenter.abortPrinting();
    }

    private void handleSendReceipt() {
        String phone = mPhone.getText().toString();
        String email = mEmail.getText().toString();

        // The visibility flag tells the presenter whether the phone section is shown.
        mReceiptPresenter.sendReceipt(phone, email, mPhoneSection.getVisibility() == View.VISIBLE);
    }

    /**
     * Static helper: a null field hides its section, otherwise the field's placeholder becomes the
     * input hint.
     */
    private static void setUpInputField(final Field inputField, final View inputSection, final TextView inputView) {
        if (inputField == null) {
            inputSection.setVisibility(View.GONE);
            return;
        }

        inputView.setHint(inputField.getPlaceholderText());
    }

    private boolean hideShareBottomSheet() {
        // Collapses only when not running as SDK and the sheet is expanded; true means the sheet
        // was collapsed, which lets back presses stop there.
        if (!CoreState.isSDK() && mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            return true;
        }
        return false;
    }

    @Override
    public boolean handleOnBackPressed() {
        // A back press first collapses an open share sheet; the next one leaves the screen.
        if (hideShareBottomSheet()) {
            return true;
        }

        // Unlike the skip and request-error paths, back checks isAffiliateTransaction rather than
        // whether API information is populated.
        if (mUserModel.isAffiliateTransaction()) {
            sendAffiliateResponseSuccessWithoutReceipt();
        }

        cleanOrderTransactionDataAndFinish();

        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // In SDK mode no menu is added and printing is never set up.
        if (CoreState.isSDK()) {
            return;
        }

        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            inflater.inflate(R.menu.menu_tx_success, menu);
        } else {
            inflater.inflate(R.menu.menu_printer, menu);
            mPrinterItem = menu.findItem(R.id.printer);
        }

        // Runs after the legacy menu item is looked up, so printing callbacks that touch
        // mPrinterItem find it assigned.
        mReceiptPresenter.setupPrinting(getActivity());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Print consumes the event; share falls through to the superclass result.
        if (item.getItemId() == R.id.printer) {
            mReceiptPresenter.printReceipt(getActivity());
            return true;
        } else if (item.getItemId() == R.id.share) {
            mReceiptPresenter.shareReceipt();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean shouldShowTotalBar() {
        return false;
    }

    @Override
    public String getTitle() {
        // In 2.0 mode the title comes from the animated title view, so none is returned; legacy
        // mode uses the screen title when screen data exists, otherwise null.
        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            return null;
        }

        if (mScreenData != null) {
            return mScreenData.getTitle();
        }

        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result goes to the presenter, which checks the request code itself; the
        // superclass is not called.
        mReceiptPresenter.onPickContactResponse(getActivity(), requestCode, resultCode, data);
    }
}
