/*
 * Shows the signature-capture step of a checkout and turns the captured signature into a payment
 * request. The layout is one of two, chosen by the same feature flag that every view method
 * checks. Screen data comes from the fragment arguments; when the screen is not backend-driven, it
 * is completed from the user and order models. Confirm stays disabled until the signature view
 * yields JSON. Confirming posts one of three bus events, and each response ends in a
 * CompleteTransactionEvent, which is held in mReveivedEvent while the fragment is paused and
 * posted again in onResume.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewAnimator;
import android.widget.ViewFlipper;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.BrandingLogo;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.merchant.Models.UserDetails;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcEvents.emv.rpcEventEmvServerResponse;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventCheckout;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.events.CompleteTransactionEvent;
import com.fenvevo.merchant.events.ConfirmCheckoutRequestEvent;
import com.fenvevo.merchant.events.EmvUserActionEvent;
import com.fenvevo.merchant.events.SendCancelPaymentEvent;
import com.fenvevo.merchant.events.SendCheckoutRequestEvent;
import com.fenvevo.merchant.events.SendSignatureEvent;
import com.fenvevo.merchant.helpers.EmvCancelReason;
import com.fenvevo.merchant.helpers.ProgressDialogHelper;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.helpers.TransactionHelper;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Params;
import com.fenvevo.merchant.serverdriven.model.SignatureData;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.ui.Activities.CheckoutAPIDrivenPageActivity;
import com.fenvevo.merchant.ui.Views.SignatureView;
import com.fenvevo.merchant.ui.Views.SignatureViewLegacy;
import com.fenvevo.merchant.ui.animations.AnimationFactory;
import com.fenvevo.merchant.util.DrawableUtils;
import com.fenvevo.merchant.util.FeatureUtils;
import com.fenvevo.merchant.util.ThemeUtils;
import com.fenvevo.merchant.util.Utils;
import com.fenvevo.readerlib.model.ReaderType;

import java.util.List;

import javax.inject.Inject;

import org.json.JSONObject;

public class SignatureFragment extends CheckoutFragment implements SignatureView.ChangeListener, SignatureViewLegacy.ChangeListener {

  public static final String EXTRA_SIGNATURE_SCREEN = "signature_screen";
  public static final String EXTRA_IS_BACKEND_DRIVEN_SCREEN = "is_backend_driven_screen";
  /**
   * Number of trailing digits that Utils.maskNumber leaves readable in the legacy layout.
   */
  private static final int UNMASKED_DIGITS = 4;
  /**
   * Length of the card-number part taken for the ELV signature types before masking.
   */
  private static final int ELV_DIGITS_TO_SHOW = 6;

  @Inject
  ReaderLibManager mReaderLibManager;

  @Inject
  EventTracker mTracker;

  @Inject
  ImageLoader mImageLoader;

  @Inject
  UserModel mUserModel;

  private MenuItem mConfirmItem;
  private MenuItem mCancelLegalItem;
  private MenuItem mCancelMenuItem;

  /**
   * True when the reader type is PAX_STONE_READER; such payments send the signature and
   * cancellation as TxGw events, the same as ecom and manual entry.
   */
  private boolean mIsStoneSignature;

  /**
   * Only the presence of the argument key sets this, not the boolean stored under it.
   */
  private boolean mIsBackendDrivenScreen;
  private Dialog mProcessingIndicator;
  /**
   * Set only by confirmPayment; after that, back presses no longer open the cancel dialog.
   */
  private boolean mIsSignatureConfirmed;
  /**
   * Created once per view creation, so checkout retries resend the same object, signature
   * included.
   */
  private Params mParams;
  private SignatureData mScreenData;
  private SignatureView mSignatureView;
  private SignatureViewLegacy mSignatureViewLegacy;
  /**
   * Last JSON taken from the signature view; null keeps confirm disabled.
   */
  private JSONObject mSignatureData;
  private TextView mBusinessName;
  private ImageView mCardSchemeLogo;
  private TextView mCardNumber;
  private TextView mParceladosAmount;

  private View mLegalTextLayout;
  private WebView mLegalText;
  private TextView mShortLegalText;

  private ScrollView mLongLegalTextLayout;
  private WebView mLongLegalText;

  private Button mLegalTextButtonCloseTerms;
  private Button mConfirmButton;

  private TextView mLegalTextFlipView;

  private TextView mConfirmText;
  private ViewAnimator mViewAnimator;
  private ViewFlipper mViewFlipper;

  /**
   * Response that arrived while the fragment was not resumed, posted and cleared in onResume.
   */
  private rpcEvent mReveivedEvent;

  public SignatureFragment() {
    CoreState.Instance().inject(this);
  }

  /**
   * Builds a backend-driven instance; without the second key the screen counts as static and
   * addStaticScreenData overwrites parts of the data.
   */
  public static SignatureFragment newInstance(SignatureData screenData) {
    Bundle args = new Bundle();
    args.putSerializable(EXTRA_SIGNATURE_SCREEN, screenData);
    args.putSerializable(EXTRA_IS_BACKEND_DRIVEN_SCREEN, true);
    SignatureFragment f = new SignatureFragment();
    f.setArguments(args);
    return f;
  }

  /**
   * Arguments must be read before addStaticScreenData and before the views are filled, and views
   * must be found before initViews, fillSignatureView and the branding callback use them.
   */
  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    setFragmentArguments(getArguments());
    if (!mIsBackendDrivenScreen) {
      addStaticScreenData();
    }

    int layoutResource = FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")
        ? R.layout.fragment_signature_view : R.layout.fragment_signature_view_legacy;
    View layout = inflater.inflate(layoutResource, container, false);

    findViews(layout);
    initViews();
    fillSignatureView(mScreenData);

    setHasOptionsMenu(true);
    setCoBrandingImage();

    return layout;
  }

  /**
   * Loads only the first branding logo that has a URL for the "signature_android" usage, then
   * stops the loop. If loading fails or is cancelled, no background is set. When loading
   * completes, the image goes behind the signature view in the new layout, or behind the flipper
   * in the legacy one.
   */
  private void setCoBrandingImage() {
    List<BrandingLogo> brandingLogos = mUserModel.getBrandingLogos();
    String brandingUrlFolder = getString(R.string.sumup_setting_image_folder);
    if (!brandingLogos.isEmpty()) {
      for (BrandingLogo brandingLogo : brandingLogos) {
        String brandingImageUrl =
            brandingLogo.getImageUrlForUsageAndResolution("signature_android", brandingUrlFolder);
        if (brandingImageUrl != null) {
          mImageLoader.loadImage(brandingImageUrl, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
              BitmapDrawable brandingImageDrawable =
                  new BitmapDrawable(getResources(), loadedImage);
              if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
                mSignatureView.setBackground(brandingImageDrawable);
              } else {
                mViewFlipper.setBackground(brandingImageDrawable);
              }
            }
          });
          break;
        }
      }
    }
  }

  /**
   * Needs non-null arguments that hold the screen data under EXTRA_SIGNATURE_SCREEN.
   */
  private void setFragmentArguments(Bundle args) {
    mScreenData = (SignatureData)args.getSerializable(EXTRA_SIGNATURE_SCREEN);
    mIsBackendDrivenScreen = args.containsKey(EXTRA_IS_BACKEND_DRIVEN_SCREEN);
    mIsStoneSignature = CoreState.getReaderType() == ReaderType.PAX_STONE_READER;
    mParams = new Params();
  }

  /**
   * Legacy layout only: flips the animator back to the signature page, shows the confirm item and
   * hides the item that closes the legal page. The menu items exist only after
   * onCreateOptionsMenu.
   */
  public void openSignatureLayout() {
    AnimationFactory.flipTransition(mViewAnimator, AnimationFactory.FlipDirection.LEFT_RIGHT);
    mConfirmItem.setVisible(true);
    mCancelLegalItem.setVisible(false);
  }

  /**
   * The new layout removes the up and home affordances from the action bar, so the cancel menu
   * item and the back handling below are the only ways out. The legacy layout shows the business
   * name as the title.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
      ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
      actionBar.setDisplayHomeAsUpEnabled(false);
      actionBar.setDisplayShowHomeEnabled(false);
    } else {
      getActivity().setTitle(mScreenData.getToBusiness());
    }
  }

  /**
   * In the legacy layout the confirm control is the action view of a menu item, so the signature
   * view can only get its animator and menu items here, after findViews has run in onCreateView.
   */
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);

    if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
      inflater.inflate(R.menu.signature, menu);
      mCancelMenuItem = menu.findItem(R.id.signature_menu_cancel);
      mCancelMenuItem.setIcon(
          DrawableUtils.getColoredDrawable(getContext(), R.drawable.ic_action_remove,
              R.attr.colorPrimary));
    } else {
      inflater.inflate(R.menu.signature_legacy, menu);

      mConfirmItem = menu.findItem(R.id.confirm_payment);
      mCancelLegalItem = menu.findItem(R.id.cancel_legal_page);

      mConfirmText =
          MenuItemCompat.getActionView(mConfirmItem).findViewById(R.id.confirm_text);
      if (mScreenData.getPayButtonText() != null) {
        mConfirmText.setText(mScreenData.getPayButtonText());
      }
      mConfirmText.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          confirmPayment();
        }
      });
      // Starts disabled; onSignatureChanged enables it once the view produces JSON.
      mConfirmText.setEnabled(false);

      mSignatureViewLegacy.setViewAnimator(mViewAnimator);
      mSignatureViewLegacy.setConfirmItem(mConfirmItem);
      mSignatureViewLegacy.setCancelLegalItem(mCancelLegalItem);
    }
  }

  /**
   * In the legacy layout mViewAnimator and mViewFlipper point at the same view, which is used both
   * to flip pages and to carry the branding background.
   */
  private void findViews(View layout) {
    if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
      mSignatureView = layout.findViewById(R.id.signature_widget_view);
      mParceladosAmount = layout.findViewById(R.id.parcelados_amount);
      mBusinessName = layout.findViewById(R.id.business_name);
      mShortLegalText = layout.findViewById(R.id.short_legal_text);
      mLegalText = layout.findViewById(R.id.legal_text);
      mLegalTextLayout = layout.findViewById(R.id.layout_legal_text);
      mLegalTextButtonCloseTerms = layout.findViewById(R.id.button_legal_text_close_terms);
      mLongLegalText = layout.findViewById(R.id.long_legal_text);
      mLongLegalTextLayout = layout.findViewById(R.id.layout_long_legal_text);
      mCardNumber = layout.findViewById(R.id.cc_number);
      mCardSchemeLogo = layout.findViewById(R.id.card_scheme);
      mConfirmButton = layout.findViewById(R.id.button_confirm);
    } else {
      mViewAnimator = layout.findViewById(R.id.signature_flipper);
      mViewFlipper = layout.findViewById(R.id.signature_flipper);
      mSignatureViewLegacy = layout.findViewById(R.id.signature_widget_view);
      mLegalTextFlipView = layout.findViewById(R.id.legal_text);
    }
  }

  /**
   * Listener, close button and confirm button exist only in the new layout; the legacy confirm
   * control is wired in onCreateOptionsMenu.
   */
  private void initViews() {
    if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
      mSignatureView.setOnChangeListener(this);

      mLegalTextButtonCloseTerms.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          hideLongLegalText();
        }
      });

      mConfirmButton.setText(mScreenData.getPayButtonText());
      mConfirmButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          confirmPayment();
        }
      });
      mConfirmButton.setEnabled(false);
    } else {
      mSignatureViewLegacy.setOnChangeListener(this);
    }
  }

  /**
   * Disables the UI before sending so a second tap or new strokes cannot change or resend the
   * signature while the request is pending.
   */
  private void confirmPayment() {
    mIsSignatureConfirmed = true;
    enableUi(false);
    sendCheckoutRequest();
  }

  /**
   * In the legacy layout the cancel-legal item flips back to the signature, but the call still
   * falls through to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
      if (item.getItemId() == R.id.signature_menu_cancel) {
        showCancelPaymentDialog();
        return true;
      } else {
        return super.onOptionsItemSelected(item);
      }
    } else {
      if (item.getItemId() == R.id.cancel_legal_page) {
        openSignatureLayout();
      }
      return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Goes fullscreen landscape for signing and replays any response stored while paused. An error
   * event is posted as SERVER_CONNECTION_LOST. Any other event is cast to rpcEventCheckout, which
   * matches the success path of CheckoutResponseHandler, the only code that stores one. The field
   * is cleared so the event is not posted twice.
   */
  @Override
  public void onResume() {
    super.onResume();
    setLandscapeOrientation(true);
    if (mReveivedEvent != null) {
      if (mReveivedEvent.isError()) {
        CoreState.getBus()
                .post(new CompleteTransactionEvent(mReveivedEvent.getTransactionId(), TransactionStatus.SERVER_CONNECTION_LOST,
                        mReveivedEvent.getResultString()));
      } else {
        rpcEventCheckout event = (rpcEventCheckout) mReveivedEvent;
        CoreState.getBus().post(new CompleteTransactionEvent(event.getCheckoutTransactionId(),
                    event.getTransactionStatus(), event.getResultString()));
      }
      mReveivedEvent = null;
    }

    showTipLabelIfAdded(true);
  }

  /**
   * Undoes the fullscreen landscape mode so the next screen gets the normal orientation.
   */
  @Override
  public void onPause() {
    super.onPause();
    showTipLabelIfAdded(false);
    setLandscapeOrientation(false);
    if (mProcessingIndicator != null) {
      mProcessingIndicator.dismiss();
    }
  }

  /**
   * Detaching the change listener as well as disabling the view stops late change callbacks from
   * turning confirm back on while a request is in flight.
   */
  private void enableUi(boolean enable) {
    if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
      mSignatureView.setEnabled(enable);
      mConfirmButton.setEnabled(enable);
      mSignatureView.setOnChangeListener(enable ? this : null);
    } else {
      mSignatureViewLegacy.setEnabled(enable);
      mSignatureViewLegacy.setOnChangeListener(enable ? this : null);
      mConfirmText.setEnabled(enable);
    }
  }

  /**
   * Fills the data that a backend-driven screen would supply: business name, gross amount and
   * legal text by signature type. SIGNATURE_ELV has no break, so it sets the short text and then
   * falls into SIGNATURE_ELV_LONG, which builds the full text from the business name, both address
   * lines joined by a space, the post code and the city.
   */
  private void addStaticScreenData() {
    mScreenData.setToBusiness(mUserModel.getBusinessName());
    mScreenData.setAmount(OrderModel.Instance().getGross());
    switch (mScreenData.getType()) {
      case SIGNATURE_CREDIT:
        mScreenData.setLegalText(getString(R.string.sumup_credit_card_agreement));
        break;
      case SIGNATURE_ELV:
        mScreenData.setShortLegalText(getString(R.string.sumup_elv_legal_text_short));
      case SIGNATURE_ELV_LONG:
        UserDetails.Business businessDetails = mUserModel.getBusiness();
        String legalText = getString(R.string.sumup_elv_legal_text,
            businessDetails.getBusinessName(),
            businessDetails.getAddressLine1() + " " + businessDetails.getAddressLine2(),
            businessDetails.getPostCode(),
            businessDetails.getCity());
        mScreenData.setLegalText(legalText);
        break;
    }
  }

  /**
   * Reads both the parameter and the mScreenData field; from onCreateView they are the same
   * object. New layout by type: for credit, the legal text goes into the short text view. For ELV,
   * the short text opens the full HTML in an overlay. For ELV long, the HTML is shown in a panel
   * that is made visible.
   */
  public void fillSignatureView(SignatureData screenData) {
    if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
      mBusinessName.setText(mScreenData.getToBusiness());
      if (!TextUtils.isEmpty(screenData.getCardSchemeLogo())) {
        mImageLoader.displayImage(screenData.getCardSchemeLogo(), mCardSchemeLogo);
      }

      mParceladosAmount.setText(getParceladosString());

      mCardNumber.setText(getFormattedCardNumber());

      switch (mScreenData.getType()) {
        case SIGNATURE_CREDIT:
          mShortLegalText.setText(mScreenData.getLegalText());
          break;
        case SIGNATURE_ELV:
          mShortLegalText.setText(mScreenData.getShortLegalText());
          mLegalText.loadData(mScreenData.getLegalText(), "text/html; charset=utf-8", "UTF-8");
          linkifyShortLegalText();
          break;
        case SIGNATURE_ELV_LONG:
          mLongLegalText.loadData(mScreenData.getLegalText(), "text/html; charset=utf-8", "UTF-8");
          mLongLegalTextLayout.setVisibility(View.VISIBLE);
          break;
      }
    } else {
      // Legacy path: the view builds its sub-layout for the type first, then receives its data.
      // The card number is masked to UNMASKED_DIGITS readable digits; for ELV, masking starts from
      // the ELV_DIGITS_TO_SHOW-length part.
      mSignatureViewLegacy.inflateViewForSignatureType(screenData.getType());
      mSignatureViewLegacy.setCardHolderName(screenData.getCardholderName());
      mSignatureViewLegacy.setAmount(screenData.getAmount());
      mSignatureViewLegacy.setCardSchemeLogoUrl(screenData.getCardSchemeLogo());
      String cardnumberText = null;
      String legalText = mScreenData.getLegalText();
      switch (mScreenData.getType()) {
        case SIGNATURE_CREDIT:
          mSignatureViewLegacy.setLegalText(legalText);
          mSignatureViewLegacy.setParceladosText(getParceladosString());
          cardnumberText = Utils.maskNumber(screenData.getCardNumber(), UNMASKED_DIGITS);
          break;
        case SIGNATURE_ELV_LONG:
          mSignatureViewLegacy.setLegalText(legalText);
          cardnumberText = Utils.maskNumber(screenData.getSubstringOfCardNumber(ELV_DIGITS_TO_SHOW),
              UNMASKED_DIGITS);
          break;
        case SIGNATURE_ELV:
          mSignatureViewLegacy.setShortLegalText(mScreenData.getShortLegalText(),
              !TextUtils.isEmpty(legalText));
          mLegalTextFlipView.setText(legalText);
          cardnumberText =
              Utils.maskNumber(screenData.getSubstringOfCardNumber(ELV_DIGITS_TO_SHOW),
                  UNMASKED_DIGITS);
          break;
      }

      mSignatureViewLegacy.setCardNumber(cardnumberText);
    }
  }

  /**
   * Makes the short text a tappable link, coloured with the theme's primary colour, that opens the
   * full legal overlay.
   */
  private void linkifyShortLegalText() {
    mShortLegalText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showLongLegalText();
      }
    });

    mShortLegalText.setTextColor(
        ThemeUtils.getColorFromThemeAttribute(R.attr.colorPrimary, getContext()));
  }

  private void showLongLegalText() {
    mLegalTextLayout.setVisibility(View.VISIBLE);
  }

  private void hideLongLegalText() {
    mLegalTextLayout.setVisibility(View.GONE);
  }

  /**
   * Keeps only the last four characters, e.g. "4111111111111111" gives "1111"; the card number
   * must have at least four characters or substring throws.
   */
  private String getFormattedCardNumber() {
    String cardnumber = mScreenData.getCardNumber();
    int cardNumberLength = cardnumber.length();
    return cardnumber.substring(cardNumberLength - 4, cardNumberLength);
  }

  /**
   * Returns text only for an INSTALLMENTS pass-through value of 2 or more, e.g. 3.0 gives the
   * string formatted with 3. A missing value or 1.0 gives null, which clears the label.
   */
  private String getParceladosString() {
    Double installment = (Double) OrderModel.Instance()
        .getPassThroughParams()
        .get(Params.PassThroughKey.INSTALLMENTS);
    String parceladosString = null;
    if (installment != null && !(installment < 2)) {
      parceladosString = getString(R.string.sumup_signature_in_parcelados, installment.intValue());
    }
    return parceladosString;
  }

  /**
   * Legacy callback: confirm is enabled only while toJson returns a non-null object.
   */
  @Override
  public void onSignatureChanged(SignatureViewLegacy signatureView) {
    mSignatureData = signatureView.toJson();
    mConfirmText.setEnabled(mSignatureData != null);
  }

  /**
   * Same rule for the new layout's signature view and confirm button.
   */
  @Override
  public void onSignatureChanged() {
    mSignatureData = mSignatureView.toJson();
    mConfirmButton.setEnabled(mSignatureData != null);
  }

  /**
   * Three routes. Backend-driven screens on ecom, manual-entry or Stone payments post a
   * SendSignatureEvent that reports SUCCESSFUL on success. Other backend-driven screens post the
   * signature as an EMV user action with a processing dialog. Static screens send a checkout
   * request whose handler retries on error.
   */
  private void sendCheckoutRequest() {
    mParams.put(Params.Key.SIGNATURE, mSignatureData);
    if (mIsBackendDrivenScreen) {
      if (isEcomChipOrManualEntry() || mIsStoneSignature) {
        CoreState.getBus()
            .post(new SendSignatureEvent(mParams,
                new TxGwSignatureResponseHandler(TransactionStatus.SUCCESSFUL)));
      } else {
        CoreState.getBus()
            .post(new EmvUserActionEvent(EmvUserActionEvent.UserAction.SIGNATURE).setParams(mParams)
                .setProgressDialog(ProgressDialogHelper.getProcessingDialog(getActivity())));
      }
    } else {
      sendCheckoutRequest(
          new CheckoutResponseHandler(ProgressDialogHelper.getProcessingDialog(getActivity())));
    }
  }

  /**
   * Called again by CheckoutResponseHandler.onError with the same handler, so its retry count
   * carries over between attempts.
   */
  private void sendCheckoutRequest(CheckoutResponseHandler handler) {
    CoreState.getBus().post(new SendCheckoutRequestEvent(
        handler,
        mParams,
        mReaderLibManager.getCurrentDeviceInfo()));
  }

  /**
   * Needs an attached activity. For example, true clears FLAG_FORCE_NOT_FULLSCREEN, adds
   * FLAG_FULLSCREEN and locks to sensor landscape. false swaps the flags and picks user
   * orientation on tablets, sensor portrait otherwise.
   */
  private void setLandscapeOrientation(boolean isLandscapeOrientation) {
    Activity activity = getActivity();
    Window window = activity.getWindow();
    window.clearFlags(isLandscapeOrientation
        ? WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
        : WindowManager.LayoutParams.FLAG_FULLSCREEN);
    window.addFlags(isLandscapeOrientation
        ? WindowManager.LayoutParams.FLAG_FULLSCREEN
        : WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    int targetOrientation;
    if (isLandscapeOrientation) {
      targetOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    } else {
      targetOrientation =
          getResources().getBoolean(R.bool.isTablet)
              ? ActivityInfo.SCREEN_ORIENTATION_USER
              : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }
    activity.setRequestedOrientation(targetOrientation);
  }

  /**
   * Reads the API of the current payment controller; only the ecom-reader and manual-entry values
   * count.
   */
  private boolean isEcomChipOrManualEntry() {
    Directive.Api cardReaderType =
        CoreState.Instance().getPaymentController().getApi();
    return (cardReaderType == Directive.Api.TXGW_ECOM_READER)
        || (cardReaderType == Directive.Api.TXGW_MANUAL_ENTRY);
  }

  /**
   * Always consumes the back press. New layout: the first press closes an open legal overlay;
   * otherwise back does nothing after confirming, or opens the cancel dialog before it. Legacy
   * layout: while the signature page is shown, it behaves the same; on the legal page, back flips
   * to the signature.
   */
  @Override
  public boolean handleOnBackPressed() {
    if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
      if (mLegalTextLayout.getVisibility() == View.VISIBLE) {
        hideLongLegalText();
      } else if (mIsSignatureConfirmed) {
        //Disable back button while the signature confirmation is in progress
      } else {
        showCancelPaymentDialog();
      }
    } else {
      if (mConfirmItem.isVisible()) {
        //Disable back button while the signature confirmation is in progress
        if (mIsSignatureConfirmed) {
        } else {
          showCancelPaymentDialog();
        }
      } else {
        openSignatureLayout();
      }
    }
    return true;
  }

  /**
   * On the dialog's confirming button, cancellation takes the same three routes as
   * sendCheckoutRequest. A static screen completes locally with CANCELLED_IN_APP_LOCAL and a null
   * transaction id, and records a tracking event. No listener is passed for the second button.
   */
  private void showCancelPaymentDialog() {
    showConfirmCancelPayment(new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (!FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
          mConfirmText.setEnabled(false);
        }

        if (mIsBackendDrivenScreen) {
          if (isEcomChipOrManualEntry() || mIsStoneSignature) {
           CoreState.getBus()
                    .post(new SendCancelPaymentEvent(EmvCancelReason.CANCELLATION_BY_USER,
                                    new TxGwSignatureResponseHandler(TransactionStatus.CANCELLED_IN_APP)));
          } else {
           CoreState.getBus().post(new EmvUserActionEvent(EmvUserActionEvent.UserAction.CANCEL));
          }
        } else {
         CoreState.getBus().post(new CompleteTransactionEvent(null, TransactionStatus.CANCELLED_IN_APP_LOCAL));
          mTracker.checkoutEvent("cancel", "user_cancelled");
        }
      }
    },
    null);
  }

  /**
   * An empty string for the new layout and null for the legacy one; the superclass decides what
   * each means.
   */
  @Override
  public String getTitle() {
    if (FeatureUtils.isFeatureEnabled("sumup_feature_sumup_2_0")) {
      return "";
    } else {
      return null;
    }
  }

  /**
   * Only CheckoutAPIDrivenPageActivity shows a tip label, so other hosts are left alone.
   */
  private void showTipLabelIfAdded(boolean visible) {
    if (getActivity() instanceof CheckoutAPIDrivenPageActivity) {
      ((CheckoutAPIDrivenPageActivity) getActivity()).updateTipLabel(visible);
    }
  }

  @Override
  protected boolean shouldShowTotalBar() {
    return false;
  }

  /**
   * Reports completion under the order model's transaction id, not the event's. Success stores the
   * transaction info first and uses the status given at construction. Any error reports FAILED
   * with no result string.
   */
  private class TxGwSignatureResponseHandler
      extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventEmvServerResponse> {
    private final TransactionStatus mTxStatus;

    public TxGwSignatureResponseHandler(TransactionStatus status) {
      super(ProgressDialogHelper.getProcessingDialog(SignatureFragment.this.getActivity()));
      this.mTxStatus = status;
    }

    @Override
    public void onError(rpcEvent evt) {
      sendCompletionEvent(TransactionStatus.FAILED, null);
    }

    @Override
    public void onSuccess(rpcEventEmvServerResponse evt) {
      TransactionHelper.storeTransactionInfo(evt);
      sendCompletionEvent(mTxStatus, evt.getResultString());
    }

    private void sendCompletionEvent(TransactionStatus status, String resultString) {
      CoreState.getBus()
          .post(
              new CompleteTransactionEvent(OrderModel.Instance().getTransactionId(), status,
                  resultString));
    }
  }

  // Resends the checkout request a limited number of times when the server returns an error
  private class CheckoutResponseHandler
      extends RpcEventProgressHelper.ResponseProgressHandler<rpcEventCheckout> {
    /**
     * Two retries, so one confirm sends at most three requests before giving up.
     */
    private static final int MAX_RETRY_COUNT = 2;
    private int mRetryCount;

    public CheckoutResponseHandler(Dialog dialog) {
      super(dialog);
    }

    /**
     * Acknowledges the result with a ConfirmCheckoutRequestEvent whose handler ignores the reply,
     * stores the transaction ids and info, then completes the transaction.
     */
    @Override
    public void onSuccess(rpcEventCheckout checkoutEvent) {
      int transactionId = checkoutEvent.getCheckoutTransactionIdAsInt();
      TransactionStatus status = checkoutEvent.getTransactionStatus();
      CoreState.getBus()
          .post(
              new ConfirmCheckoutRequestEvent(transactionId, status,
                  new RpcEventProgressHelper.ResponseProgressHandler() {
                    @Override
                    public void onSuccess(rpcEvent evt) {
                    }

                    @Override
                    public void onError(rpcEvent evt) {
                    }
                  }));

      TransactionHelper.storeTransactionIdsForOrder(checkoutEvent);
      TransactionHelper.storeTransactionInfo(checkoutEvent);

      String result = checkoutEvent.getResultString();
      // a paused screen posts it when it resumes
      if (isResumed()) {
        CoreState.getBus()
            .post(
                new CompleteTransactionEvent(checkoutEvent.getCheckoutTransactionId(), status,
                    result));
      } else {
        mReveivedEvent = checkoutEvent;
      }
    }

    /**
     * An empty override, so no error message is shown for any attempt; errors are handled only in
     * onError.
     */
    @Override
    public void showErrorMessage(final rpcEvent evt) {
    }

    /**
     * Example: failures one and two resend and bring the count to 2. The third failure posts
     * SERVER_CONNECTION_LOST if the fragment is resumed, or stores the event for onResume.
     */
    @Override
    public void onError(final rpcEvent evt) {
      if (mRetryCount < MAX_RETRY_COUNT) {
        mRetryCount++;
        sendCheckoutRequest(this);
      } else if (isResumed()) {
        CoreState.getBus()
            .post(
                new CompleteTransactionEvent(evt.getTransactionId(),
                    TransactionStatus.SERVER_CONNECTION_LOST, evt.getResultString()));
      } else {
        SignatureFragment.this.mReveivedEvent = evt;
      }
    }
  }
}
