/*
 * Builds the legacy signature page in code. inflateViewForSignatureType creates, from top to
 * bottom, a row with the scheme logo, holder name, card number and amount, then the instalments
 * text, a SignatureView that fills the remaining height, and the legal text. The setters fill
 * these views afterwards, so they must be called after inflation. Stroke changes on the pad are
 * passed on to this class's listener. A short legal text with a long one behind it becomes
 * tappable. Tapping it flips the supplied ViewAnimator and swaps the visible menu items.
 */
package com.fenvevo.merchant.ui.Views;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.fenvevo.merchant.serverdriven.model.SignatureData;
import com.fenvevo.merchant.ui.animations.AnimationFactory;
import com.fenvevo.merchant.util.ViewUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

/**
 * The signature page of the legacy design: the payment details (card holder, amount, card scheme,
 * card number, instalments) above a pad to sign on, and the legal text of the signature type below.
 * A short legal text with a long one behind it turns the page over to the long text.
 */
public class SignatureViewLegacy extends LinearLayout {

    /**
     * The listener receives this page, not the inner pad, so a caller can read toJson from it.
     */
    public interface ChangeListener {
        void onSignatureChanged(SignatureViewLegacy signatureView);
    }

    /**
     * All view fields stay null until inflateViewForSignatureType runs.
     */
    private SignatureView mSignaturePad;
    private TextView mCardHolderName;
    private TextView mAmount;
    private ImageView mCardSchemeLogo;
    private TextView mCardNumber;
    private TextView mParceladosText;
    private TextView mLegalText;
    private ChangeListener mChangeListener;
    private ViewAnimator mViewAnimator;
    /**
     * These menu items belong to the host; this class only toggles their visibility when the long
     * legal text is shown.
     */
    private MenuItem mConfirmItem;
    private MenuItem mCancelLegalItem;

    public SignatureViewLegacy(Context context) {
        this(context, null);
    }

    public SignatureViewLegacy(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Builds the page for the given signature type; the setters fill it in afterwards.
     */
    public void inflateViewForSignatureType(SignatureData.Type type) {
        // Each call rebuilds the page from scratch, which discards the previous pad together with
        // its strokes.
        removeAllViews();

        LinearLayout details = new LinearLayout(getContext());
        details.setOrientation(HORIZONTAL);
        details.setGravity(Gravity.CENTER_VERTICAL);
        mCardSchemeLogo = new ImageView(getContext());
        int logoSize = ViewUtils.convertDpToPx(getContext(), 40);
        details.addView(mCardSchemeLogo, new LayoutParams(logoSize, logoSize));
        LinearLayout texts = new LinearLayout(getContext());
        texts.setOrientation(VERTICAL);
        mCardHolderName = addText(texts, 16);
        mCardNumber = addText(texts, 14);
        // The text column takes all the width left by the logo and the amount, so the amount stays
        // at the right edge.
        details.addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        mAmount = addText(details, 20);
        addView(details, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mParceladosText = addText(this, 14);

        mSignaturePad = new SignatureView(getContext());
        mSignaturePad.setOnChangeListener(new SignatureView.ChangeListener() {
            @Override
            public void onSignatureChanged() {
                if (mChangeListener != null) {
                    mChangeListener.onSignatureChanged(SignatureViewLegacy.this);
                }
            }
        });
        // The pad takes over the current enabled state, because a setEnabled call made before
        // inflation had no pad to pass the state to.
        mSignaturePad.setEnabled(isEnabled());
        // A height of 0 with weight 1 lets the pad fill whatever height the texts leave.
        addView(mSignaturePad, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        // The SIGNATURE_ELV_LONG type gets 10 sp legal text; every other type gets 12 sp.
        mLegalText = addText(this, type == SignatureData.Type.SIGNATURE_ELV_LONG ? 10 : 12);
    }

    private TextView addText(LinearLayout parent, int sizeSp) {
        TextView textView = new TextView(getContext());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        int horizontal = ViewUtils.convertDpToPx(getContext(), 8);
        int vertical = ViewUtils.convertDpToPx(getContext(), 4);
        textView.setPadding(horizontal, vertical, horizontal, vertical);
        // Each text starts hidden. setText shows it only once it has non-empty content.
        textView.setVisibility(GONE);
        parent.addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return textView;
    }

    private static void setText(TextView textView, String text) {
        textView.setText(text);
        // A null or empty text hides the view, so its padding does not leave a gap.
        textView.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    public void setCardHolderName(String cardHolderName) {
        setText(mCardHolderName, cardHolderName);
    }

    public void setAmount(String amount) {
        setText(mAmount, amount);
    }

    public void setCardNumber(String cardNumber) {
        setText(mCardNumber, cardNumber);
    }

    public void setParceladosText(String parceladosText) {
        setText(mParceladosText, parceladosText);
    }

    public void setLegalText(String legalText) {
        // The tap handler that setShortLegalText may have installed is removed, so a plain legal
        // text does not flip the page.
        mLegalText.setOnClickListener(null);
        setText(mLegalText, legalText);
    }

    /**
     * Shows the short legal text; when a long legal text exists, a tap on it turns the page over
     * to the long text.
     */
    public void setShortLegalText(String shortLegalText, boolean hasLongLegalText) {
        setText(mLegalText, shortLegalText);
        // The underline marks the text as tappable exactly when a long legal text exists.
        mLegalText.setPaintFlags(hasLongLegalText
                ? mLegalText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG
                : mLegalText.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        mLegalText.setOnClickListener(!hasLongLegalText ? null : new OnClickListener() {
            @Override
            public void onClick(View v) {
                showLongLegalText();
            }
        });
    }

    public void setCardSchemeLogoUrl(String cardSchemeLogoUrl) {
        if (TextUtils.isEmpty(cardSchemeLogoUrl)) {
            // Without a URL the logo is hidden instead of keeping an earlier image.
            mCardSchemeLogo.setVisibility(GONE);
        } else {
            mCardSchemeLogo.setVisibility(VISIBLE);
            ImageLoader.getInstance().displayImage(cardSchemeLogoUrl, mCardSchemeLogo);
        }
    }

    public void setViewAnimator(ViewAnimator viewAnimator) {
        mViewAnimator = viewAnimator;
    }

    public void setConfirmItem(MenuItem confirmItem) {
        mConfirmItem = confirmItem;
    }

    public void setCancelLegalItem(MenuItem cancelLegalItem) {
        mCancelLegalItem = cancelLegalItem;
    }

    private void showLongLegalText() {
        // Without an animator there is nothing to flip, and the menu items are left unchanged.
        if (mViewAnimator == null) {
            return;
        }
        // The animator's next child is expected to hold the long legal text.
        AnimationFactory.flipTransition(mViewAnimator, AnimationFactory.FlipDirection.RIGHT_LEFT);
        if (mConfirmItem != null) {
            mConfirmItem.setVisible(false);
        }
        if (mCancelLegalItem != null) {
            mCancelLegalItem.setVisible(true);
        }
    }

    public void setOnChangeListener(ChangeListener listener) {
        mChangeListener = listener;
    }

    /**
     * @return the strokes signed so far (see {@link SignatureView#toJson()}), or null if none.
     */
    public JSONObject toJson() {
        // Before inflation there is no pad, which reads the same as an unsigned pad.
        return mSignaturePad == null ? null : mSignaturePad.toJson();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The pad may not exist yet; inflation copies the state over later.
        if (mSignaturePad != null) {
            mSignaturePad.setEnabled(enabled);
        }
    }
}
