package com.fenvevo.merchant.serverdriven;

import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Network.json.JsonHelper;
import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.json.JsonParsingException;
import com.fenvevo.merchant.serverdriven.model.LastTransaction;
import com.fenvevo.merchant.serverdriven.model.Notification;
import com.fenvevo.merchant.serverdriven.model.Reader;
import com.fenvevo.merchant.serverdriven.model.RpcResult;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.serverdriven.model.StaticScreenEntry;
import com.fenvevo.merchant.ui.Activities.DashboardActivity;
import com.fenvevo.merchant.ui.Activities.MainActivity;
import com.fenvevo.merchant.ui.Activities.PaymentSettingsActivity;
import com.fenvevo.merchant.ui.Fragments.CashCheckoutFragment;
import com.fenvevo.merchant.ui.Fragments.CheckoutFragmentFactory;
import com.fenvevo.merchant.ui.Fragments.SignatureFragment;
import com.fenvevo.merchant.util.BackendMoneyFormatUtils;
import com.fenvevo.merchant.util.LocalMoneyFormatUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * State object that we will use to store the data needed during the whole checkout flow
 */
public class FlowState implements Serializable {

    public enum StaticScreen {
        CASH_PAYMENT_SCREEN,
        ACTIVATION_SCREEN,
        SIGNATURE_SCREEN,
        CHECKOUT_PREFERENCE_SCREEN,
        DASHBOARD,
        VERIFICATION_SCREEN;

        /**
         * Lower-cased names are used as screen refs, for example CASH_PAYMENT_SCREEN becomes
         * "cash_payment_screen". getStaticScreenForRef upper-cases them again, so lookups ignore
         * case.
         */
        @Override
        public final String toString() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * ACTIVATION_SCREEN has no entry, so looking it up yields null. This map is static, shared by
     * all instances, and not serialized.
     */
    private static Map<StaticScreen, StaticScreenEntry> sStaticScreens = new HashMap<>();
    static {
        sStaticScreens.put(StaticScreen.CASH_PAYMENT_SCREEN, new StaticScreenEntry(CashCheckoutFragment.class, true));
        sStaticScreens.put(StaticScreen.SIGNATURE_SCREEN, new StaticScreenEntry(SignatureFragment.class, true));
        sStaticScreens.put(StaticScreen.CHECKOUT_PREFERENCE_SCREEN, new StaticScreenEntry(PaymentSettingsActivity.class));
        sStaticScreens.put(StaticScreen.DASHBOARD, new StaticScreenEntry(DashboardActivity.class));
        sStaticScreens.put(StaticScreen.VERIFICATION_SCREEN, new StaticScreenEntry(MainActivity.class));
    }

    private Map<String,Screen> mScreens;

    private String mOrderTotal;

    private List<Reader> mReaders;

    private Notification mUnmatchedReaderNotification;

    private Map<String,String> mTransactionMessages;

    /**
     * Transient because the helper is not part of the saved state. readObject creates it again
     * after deserialization.
     */
    private transient JsonHelper mJsonHelper = JsonHelperFactory.getParser();

    private LastTransaction mLastTransaction;

    /**
     * Initialise all screen data and save the RpcResult for later use.
     *
     * @param resultJson JSON to be parsed for screen data.
     *
     * @return             String representing the first screen to show to the user.
     *
     * @throws JsonParsingException when unable to parse any of the passed screen data.
     */
    public String createScreens(final String resultJson) throws JsonParsingException {
        // Null or empty JSON is rejected before parsing, and existing state is left unchanged.
        if (TextUtils.isEmpty(resultJson)) {
            Log.w("Not creating screens from empty/null JSON.");
            throw new JsonParsingException("Cannot create screens from empty json", null);
        }
        // If parsing throws, no field has been changed yet, because every assignment comes after
        // this line.
        final RpcResult result = mJsonHelper.parseResult(resultJson);
        // Replaces all screens from any earlier call. addScreens merges instead.
        mScreens = result.getScreenMap();
        // The total is formatted once, using the order's currency at the time of this call.
        mOrderTotal = formatTotalAmount(result.getTotal());
        mReaders = result.getReaders();
        mUnmatchedReaderNotification = result.getNotificationUnmatchedReader();
        mTransactionMessages = result.getEmvErrors();
        mLastTransaction = result.getLastTransaction();

        final String nextScreenToShow = getShowScreenName(result);

        return nextScreenToShow;
    }

    /**
     * Creates a Fragment for the given screen name.
     *
     * @param screenName Screen name to create a Fragment for.
     * @return Corresponding Fragment for the given {@code screenName}. If no such screen was
     * found, null is returned.
     */
    public Fragment getScreen(final String screenName) {
        // createScreens must have succeeded first. Until then mScreens is null, and this method,
        // getScreenData and addScreens would throw NullPointerException.
        if (screenName != null && mScreens.containsKey(screenName)) {
            return CheckoutFragmentFactory.createScreenFragment(mScreens.get(screenName), this);
        }
        return null;
    }

    /**
     * Returns the Screen entry for the given ref.
     *
     * @param ref String representing the ref of the desired Screens
     * @return Screen instance matching the given {@code ref}
     */
    public Screen getScreenData(final String ref) {
        return mScreens.get(ref);
    }

    /**
     * Returns a StaticScreenEntry for a given reference. This is used to be able to replace certain
     * screens that have known references and static UIs that can't be provided in the Screen.ui
     * definition.
     *
     * @param ref The reference for which a StaticScreenEntry instance is requested.
     *
     * @return the StaticScreenEntry matching {@code ref}, or null if there is none
     */
    public static StaticScreenEntry getStaticScreenForRef(final String ref) {
        StaticScreenEntry screenEntry = null;
        if (ref != null) {
            try {
                // valueOf throws IllegalArgumentException for an unknown name. That is caught, so
                // the method returns null. For example, "dashboard" maps to DASHBOARD.
                StaticScreen staticScreen = StaticScreen.valueOf(ref.toUpperCase(Locale.ROOT));
                screenEntry = sStaticScreens.get(staticScreen);
            } catch (IllegalArgumentException e) {
                Log.w(String.format("Unknown static screen type: %s", ref));
            }
        }
        return screenEntry;
    }

    public String getOrderTotal() {
        return mOrderTotal;
    }

    public List<Reader> getReaders() {
        return mReaders;
    }

    public Map<String, String> getTransactionMessages() {
        return mTransactionMessages;
    }

    private String formatTotalAmount(Integer total) {
        return LocalMoneyFormatUtils.formatAmount(BackendMoneyFormatUtils.toDouble(total), OrderModel.Instance().getCurrency());
    }

    public Notification getUnmatchedReaderNotification() {
        return mUnmatchedReaderNotification;
    }

    /**
     * Returns null on a parse failure and leaves mScreens unchanged. Only screens are merged: the
     * total, readers, messages and last transaction stay as createScreens set them.
     */
    public String addScreens(String resultJson) {
        RpcResult result;
        try {
            result = mJsonHelper.parseResult(resultJson);
        } catch (JsonParsingException e) {
            Log.e("Unable to parse a screen sorry! :( ", e);
            return null;
        }
        for (Screen s : result.getScreenMap().values()) {
            // Screens are keyed by ref, so a screen with a ref that already exists replaces the
            // old one.
            mScreens.put(s.getRef(), s);
        }
        String nextScreenToShow = getShowScreenName(result);
        return nextScreenToShow;
    }

    private String getShowScreenName(RpcResult result) {
        String nextScreenToShow = result.getShowScreen();

        // An explicit show-screen wins. Otherwise the first listed screen is used, and the result
        // is null when there are no screens.
        if (nextScreenToShow == null && result.getScreens() != null && !result.getScreens().isEmpty()) {
            nextScreenToShow = result.getScreens().get(0).getRef();
        }
        return nextScreenToShow;
    }

    public LastTransaction getLastTransaction() {
        return mLastTransaction;
    }

    private void readObject(ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException {
        // Field initializers do not run on deserialization. Non-transient fields are restored
        // first, and then the parser is recreated, because otherwise it would be null.
        objectInputStream.defaultReadObject();
        mJsonHelper = JsonHelperFactory.getParser();
    }
}
