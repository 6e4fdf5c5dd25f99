/*
 * Runs the card-reading step of checkout. It shows which reader is expected or detected, gives an
 * instruction and offers the checkout buttons, and it passes user actions to a CardReaderPresenter
 * that owns detection and transaction state. The presenter calls back through the ReadCardUI
 * methods, such as updateCardUi, initReadCardButton, the dialogs and the setup launchers.
 * Event-bus subscribers apply screens sent by the server, which replace the instruction text and
 * the overlay image or animation. Call order matters: onCreate builds the presenter from the
 * Screen and FlowState arguments, onCreateView finds the views, onStart registers on the bus and
 * arms detection, and onResume runs detection once and registers a Bluetooth receiver that onPause
 * removes.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MenuItemCompat;

import com.hannesdorfmann.fragmentargs.annotation.Arg;
import com.hannesdorfmann.fragmentargs.annotation.FragmentWithArgs;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.events.ShowCheckoutScreenEvent;
import com.fenvevo.merchant.events.UnsolicitedMessageScreenEvent;
import com.fenvevo.merchant.events.UpdateReadCardUiEvent;
import com.fenvevo.merchant.helpers.DebugHelper;
import com.fenvevo.merchant.presenter.CardReaderPresenter;
import com.fenvevo.merchant.serverdriven.FlowState;
import com.fenvevo.merchant.serverdriven.model.ButtonData;
import com.fenvevo.merchant.serverdriven.model.CardScheme;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Notification;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.ui.Activities.BtTroubleshootingActivity;
import com.fenvevo.merchant.ui.Activities.CheckoutAPIDrivenPageActivity;
import com.fenvevo.merchant.ui.Activities.PinPlusSetupActivity;
import com.fenvevo.merchant.ui.Views.MaterialProgressDialogBuilder;
import com.fenvevo.merchant.ui.animations.CheckoutAnimationManager;
import com.fenvevo.merchant.util.BitmapUtils;
import com.fenvevo.merchant.util.FeatureUtils;
import com.fenvevo.merchant.util.RobolectricUtil;
import com.fenvevo.merchant.util.ThemeUtils;
import com.fenvevo.merchant.util.Utils;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;

import javax.inject.Inject;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@FragmentWithArgs
public class ReadCardFragment extends CheckoutFragment
        implements ReadCardUI {
    /**
     * showBatteryLevel compares the stored low-battery counter against this with a strict
     * greater-than, so with 0 a counter of 1 or more shows the warning for a GMX reader.
     */
    static final int PINPLUS_MAX_LOW_BATTERY_WARNINGS_ALLOWED = 0;

    /**
     * Keys looked up in the screen's button data; a key the screen lacks yields null and
     * fillButtonWithData hides that button.
     */
    protected static final String REF_BUTTON_MANUAL_ENTRY = "manual_entry_button";
    protected static final String REF_BUTTON_VISA_PAYMENT = "visa_payment_button";

    @Inject
    EventTracker mTracker;

    @Inject
    ImageLoader mImageLoader;

    @Inject
    UserModel mUserModel;

    /**
     * Set from fragment arguments by ReadCardFragmentBuilder.injectArguments in onCreate, so it is
     * unset before then; getTitle checks it for null.
     */
    @Arg
    Screen mScreenData;
    protected CardReaderPresenter mCardReaderPresenter;
    protected CheckoutAnimationManager mCheckoutAnimationManager;
    @Arg
    FlowState mFlowState;
    Menu mMenu;

    /**
     * Set in onStart and after a successful reader setup, and cleared by onResume, so detection
     * starts once per start rather than on every resume.
     */
    private boolean mDetectOnResume = false;
    private BroadcastReceiver mBluetoothPairingReceiver;

    private ViewGroup mPinPlusStatusViewGroup;
    private ImageView mPinPlusStatusImageView;
    private ImageView mPinPlusOverlayView;
    private View mPinPlusBatteryWarningView;
    private ImageView mMissingReaderView;
    private View mChipReaderStatusImageView;
    private View mIncreaseVolumeView;
    private TextView mReaderInstruction;
    private Button mCheckoutActionButton;
    private ButtonData mManualEntryData;
    private ButtonData mVisaData;
    private Notification mUnsupportedReaderNotification;
    /**
     * Read only by onCreateOptionsMenu; showPinPlusSetupButton changes it and forces the menu to
     * be rebuilt so the new value takes effect.
     */
    protected boolean mShowPinPlusSetupButton;

    public ReadCardFragment() {
        CoreState.Instance().inject(this);
    }

    public static ReadCardFragment newInstance(Screen screen, FlowState flowState) {
        // The generated builder takes the flow state first and the screen second, the reverse of
        // this method's parameters.
        return ReadCardFragmentBuilder.newReadCardFragment(flowState, screen);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // Must run before the presenter and button lookups below, because they read mScreenData
        // and mFlowState, which are unset until the arguments are injected.
        ReadCardFragmentBuilder.injectArguments(this);

        mCardReaderPresenter = new CardReaderPresenter(
                getActivity(), this, mScreenData, mFlowState);
        mUnsupportedReaderNotification = mFlowState.getUnmatchedReaderNotification();
        mManualEntryData = mScreenData.getButton(ReadCardFragment.REF_BUTTON_MANUAL_ENTRY);
        mVisaData = mScreenData.getButton(ReadCardFragment.REF_BUTTON_VISA_PAYMENT);

        // Only creates the receiver; it is registered in onResume and unregistered in onPause.
        initBondingReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The feature flag picks between two layouts, so both must contain every id that
        // setUpButtons and findViews look up.
        int layoutId = FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0") ? R.layout.fragment_read_card : R.layout.fragment_read_card_legacy;
        final View rootView = inflater.inflate(layoutId, container, false);
        setUpButtons(rootView);

        findViews(rootView);

        ConnectionMode connectionMode = CoreState.getConnectionMode();
        // Reader images are set only once a connection mode has been chosen, because
        // initReaderImages throws for combinations it does not handle.
        if (!ConnectionMode.NOT_SET.equals(connectionMode)) {
            initReaderImages();
        }

        // Built after findViews because it needs the PinPlus group and status image views, which
        // are null before then.
        mCheckoutAnimationManager = new CheckoutAnimationManager(getActivity(),
                mPinPlusStatusViewGroup, mPinPlusStatusImageView);

        return rootView;
    }



    private void setUpButtons(View rootview) {
        fillButtonWithData(rootview, R.id.manual_entry_btn, mManualEntryData);
        fillButtonWithData(rootview, R.id.visa_payment_btn, mVisaData);

        mCheckoutActionButton = rootview.findViewById(R.id.checkout_action_button);
        // The action button starts hidden; updateCardUi or initReadCardButton show it when a
        // reader needs it.
        mCheckoutActionButton.setVisibility(View.GONE);
    }

    /**
     * Null button data hides the button; otherwise a tap posts the button's directive on the
     * shared bus through sendChangeScreenEvent.
     */
    private void fillButtonWithData(View rootview, int btnId, final ButtonData buttonData) {
        Button btn = rootview.findViewById(btnId);
        if (buttonData == null) {
            btn.setVisibility(View.GONE);
            return;
        }
        btn.setVisibility(View.VISIBLE);
        btn.setText(buttonData.getName());
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendChangeScreenEvent(buttonData.getDirective());
            }
        });
    }

    private void findViews(View rootView) {
        mReaderInstruction = rootView.findViewById(R.id.reader_instruction);
        mChipReaderStatusImageView = rootView.findViewById(R.id.card_reader_chip);
        mMissingReaderView = rootView.findViewById(R.id.card_reader_missing);
        mIncreaseVolumeView = rootView.findViewById(R.id.increase_volume);

        mPinPlusStatusImageView = (ImageView) rootView
                .findViewById(R.id.card_reader_pinplus_base);
        mPinPlusOverlayView = (ImageView) rootView
                .findViewById(R.id.card_reader_pinplus_overlay);
        mPinPlusStatusViewGroup = rootView.findViewById(R.id.group_card_reader_pinplus);
        mPinPlusBatteryWarningView = rootView.findViewById(R.id.card_reader_pinplus_battery_warning);
    }

    /**
     * Picks one drawable for the connected status image and one for the missing-reader image,
     * chosen by reader type, connection mode and the feature flag. Example: PINPLUS_AIR over
     * BLUETOOTH_SMART, with the 3G preference off and the pin-pad preference on, gets the air
     * connected and air searching images. CHIPSIG sets only the missing-reader image. A null type
     * or mode, or any combination not listed, throws IllegalStateException.
     */
    private void initReaderImages() {
        ReaderType type = CoreState.getReaderType();
        ConnectionMode connectionMode = CoreState.getConnectionMode();
        if (type == null) throw new IllegalStateException("readerType can not be null");
        if (connectionMode == null)
            throw new IllegalStateException("connectionMode can not be null");

        switch (type) {
            case PINPLUS_AIR:
                switch (connectionMode) {
                    case CABLE:
                        mPinPlusStatusImageView.setImageResource(FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0") ? R.drawable.payment_air_connected : R.drawable.payment_pinplus_air_pin_connected_legacy);
                        mMissingReaderView.setImageResource(FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0") ? R.drawable.payment_air_connected : R.drawable.payment_pinplus_air_pin_connected_legacy);
                        break;
                    case BLUETOOTH_SMART:
                        // The 3G preference is checked before the pin-pad flag, so it decides the
                        // images when both are set.
                        if (CoreState.Instance().getUserPreferences().isThreeG()) {
                            mPinPlusStatusImageView.setImageResource(FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0") ? R.drawable.payment_three_g_connected : R.drawable.payment_three_g_connected_legacy);
                            mMissingReaderView.setImageResource(FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0") ? R.drawable.payment_three_g_searching : R.drawable.payment_three_g_searching_legacy);
                        } else if (CoreState.Instance().getUserPreferences().getPinPlusAirHasPinPad()) {
                            mPinPlusStatusImageView.setImageResource(FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0") ? R.drawable.payment_air_connected : R.drawable.payment_pinplus_air_pin_connected_legacy);
                            mMissingReaderView.setImageResource(FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0") ? R.drawable.payment_air_searching : R.drawable.payment_pinplus_air_pin_searching_legacy);
                        } else {
                            mPinPlusStatusImageView.setImageResource(FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0") ? R.drawable.payment_air_lite_connected : R.drawable.payment_pinplus_air_lite_connected_legacy);
                            mMissingReaderView.setImageResource(FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0") ? R.drawable.payment_air_lite_searching : R.drawable.payment_pinplus_air_lite_searching_legacy);
                        }
                        break;
                    default:
                        throw new IllegalStateException(
                                "Unknown connection mode for reader type " + type + ": " +
                                        connectionMode);
                }
                break;
            case PINPLUS_GMX:
                switch (connectionMode) {
                    case CABLE:
                        mPinPlusStatusImageView.setImageResource(FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0") ? R.drawable.payment_pinplus_cable_plugged : R.drawable.payment_pinplus_cable_plugged_legacy);
                        mMissingReaderView.setImageResource(FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0") ? R.drawable.payment_pinplus_cable_plugged : R.drawable.payment_pinplus_cable_unplugged_legacy);
                        break;
                    case BLUETOOTH_SMART:
                        mPinPlusStatusImageView.setImageResource(FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0") ? R.drawable.payment_pinplus_bt_connected : R.drawable.payment_pinplus_gmx_bt_connected_legacy);
                        mMissingReaderView.setImageResource(FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0") ? R.drawable.payment_pinplus_bt_connected : R.drawable.payment_pinplus_gmx_bt_connected_legacy);
                        break;
                    default:
                        throw new IllegalStateException(
                                "Unknown connection mode for reader type " + type + ": " +
                                        connectionMode);
                }
                break;
            case CHIPSIG:
                mMissingReaderView.setImageResource(R.drawable.reader_missing);
                break;
            default:
                throw new IllegalStateException("Unknown reader: " + CoreState.getReaderType());
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        mCardReaderPresenter.onStart();
        // Registered until onStop, so the @Subscribe methods receive events only while the
        // fragment is started.
        CoreState.getBus().register(this);
        updateCardUi();
        mDetectOnResume = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mDetectOnResume) {
            mDetectOnResume = false;
            mCardReaderPresenter.initDetection();
        }
        registerBondingReceiver();
        // Passing true here and false in onPause keeps the host's tip display visible only while
        // this fragment is resumed.
        showTipBarIfTipAdded(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver is created in onCreate and registered in onResume, so this undoes that
        // registration.
        if (mBluetoothPairingReceiver != null) {
            getActivity().unregisterReceiver(mBluetoothPairingReceiver);
        }
        showTipBarIfTipAdded(false);
    }

    /**
     * Called by the host activity when it pauses; the presenter cancels any EMV transaction that
     * is running.
     */
    @Override
    public void handleActivityOnPause() {
        mCardReaderPresenter.cancelEmvTransactionOnPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
        mCardReaderPresenter.onStop();
        CoreState.getBus().unregister(this);

        // A null listener means nothing runs after the stop.
        mCheckoutAnimationManager.stopAnimation(null);
    }

    /**
     * Shows the flow's unmatched-reader message, adding the device name and version on a new line
     * when a device is given. Example: name X with version 1.2 adds "[X, v1.2]"; a null version
     * leaves "[X, v]". A null device shows the message alone.
     */
    @Override
    public void handleUnsupportedDevice(CardReaderDevice device) {
        String message = mUnsupportedReaderNotification.getMessage();
        if (device != null) {
            message = message + "\n" +
                    String.format("[%s, v%s]",
                            device.getDeviceName(),
                            device.getDeviceVersion() == null ? "" : device.getDeviceVersion());
        }
        Utils.showMessage(getActivity(),
                message,
                mUnsupportedReaderNotification.getTitle());
    }

    @Override
    public void handleUnsupportedCard(Notification notification) {
        handleUnsuitable(notification.getTitle(), notification.getMessage());
    }

    @Override
    public void handleExpiredCard() {
        handleUnsuitable(null,  getString(R.string.sumup_l10n_err_card_payment_expired));
    }

    @Override
    public void handleUnreadableCard() {
        handleUnsuitable(null,  getString(R.string.sumup_l10n_err_card_payment_failed_to_read_the_card));
    }

    /**
     * Shows a message whose dismissal runs the presenter's back handling. For an ECOM device the
     * read button is set up again so another card can be tried. The title may be null, as the
     * expired and unreadable cases pass.
     */
    private void handleUnsuitable(String title, String message) {
        Utils.showMessage(getActivity(), message,
                title, new Runnable() {
                    @Override
                    public void run() {
                        handleOnBackPressed();
                    }
                });
        if (mCardReaderPresenter.getDetectedDeviceType() == CardReaderDevice.DeviceType.TYPE_ECOM) {
            initReadCardButton();
        }
    }

    /**
     * Shows and enables the action button. A tap disables it at once so repeated taps do not start
     * a second read. An EMV device starts EMV checkout with the detected device; any other device
     * reads card data, and only when readCardInformation returns true does it start reader timing
     * and switch the instruction to "reading".
     */
    @Override
    public void initReadCardButton() {
        mCheckoutActionButton.setVisibility(View.VISIBLE);
        mCheckoutActionButton.setEnabled(true);
        mCheckoutActionButton.setText(getReadCardButtonText());
        mCheckoutActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCheckoutActionButton.setEnabled(false);
                if (mCardReaderPresenter.getDetectedDeviceType() == CardReaderDevice.DeviceType.TYPE_EMV) {
                    mCardReaderPresenter.startEmvCheckout(mCardReaderPresenter.getDetectedDevice());
                } else {
                    if (mCardReaderPresenter.readCardInformation()) {
                        mTracker.startReaderTiming("ecom", "read_card");
                        mReaderInstruction.setText(R.string.sumup_checkout_reading_card);
                    }
                }
            }
        });
    }

    /**
     * Label priority: any PinPlus selection gives retry, then the current reader's own button text
     * if it is not empty, else the default read-card text.
     */
    private String getReadCardButtonText() {
        if (CoreState.isPinPlusSelected()) {
            return getString(R.string.sumup_checkout_retry);
        } else if (!TextUtils.isEmpty(mCardReaderPresenter.getCurrentReader().getButtonText())){
            return mCardReaderPresenter.getCurrentReader().getButtonText();
        } else {
            return getString(R.string.sumup_checkout_read_card);
        }
    }

    @Override
    public void updateCardUi() {
        // Does nothing without an attached activity and view, since the presenter and bus events
        // can call this while the fragment is not on screen.
        if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
            return;
        }

        // The action button shows only for a chip-and-signature reader with no EMV transaction
        // running.
        if (mCardReaderPresenter.detectedDeviceIsChipSigReader()
                && !mCardReaderPresenter.isEmvTransactionRunning()) {
            mCheckoutActionButton.setVisibility(View.VISIBLE);
        } else {
            mCheckoutActionButton.setVisibility(View.GONE);
        }

        // The volume screen appears only when no device is detected yet, the selected reader is
        // not a Bluetooth PinPlus, something is plugged in and the volume is below maximum;
        // otherwise the normal reader UI is drawn.
        if (mCardReaderPresenter.getDetectedDevice() == null
                && !CoreState.isPinPlusBluetoothReaderSelected()
                && mCardReaderPresenter.isDevicePluggedIn()
                && !mCardReaderPresenter.isMaxVolume()) {
            showLowAudioVolumeUi();
        } else {

            mReaderInstruction.setText(getInstructionText());
            updateReaderStatusImages();
            showBatteryLevel();
            // The manual-entry and visa buttons are disabled while an EMV transaction runs, so the
            // user cannot switch payment mode mid-transaction.
            toggleButtons(!mCardReaderPresenter.isEmvTransactionRunning());
            mIncreaseVolumeView.setVisibility(View.GONE);
        }
    }

    /**
     * With a detected device and no PinPlus retry running, the missing-reader image is hidden, the
     * chip image shows only for a chip-and-signature reader and the PinPlus group only when a
     * PinPlus is selected. Otherwise only the missing-reader image shows and any status animation
     * is stopped.
     */
    private void updateReaderStatusImages() {
        CardReaderDevice.DeviceType deviceType = mCardReaderPresenter.getDetectedDeviceType();
        if (deviceType != null && !mCardReaderPresenter.isPinPlusDetectionRetryInProgress()) {
            mMissingReaderView.setVisibility(View.GONE);
            mChipReaderStatusImageView.setVisibility(
                    mCardReaderPresenter.detectedDeviceIsChipSigReader() ? View.VISIBLE : View.GONE);
            mPinPlusStatusViewGroup.setVisibility(!CoreState.isPinPlusSelected()
                    ? View.GONE
                    : View.VISIBLE);
        } else {
            mMissingReaderView.setVisibility(View.VISIBLE);
            mChipReaderStatusImageView.setVisibility(View.GONE);
            mPinPlusStatusViewGroup.setVisibility(View.GONE);
            mCheckoutAnimationManager.stopAnimation(null);
        }
    }

    private void showLowAudioVolumeUi() {
        // isAdded is checked because getString below needs an attached fragment.
        if (!isAdded()) {
            // if the fragment is not attached yet, we should not continue, getString() might throw crashes
            return;
        }
        toggleButtons(false);

        mChipReaderStatusImageView.setVisibility(View.GONE);
        mMissingReaderView.setVisibility(View.GONE);
        mIncreaseVolumeView.setVisibility(View.VISIBLE);
        mReaderInstruction.setText(R.string.sumup_increase_volume);

        TextView volumeText = (TextView) mIncreaseVolumeView
                .findViewById(R.id.text_volume);
        ProgressBar progressBar = (ProgressBar) mIncreaseVolumeView
                .findViewById(R.id.progress_volume);
        // One value drives both the label and the bar; for example 40 shows "40%" and sets the
        // progress to 40.
        int volumePercent = mCardReaderPresenter.getVolumePercent();
        volumeText.setText(String.format("%d%%", volumePercent));
        progressBar.setProgress(volumePercent);
    }


    /**
     * A negative level means no reading and leaves the warning as it is. The warning shows only
     * for a GMX reader whose low-battery counter is above the limit and only while no overlay
     * image or animation is on screen, so it does not sit over a screen sent by the server.
     */
    private void showBatteryLevel() {
        int batteryLevel = mCardReaderPresenter.getBatteryLevel();
        if (batteryLevel < 0) {
            return;
        }
        DebugHelper.showDebugMessage(getActivity(),
                getString(R.string.sumup_card_reader_battery_level, batteryLevel));

        if (CoreState.isPinPlusGMXSelected()
                && CoreState.Instance().getUserPreferences().getPinPlusBatteryLevelLowCounter() > PINPLUS_MAX_LOW_BATTERY_WARNINGS_ALLOWED
                && !isOverlayBeingShown()) {
            mPinPlusBatteryWarningView.setVisibility(View.VISIBLE);
            ImageView batteryLevelIndicator = (ImageView) mPinPlusBatteryWarningView
                    .findViewById(R.id.card_reader_pinplus_battery_warning_indicator);

            // The blink starts only when the indicator has no animation yet, so repeated UI
            // updates do not restart it, and it is skipped under unit tests.
            if (batteryLevelIndicator.getAnimation() == null && !RobolectricUtil.isRoboUnitTest()) {
                batteryLevelIndicator.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        R.anim.tween));
            }

        } else {
            mPinPlusBatteryWarningView.setVisibility(View.GONE);
        }
    }

    private boolean isOverlayBeingShown() {
        return mPinPlusOverlayView.getVisibility() == View.VISIBLE || mCheckoutAnimationManager.isShowingAnimation();
    }

    /**
     * Order of checks: an unsupported device asks for the reader to be removed. With no device
     * type, the message is in turn Bluetooth connecting, checking a plugged-in device, insert and
     * turn on for PinPlus, or insert the reader. With a detected type it is chosen per type, and
     * an unknown type throws.
     */
    private String getInstructionText() {
        if (mCardReaderPresenter.isUnsupportedDeviceDetected()) {
            return getString(R.string.sumup_checkout_remove_card_reader);
        } else if (mCardReaderPresenter.getDetectedDeviceType() == null) {
            if (CoreState.isPinPlusBluetoothReaderSelected()) {
                return getString(R.string.sumup_checkout_connecting_bt);
            } else if (mCardReaderPresenter.isDevicePluggedIn()) {
                return getString(R.string.sumup_l10n_card_checkout_checking_device);
            }
            if (CoreState.isPinPlusSelected()) {
                return getString(R.string.sumup_card_checkout_insert_and_turn_on_card_reader);
            } else {
                return getString(R.string.sumup_l10n_card_checkout_insert_card_reader);
            }
        } else {
            CardReaderDevice.DeviceType deviceType = mCardReaderPresenter.getDetectedDeviceType();
            switch (deviceType) {
                case TYPE_ECOM:
                    // The button label is formatted into the instruction so the text names the
                    // button the user has to press.
                    return getString(R.string.sumup_l10n_card_checkout_insert_card, getReadCardButtonText());
                case TYPE_EMV:
                    if (mCardReaderPresenter.isEmvTransactionRunning()) {
                        return getEmvProcessingMessage();
                    }
                    return getString(R.string.sumup_l10n_card_checkout_insert_card, getReadCardButtonText());
                case TYPE_PINPLUS:
                    return getInstructionTextForPinPlusTransaction();
                default:
                    throw new IllegalStateException("Unknown device connected" +
                            mCardReaderPresenter.getDetectedDeviceType());
            }

        }
    }

    /**
     * A running EMV transaction shows its processing message. During a detection retry, a
     * Bluetooth reader shows "checking" if the wake-up flag is set and "power on" otherwise, and a
     * cabled reader shows insert and turn on. In every other case it shows "checking".
     */
    private String getInstructionTextForPinPlusTransaction() {

        if (mCardReaderPresenter.isEmvTransactionRunning()) {
            return getEmvProcessingMessage();
        } else if (mCardReaderPresenter.isPinPlusDetectionRetryInProgress()) {
            if (CoreState.isBluetoothReaderSelected()) {
                if (CoreState.isWakeUpPinPlusBtSmartReader()) {
                    return getString(R.string.sumup_l10n_card_checkout_checking_device);
                } else {
                    return getString(R.string.sumup_checkout_power_on_reader);
                }
            } else {
                return getString(R.string.sumup_card_checkout_insert_and_turn_on_card_reader);
            }
        } else {
            return getString(R.string.sumup_l10n_card_checkout_checking_device);
        }
    }

    /**
     * Uses the presenter's current EMV message when it has one, else a generic processing text.
     */
    private String getEmvProcessingMessage() {
        return mCardReaderPresenter.hasEmvMessage() ? mCardReaderPresenter.getEmvMessage() :
                getString(R.string.sumup_l10n_app_processing);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateReadCardUiEvent(UpdateReadCardUiEvent event) {
        // Handle updates to the UI from the backend
        if (!event.hasScreens()) {
            updateCardUi();
        } else {
            String screenName = mFlowState.addScreens(event.getScreensJson());
            final Screen screen = mFlowState.getScreenData(screenName);
            if (screen == null || screen.getType() != Screen.Type.TRANSACTION_PROGRESS) {
                return;
            }
            updateCardUiWithScreen(screen);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateForUnsolicitedMessage(UnsolicitedMessageScreenEvent event) {
        updateCardUiWithScreen(event.getScreen());
    }

    /**
     * Sets the instruction text at once, then waits for the current animation to stop. After a
     * stop that was not interrupted it plays the screen's animation and hides the static overlay,
     * or else shows its image overlay, or else hides the overlay and returns. The battery warning
     * is hidden only when an animation or image is shown, which matches isOverlayBeingShown.
     */
    private void updateCardUiWithScreen(final Screen screen) {

        if (screen.getMessage() != null) {
            mReaderInstruction.setText(screen.getMessage());
        } else {
            mReaderInstruction.setText(getEmvProcessingMessage());
        }

        mCheckoutAnimationManager
                .stopAnimation(new CheckoutAnimationManager.AnimationStopListener() {
                    @Override
                    public void onStopComplete(boolean interrupted) {
                        // An interrupted stop leaves the overlay and the battery warning as they
                        // are.
                        if (interrupted) {
                            return;
                        }
                        if (screen.getAnimation() != null) {
                            mPinPlusOverlayView.setVisibility(View.GONE);
                            mCheckoutAnimationManager.animate(screen.getAnimation());
                        } else if (screen.getImage() != null) {
                            mPinPlusOverlayView.setVisibility(View.VISIBLE);
                            loadOverlayImage(screen, mPinPlusOverlayView);
                        } else {
                            mPinPlusOverlayView.setVisibility(View.GONE);
                            return;
                        }
                        mPinPlusBatteryWarningView.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * The image URL is resolved for the current activity's configuration, and a null URL skips
     * loading. Once loaded, the overlay is sized to the PinPlus status image's current width and
     * height so it sits over that image.
     */
    private void loadOverlayImage(Screen screen, final ImageView imageView) {
        String imageUrl = BitmapUtils.getImageUrlForScreenConfiguration(getActivity(),
                screen.getImage());
        if (imageUrl == null) {
            return;
        }
        mImageLoader.loadImage(imageUrl, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view,
                                          Bitmap loadedImage) {
                imageView.setLayoutParams(new FrameLayout
                        .LayoutParams(
                        mPinPlusStatusImageView.getWidth(),
                        mPinPlusStatusImageView.getHeight()));
                imageView.setImageBitmap(loadedImage);
            }
        });
    }

    private void sendChangeScreenEvent(Directive directive) {
        CoreState.getBus().post(new ShowCheckoutScreenEvent(directive));
    }

    /**
     * Without a view, before onCreateView or after it is destroyed, this does nothing.
     */
    private void toggleButtons(boolean enabled) {
        if (getView() != null) {
            getView().findViewById(R.id.manual_entry_btn).setEnabled(enabled);
            getView().findViewById(R.id.visa_payment_btn).setEnabled(enabled);
        }
    }

    /**
     * Returns whatever the presenter decides, so the presenter controls whether back is consumed
     * during a transaction.
     */
    @Override
    public boolean handleOnBackPressed() {
        return mCardReaderPresenter.onBackPressed();
    }

    @Override
    public String getTitle() {
        if (mScreenData != null) {
            return mScreenData.getTitle();
        }
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 is the Bluetooth enable request from promptForBluetooth; the scan starts even
        // when the user declined, which is only logged.
        if (requestCode == 1) {
            if (resultCode != Activity.RESULT_OK) {
                Log.e("User did not enable bluetooth");
            }
            mCardReaderPresenter.startDeviceScan();
        } else if (requestCode == PinPlusSetupActivity.REQUEST_PINPLUS_SETUP) {
            final Activity activity = getActivity();
            if (resultCode == Activity.RESULT_OK) {
                onSetupSuccessful();
            } else if (activity != null) {
                if (mUserModel.isAffiliateTransaction()) {
                    sendAffiliateResponseError(2, "Transaction failed.");
                }
                activity.finish();
            }
        } else if (requestCode == BtTroubleshootingActivity.REQUEST_BLUETOOTH_TROUBLESHOOTING) {
            if (resultCode == Activity.RESULT_OK) {
                // The new-air-setup extra starts reader setup with the stored air connection mode.
                if (data.hasExtra("new_air_setup")) {
                    startPinPlusSetup(CoreState.Instance().getUserPreferences().getPinPlusAirConnectionMode());
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.troubleshooting, menu);
        // Kept so animateTroubleshooting can find the troubleshooting item again.
        mMenu = menu;
        MenuItem item = menu.findItem(R.id.menu_troubleshooting);
        // Both branches set visibility explicitly, because the menu is rebuilt on each
        // invalidation.
        if (mShowPinPlusSetupButton) {
            item.setVisible(true);
            animateTroubleshooting();
        } else {
            item.setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Replaces the troubleshooting item's action view with an icon that zooms in and, under the
     * feature flag, takes the theme's primary color. A tap records the caller as "checkout_sos"
     * and asks the presenter to prepare reader setup. It needs mMenu, so it runs only from
     * onCreateOptionsMenu.
     */
    private void animateTroubleshooting() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ImageView view = (ImageView) inflater
                .inflate(R.layout.action_bar_item_troubleshooting, null);

        if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
            view.setColorFilter(ThemeUtils.getColorFromThemeAttribute(R.attr.colorPrimary, getContext()));
        }

        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in);
        view.startAnimation(animation);
        // Find the MenuItem that contains your custom view
        MenuItemCompat.setActionView(mMenu.findItem(R.id.menu_troubleshooting), view);
        final View actionView = MenuItemCompat.getActionView(mMenu.findItem(R.id.menu_troubleshooting));
        actionView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Making the view unclickable stops repeated taps from starting setup
                        // twice; a menu rebuild creates a fresh clickable view.
                        actionView.setClickable(false);
                        mCardReaderPresenter.setReaderSetUpCaller("checkout_sos");
                        mCardReaderPresenter.prepareForPinPlusSetup();
                    }
                }
        );
    }


    @Override
    public void startPinPlusSetup(ConnectionMode mode) {
        // The recorded caller is passed to the setup activity, and its result comes back to
        // onActivityResult under REQUEST_PINPLUS_SETUP.
        Intent i = PinPlusSetupActivity.getIntent(getActivity(), CoreState.getReaderType(), mode, mCardReaderPresenter.getReaderSetUpCaller());
        Log.i("readercaller is " + mCardReaderPresenter.getReaderSetUpCaller());
        startActivityForResult(i, PinPlusSetupActivity.REQUEST_PINPLUS_SETUP);
    }

    @Override
    public void startTroubleshooting(BtTroubleshootingActivity.Mode mode) {
        startActivityForResult(BtTroubleshootingActivity.getIntent(getActivity(), mode), BtTroubleshootingActivity.REQUEST_BLUETOOTH_TROUBLESHOOTING);
    }


    @Override
    public void showPinPlusSetupButton(boolean show) {
        // The menu rebuild re-runs onCreateOptionsMenu, which reads this flag.
        mShowPinPlusSetupButton = show;
        // Invalidate the menu to trigger onCreateOptionsMenu()
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * After setup the troubleshooting button is hidden, the reader images are redrawn for the
     * possibly new connection mode, and detection is armed for the onResume that follows the
     * return from the setup activity.
     */
    private void onSetupSuccessful() {
        showPinPlusSetupButton(false);
        initReaderImages();
        mDetectOnResume = true;
    }

    @Override
    public void onEmvCheckoutStarted() {
        toggleButtons(false);
    }

    /**
     * Yes continues the ECOM checkout with the same card scheme and details; No goes back through
     * the activity. Both choices are tracked with the reader's name, and the minutes value is
     * formatted into the message.
     */
    @Override
    public void showDoubleTransactionDialog( final CardScheme cardScheme, final CardReaderDevice.CardInfo cardDetails,  long minutesSinceLastTransaction) {
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mTracker.event("double_transaction", CoreState.getReaderType().getName(), "warning_ignored");
                mCardReaderPresenter.doEcomCheckout(cardScheme, cardDetails);

            }
        };
        DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mTracker.event("double_transaction", CoreState.getReaderType().getName(), "transaction_canceled");
                getActivity().onBackPressed();
            }
        };

        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.sumup_checkout_double_charge, minutesSinceLastTransaction))
                .setPositiveButton(R.string.sumup_btn_yes, positiveListener)
                .setNegativeButton(R.string.sumup_btn_no, negativeListener)
                .show();
    }

    @Override
    public void promptForBluetooth() {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // Request code 1 is the value that onActivityResult checks to start the device scan.
        startActivityForResult(intent, 1);
    }

    @Override
    public void showTxCancelPowerOffInstructions() {
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.sumup_tx_cancel_power_off)
                .setCancelable(true)
                .setPositiveButton(R.string.sumup_btn_ok, null)
                .create();
        showDialog(dialog);
    }

    @Override
    public void showTxCancelInProgressInstructions() {
        // Cannot be cancelled by back or by touching outside, so it stays up until it is closed by
        // code.
        Dialog dialog = new MaterialProgressDialogBuilder(getActivity())
                .setMessage(R.string.sumup_tx_cancel_please_wait)
                .setCancelable(false).create();

        dialog.setCanceledOnTouchOutside(false);
        showDialog(dialog);
    }

    /**
     * Only pairing requests are acted on, by logging and a tracking event; state and bond changes
     * are also in the filter but fall through the switch with no effect.
     */
    private void initBondingReceiver() {
        mBluetoothPairingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                switch (action) {
                    case BluetoothDevice.ACTION_PAIRING_REQUEST:
                        Log.e("Bonding request in checkout");
                        mTracker.compatibilityEvent("bonding_in_checkout");
                        break;
                }
            }
        };
    }

    private void registerBondingReceiver() {
        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // The pairing-request action is added only from KitKat up; below that the filter covers
        // state and bond changes only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        }
        getActivity().registerReceiver(mBluetoothPairingReceiver, intentFilter);
    }

    private void showTipBarIfTipAdded(boolean show) {
        // Only a CheckoutAPIDrivenPageActivity host is updated; the feature flag picks the tip
        // label over the older tip bar, and any other host is left unchanged.
        if (getActivity() instanceof CheckoutAPIDrivenPageActivity) {
            if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
                ((CheckoutAPIDrivenPageActivity) getActivity()).updateTipLabel(show);
            } else {
                ((CheckoutAPIDrivenPageActivity) getActivity()).updateTipBar(show);
            }
        }
    }
}
