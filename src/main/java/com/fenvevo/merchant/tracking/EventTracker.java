/*
 * Declares the analytics contract that screens and reader code use to report named events, screen
 * views and timings, along with the string constants used as categories, actions and labels. The
 * generic event and screen methods take the category explicitly, while helpers such as
 * checkoutEvent, pinPlusEvent or printerEvent take only the action and label. Timing calls come as
 * start and end pairs that return nothing and take no timer handle, so an implementation has to
 * hold the running timings itself between the two calls.
 */
package com.fenvevo.merchant.tracking;

import com.fenvevo.merchant.Models.TransactionStatus;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.model.ConnectionMode;

public interface EventTracker {

    /**
     * The category and the action share the value "settings", so a recorded value alone does not
     * show which constant produced it.
     */
    String SETTINGS  = "settings";
    String ACTION_SETTINGS  = "settings";
    String ACTION_OPENED  = "opened";
    String ACTION_USER_ABORTED  = "user_aborted";

    String TERMINAL  = "terminal";
    String ACTION_TIPPING_CHECKOUT  = "tipping_checkout";
    String REFERRAL  = "referral";
    String ACTION_REFUND_VIEW  = "refund_view";
    String ACTION_SUMMARY_VIEW  = "summary_view";
    String ACTION_DETAILS_VIEW  = "details_view";
    String ACTION_STATE_ITEM  = "state_item";

    String CATEGORY_COMPATIBILITY  = "compatibility";
    String ACTION_COMPATIBILITY_BUTTON  = "compatibility_button";

    String  CATEGORY_CHECKOUT  = "checkout";
    String ACTION_VIRTUAL_TERMINAL  = "virtual_terminal";

    String  CATEGORY_AFFILIATE  = "affiliate";
    String ACTION_SUMUP_CARD  = "sumup_card";
    String ACTION_CALCULATE_FEES_BUTTON  = "calculate_fees";

    String LABEL_ICON  = "icon";

    String  CATEGORY_PRINTER  = "printer";
    /**
     * Unlike the other values, this one is upper case and contains a plus sign.
     */
    String CATEGORY_PIN_PLUS  = "PIN+";
    String CATEGORY_RECEIPT_SCREEN  = "receipt_screen";
    String CATEGORY_TIPPING  = "tipping";
    String CATEGORY_WELCOME_SCREEN  = "welcome_screen";
    String CATEGORY_DRAWER  = "drawer";
    String CATEGORY_DOUBLE_TRANSACTION  = "double_transaction";
    String CATEGORY_ACCOUNT  = "account";
    String TX_HISTORY  = "history_list_screen";
    String ACTION_EMPLOYEES_SECTION  = "employees";
    String ACTION_FIRMWARE_NOTIFICATION  = "firmware_notification";


    void startSession(String startTimingLabel);


    void speedNegotiationEvent(String label, int currentSpeedIndex, int supportedSpeedIndex,
                               boolean success, long timing);

    void startReaderTiming(String label);

    void startReaderTiming(String category, String label);

    void endReaderTiming();

    void endReaderTiming(CardReaderDevice readerType);

    void screen(String screenLabel);

    void event(String category, String action);

    void event(String category, String action, String label);

    /**
     * The value is a boxed Long, so callers can pass null, whereas checkoutEvent takes a primitive
     * long and always sends a number.
     */
    void event(String category, String action, String label, Long value);

    void compatibilityEvent(String action);

    void compatibilityEvent(String action, Long deviceIndex);

    /**
     * ConnectionMode comes from the reader library, so reports can be split by how the PIN+ reader
     * is connected.
     */
    void pinPlusEvent(String action, ConnectionMode connectionMode);

    void pinPlusEvent(String action, ConnectionMode connectionMode, Long timing);

    void checkoutEvent(String action);

    void checkoutEvent(String action, String label);

    void checkoutEvent(String action, String label, long value);

    void startFullCheckoutTiming();

    void startWelcomeScreenTiming();

    void startCheckoutReaderTiming();

    /**
     * Takes a TransactionStatus between the start and end calls, so a status can be recorded
     * before the reader timing ends.
     */
    void recordCheckoutReaderTiming(TransactionStatus status);

    void endCheckoutReaderTiming();

    void setCardReaderForCheckoutReaderTiming(CardReaderDevice cardReaderDevice);

    void endWelcomeScreenTiming(String screenName);

    void endFullCheckoutTiming(TransactionStatus status);

    /**
     *
     * @param timingValue measured timing
     * @param metricName category name - i.e: checkout
     * @param step i.e: reader auth
     * @param label i.e: good
     */
    void networkTiming(long timingValue, String metricName, String step, String label);


    /**
     * The label comes before the action here, in the reverse of event(category, action, label);
     * this applies to every per-category helper below.
     */
    void printerEvent(String label, String action);

    void receiptScreenEvent(String label, String action);

    void receiptScreenEvent(String action);

    void welcomeScreenEvent(String label, String action);

    void welcomeScreenEvent(String action);

    void tippingEvent(String label, String action);

    void drawerEvent(String label, String action);
}
