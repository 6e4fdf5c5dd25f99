/*
 * Drives the receipt screen after a successful transaction. Each text change updates the kept
 * email and phone and re-checks whether Send may be enabled. sendReceipt validates the input,
 * normalises the phone number and asks the UI to confirm it; the confirmation leads to
 * processReceiptRequest, which posts the request with the parameters of the send button's
 * directive. Validation rules come from the server-driven screen when it has them, with platform
 * or built-in fallbacks otherwise. Event bus registration follows the view's resume and pause, and
 * abortPrinting stops both bus events and share download results from reaching the UI.
 */
package com.fenvevo.merchant.presenter;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcActions.rpcActionRequestReceipt;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.helpers.EndpointResolver;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.print.ReceiptDownloaderListener;
import com.fenvevo.merchant.print.ReceiptPrinterHelper;
import com.fenvevo.merchant.print.event.ReceiptPrintingFailedEvent;
import com.fenvevo.merchant.serverdriven.model.ButtonData;
import com.fenvevo.merchant.serverdriven.model.Country;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Field;
import com.fenvevo.merchant.serverdriven.model.PhoneSpec;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.serverdriven.model.Section;
import com.fenvevo.merchant.serverdriven.model.Validation;
import com.fenvevo.merchant.validators.CountryValidationRule;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The receipt of a successful transaction: sent by e-mail and/or SMS (the phone number normalised
 * and checked by the country rules of the receipt screen), printed or shared.
 */
public class ReceiptPresenter {

    /**
     * Implemented by the view. The presenter calls it from its own methods and from the rpc,
     * download and bus callbacks.
     */
    public interface ReceiptUI {
        void setProgressDialog(boolean show);

        void setPrintingInProgress(boolean inProgress);

        void setPrintingUI(boolean isVisible);

        void showReceiptImageDownloadError();

        void showReceiptPrintingError(ReceiptPrintingFailedEvent event);

        void showPhoneNumberConfirmationDialog(String normalizedNumber, String email, String phoneNumber);

        void displayShareSheet(File file);

        void setPhoneNumber(String normalizedNumber);

        void setPhoneNumberColor(boolean isError);

        void setEmail(String email);

        void setSendButtonState(boolean enabled);

        void showRequestError();

        void finishAfterSuccess();
    }

    /**
     * Request codes for the contact picker; onPickContactResponse ignores results that carry any
     * other code.
     */
    private static final int REQUEST_PICK_PHONE = 2001;
    private static final int REQUEST_PICK_EMAIL = 2002;

    // Bounds of an international number (country code and subscriber number) without rules
    private static final int MIN_INTERNATIONAL_DIGITS = 8;
    private static final int MAX_INTERNATIONAL_DIGITS = 15;

    /**
     * An optional leading + followed only by digits, checked after separators are stripped. It
     * also matches the empty string, so callers must check for emptiness themselves.
     */
    private static final Pattern PHONE_CHARACTERS = Pattern.compile("\\+?[0-9]*");

    private final ReceiptUI mUi;
    private final Screen mScreen;
    private final String mTransactionCode;
    /**
     * Trimmed field contents from the last text change; an empty string means that channel is not
     * used.
     */
    private String mEmail = "";
    private String mPhone = "";
    /**
     * Keeps register and unregister on the bus paired across repeated resume and pause calls.
     */
    private boolean mRegistered;
    /**
     * Set only by abortPrinting and never cleared here; once it is set, share download results are
     * dropped.
     */
    private boolean mAborted;

    public ReceiptPresenter(ReceiptUI ui, Screen screen, String transactionCode) {
        mUi = ui;
        mScreen = screen;
        mTransactionCode = transactionCode;
    }

    /**
     * Fills in the customer's phone number that the app which started the payment gave.
     */
    public void populateFieldsFromApi(Bundle savedInstanceState) {
        // Skipped when the view is restored from saved state, so the prefill happens only on first
        // creation. Also skipped when the payment did not come through the API.
        if (savedInstanceState != null
                || !CoreState.Instance().get(UserModel.class).APIInformation().isApiInformationPopulated()) {
            return;
        }
        String phone = OrderModel.Instance().getCustomerPhone();
        if (!TextUtils.isEmpty(phone)) {
            mUi.setPhoneNumber(phone);
        }
    }

    public void onEmailChanged(Editable email) {
        mEmail = email.toString().trim();
        updateSendButton();
    }

    public void onPhoneNumberChanged(Editable phone) {
        mPhone = phone.toString().trim();
        // The field is marked red only for a non-empty entry that fails the while-typing check; an
        // empty field is never marked.
        mUi.setPhoneNumberColor(!mPhone.isEmpty() && !isPhoneValidWhileTyping(mPhone));
        updateSendButton();
    }

    private void updateSendButton() {
        // Send is enabled when at least one field is filled and every filled field is valid. For
        // example, a valid email with an empty phone enables it; without country rules on the
        // screen, a valid email with phone 12 does not, because 12 has fewer than 8 digits and
        // does not normalise.
        boolean hasInput = !mEmail.isEmpty() || !mPhone.isEmpty();
        boolean emailValid = mEmail.isEmpty() || isEmailValid(mEmail);
        boolean phoneValid = mPhone.isEmpty() || normalizePhoneNumber(mPhone) != null;
        mUi.setSendButtonState(hasInput && emailValid && phoneValid);
    }

    /**
     * Checks the input; a phone number is normalised and shown for confirmation before the receipt
     * is requested (the confirmation calls {@link #processReceiptRequest}).
     */
    public void sendReceipt(String phone, String email, boolean phoneVisible) {
        String trimmedEmail = email.trim();
        // When the phone field is hidden, its content is ignored even if it holds text.
        String trimmedPhone = phoneVisible ? phone.trim() : "";
        // An invalid email returns without any UI change; updateSendButton already keeps Send
        // disabled for such input.
        if (!trimmedEmail.isEmpty() && !isEmailValid(trimmedEmail)) {
            return;
        }
        if (trimmedPhone.isEmpty()) {
            // With only an email there is nothing to confirm, so the request goes out at once.
            // With both fields empty, nothing happens.
            if (!trimmedEmail.isEmpty()) {
                processReceiptRequest(null, trimmedEmail, phoneVisible);
            }
            return;
        }
        String normalizedNumber = normalizePhoneNumber(trimmedPhone);
        if (normalizedNumber == null) {
            mUi.setPhoneNumberColor(true);
            return;
        }
        // The UI receives both the normalised and the typed number. The request follows only when
        // processReceiptRequest is called from the confirmation.
        mUi.showPhoneNumberConfirmationDialog(normalizedNumber, trimmedEmail, trimmedPhone);
    }

    public void processReceiptRequest(String normalizedPhone, String email, boolean phoneVisible) {
        // A blank email or phone becomes null, so the action gets null for each channel that is
        // not used.
        String phone = phoneVisible && !TextUtils.isEmpty(normalizedPhone) ? normalizedPhone : null;
        String trimmedEmail = email == null || email.trim().isEmpty() ? null : email.trim();

        // A missing screen, button or directive leaves params null and keeps the action on its
        // default endpoint.
        ButtonData sendButton = mScreen == null ? null : mScreen.getButton("send_success_receipt_button");
        Directive directive = sendButton == null ? null : sendButton.getDirective();
        Map<String, Object> params = directive == null ? null : directive.getParams();

        rpcActionRequestReceipt action = new rpcActionRequestReceipt(params, mTransactionCode, trimmedEmail, phone);
        // Only a directive that names an API redirects the action. EndpointResolver then sets the
        // base URL and, for gateway APIs, the target endpoint.
        if (directive != null && directive.getApi() != null) {
            EndpointResolver.setActionUrlForApi(action, directive.getApi());
        }

        // Both onSuccess and onError close the progress dialog, so every outcome ends it.
        mUi.setProgressDialog(true);
        rpcManager.Instance().postAction(action, new RpcEventProgressHelper.ResponseProgressHandler<rpcEvent>() {
            @Override
            public void onSuccess(@NonNull rpcEvent response) {
                mUi.setProgressDialog(false);
                mUi.finishAfterSuccess();
            }

            @Override
            public void onError(@NonNull rpcEvent response) {
                Log.e("Receipt request failed: " + response.getPrintableErrorMessage());
                mUi.setProgressDialog(false);
                mUi.showRequestError();
            }

            @Override
            public void showErrorMessage(rpcEvent response) {
                // showRequestError tells the user
            }
        });
    }

    public void pickPhone(Fragment fragment) {
        fragment.startActivityForResult(new Intent(Intent.ACTION_PICK,
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI), REQUEST_PICK_PHONE);
    }

    public void pickEmail(Fragment fragment) {
        fragment.startActivityForResult(new Intent(Intent.ACTION_PICK,
                ContactsContract.CommonDataKinds.Email.CONTENT_URI), REQUEST_PICK_EMAIL);
    }

    public void onPickContactResponse(Activity activity, int requestCode, int resultCode, Intent data) {
        // Only a successful pick with a content URI, under one of the two request codes, is read.
        if ((requestCode != REQUEST_PICK_PHONE && requestCode != REQUEST_PICK_EMAIL)
                || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        // The request code picks the column: the number for a phone pick, the address for an email
        // pick. The value is read as column 0 of the first row.
        String column = requestCode == REQUEST_PICK_PHONE
                ? ContactsContract.CommonDataKinds.Phone.NUMBER
                : ContactsContract.CommonDataKinds.Email.ADDRESS;
        // A null cursor from the content resolver drops the pick.
        Cursor cursor = activity.getContentResolver().query(data.getData(), new String[]{column}, null, null, null);
        if (cursor == null) {
            return;
        }
        try {
            if (cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0))) {
                if (requestCode == REQUEST_PICK_PHONE) {
                    mUi.setPhoneNumber(cursor.getString(0));
                } else {
                    mUi.setEmail(cursor.getString(0));
                }
            }
        } finally {
            // Closed in finally, so the cursor is released even if reading throws.
            cursor.close();
        }
    }

    public void setupPrinting(Activity activity) {
        // The printing UI is shown only when printing is enabled. In that case the receipt image
        // is cached for the transaction code and, if auto printing is on, printed right away.
        boolean printingEnabled = ReceiptPrinterHelper.isPrintingEnabled();
        mUi.setPrintingUI(printingEnabled);
        if (printingEnabled) {
            ReceiptPrinterHelper.cacheReceiptImageForTransactionCode(activity, mTransactionCode);
            if (ReceiptPrinterHelper.isAutoPrintingEnabled()) {
                printReceipt(activity);
            }
        }
    }

    public void printReceipt(Activity activity) {
        mUi.setPrintingInProgress(true);
        ReceiptPrinterHelper.printReceiptForTransactionCode(activity, mTransactionCode);
        mUi.setPrintingInProgress(false);
    }

    public void shareReceipt() {
        ReceiptPrinterHelper.downloadReceiptAsPdfForTxCode(mTransactionCode, new ReceiptDownloaderListener() {
            @Override
            public void onReceiptDownloaded(File receipt) {
                // Results that arrive after abortPrinting are dropped, so an aborted screen shows
                // nothing.
                if (!mAborted) {
                    mUi.displayShareSheet(receipt);
                }
            }

            @Override
            public void onReceiptDownloadFailed() {
                if (!mAborted) {
                    mUi.showReceiptImageDownloadError();
                }
            }
        });
    }

    public void abortPrinting() {
        mAborted = true;
        // Also leaves the bus, so printing failure events stop reaching the UI.
        onViewPaused();
    }

    public void onViewResumed() {
        if (!mRegistered) {
            // The flag stops this presenter from being registered with the bus twice.
            CoreState.getBus().register(this);
            mRegistered = true;
        }
    }

    public void onViewPaused() {
        if (mRegistered) {
            CoreState.getBus().unregister(this);
            mRegistered = false;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiptPrintingFailed(ReceiptPrintingFailedEvent event) {
        mUi.setPrintingInProgress(false);
        mUi.showReceiptPrintingError(event);
    }

    private Field getInputField(String ref) {
        // Fields are looked up by ref in the section receipt_input_section. A missing screen,
        // section or field yields null, and callers then fall back to their built-in rules.
        Section section = mScreen == null ? null : mScreen.getSection("receipt_input_section");
        return section == null ? null : section.getField(ref);
    }

    private Validation getValidation(String fieldRef) {
        Field field = getInputField(fieldRef);
        return field == null ? null : field.getValidation();
    }

    private boolean isEmailValid(String email) {
        Validation validation = getValidation("email");
        Pattern pattern = validation == null ? null : validation.getRegexPattern();
        // matches() needs the whole trimmed email to fit the screen's regex or, when there is
        // none, Patterns.EMAIL_ADDRESS.
        return (pattern != null ? pattern : Patterns.EMAIL_ADDRESS).matcher(email).matches();
    }

    private boolean isPhoneValidWhileTyping(String phone) {
        Validation validation = getValidation("phone");
        Pattern pattern = validation == null ? null : validation.getRegexWhileTypingPattern();
        if (pattern != null) {
            return pattern.matcher(phone).matches();
        }
        // Fallback while typing: after spaces, dashes, dots, slashes and parentheses are removed,
        // only an optional leading + and digits are allowed. For example, +49 (151) 2345-678
        // passes and 151a does not.
        return PHONE_CHARACTERS.matcher(stripSeparators(phone)).matches();
    }

    private static String stripSeparators(String phone) {
        // Removes whitespace, hyphen, dot, slash and both parentheses.
        return phone.replaceAll("[\\s\\-./()]", "");
    }

    private static String digitsOf(String value) {
        // Keeps only digits. Null gives the empty string, so a rule with no prefix or trunk reads
        // as empty instead of failing.
        return value == null ? "" : value.replaceAll("[^0-9]", "");
    }

    /**
     * Brings a phone number into the international form +[country prefix][subscriber number],
     * following the merchant's local country rules (international prefix, national trunk) and the
     * rules of the country the number belongs to (subscriber number length, mobile prefix).
     *
     * @return the normalised number, or null if it is not a valid mobile number.
     */
    private String normalizePhoneNumber(String phone) {
        String number = stripSeparators(phone);
        // A + anywhere but first, or any letter, rejects the number.
        if (number.isEmpty() || !PHONE_CHARACTERS.matcher(number).matches()) {
            return null;
        }

        Validation validation = getValidation("phone");
        PhoneSpec phoneSpec = validation == null ? null : validation.getPhoneSpec();
        CountryValidationRule local = phoneSpec == null ? null : phoneSpec.getLocalCountry();
        // Without local country rules, the number only needs 8 to 15 digits in all. For example,
        // +12 3456 7890 gives +1234567890, and 12345 gives null.
        if (local == null || local.isEmpty()) {
            String digits = digitsOf(number);
            return digits.length() >= MIN_INTERNATIONAL_DIGITS && digits.length() <= MAX_INTERNATIONAL_DIGITS
                    ? "+" + digits : null;
        }

        String internationalPrefix = digitsOf(local.getInternationalPrefix());
        String nationalTrunk = digitsOf(local.getNationalTrunk());
        String international;
        // There are four ways to reach the international digits: drop a leading +, drop the local
        // international prefix, replace the local trunk with the local country prefix, or put the
        // local country prefix in front. For example, with international prefix 00, trunk 0 and
        // country prefix 49, the inputs 00491512345678, 01512345678 and 1512345678 all become
        // 491512345678.
        if (number.startsWith("+")) {
            international = number.substring(1);
        } else if (!internationalPrefix.isEmpty() && number.startsWith(internationalPrefix)) {
            international = number.substring(internationalPrefix.length());
        } else if (!nationalTrunk.isEmpty() && number.startsWith(nationalTrunk)) {
            international = digitsOf(local.getCountryPrefix()) + number.substring(nationalTrunk.length());
        } else {
            international = digitsOf(local.getCountryPrefix()) + number;
        }

        // If no rule matches the resulting country prefix, only the 8 to 15 digit bounds apply.
        CountryValidationRule rule = findRuleForNumber(phoneSpec, local, international);
        if (rule == null) {
            return international.length() >= MIN_INTERNATIONAL_DIGITS
                    && international.length() <= MAX_INTERNATIONAL_DIGITS ? "+" + international : null;
        }

        String countryPrefix = digitsOf(rule.getCountryPrefix());
        // The rule was chosen because the number starts with its prefix, so this cut always leaves
        // the rest of the number.
        String subscriber = international.substring(countryPrefix.length());
        // A trunk prefix written after the country prefix (+49 0151...) is not dialled
        String trunk = digitsOf(rule.getNationalTrunk());
        if (!trunk.isEmpty() && subscriber.startsWith(trunk)) {
            subscriber = subscriber.substring(trunk.length());
        }
        // A maximum of 0 or less means no upper bound, while the minimum always applies. For
        // example, with min 10 and max 11, subscriber 1512345678 (10 digits) passes.
        if (subscriber.length() < rule.getSubscriberNumberLengthMin()
                || (rule.getSubscriberNumberLengthMax() > 0 && subscriber.length() > rule.getSubscriberNumberLengthMax())) {
            return null;
        }
        // lookingAt only needs the start of the subscriber number to match, so a regex such as
        // 1[5-7] accepts 1512345678.
        if (!TextUtils.isEmpty(rule.getMobilePrefixRegex())
                && !Pattern.compile(rule.getMobilePrefixRegex()).matcher(subscriber).lookingAt()) {
            return null;
        }
        // Continuing the example, country prefix 49 and subscriber 1512345678 give +491512345678.
        return "+" + countryPrefix + subscriber;
    }

    /**
     * @return the rule of the country whose prefix the international number starts with (the
     * longest one that matches), or null if no known country matches.
     */
    private static CountryValidationRule findRuleForNumber(PhoneSpec phoneSpec, CountryValidationRule local,
            String international) {
        List<CountryValidationRule> rules = new ArrayList<>();
        // The local country goes first, and a later rule needs a strictly longer prefix to replace
        // a match, so on equal prefixes the local rule wins.
        rules.add(local);
        for (Country country : phoneSpec.getCountries()) {
            rules.add(country);
        }
        CountryValidationRule match = null;
        int matchLength = 0;
        for (CountryValidationRule rule : rules) {
            String prefix = digitsOf(rule.getCountryPrefix());
            // Empty rules and rules without prefix digits never match. The longest prefix wins:
            // for 12425551234, where prefixes 1 and 1242 both match, the 1242 rule is returned.
            if (!rule.isEmpty() && !prefix.isEmpty() && international.startsWith(prefix)
                    && prefix.length() > matchLength) {
                match = rule;
                matchLength = prefix.length();
            }
        }
        return match;
    }
}
