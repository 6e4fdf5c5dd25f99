/*
 * Callbacks through which the presenter drives the read card screen. They report unsupported
 * devices and cards, refresh the card UI, and start the reader setup or the troubleshooting. They
 * also prompt for Bluetooth, warn of a possible double transaction and show how to cancel a
 * transaction.
 */
package com.fenvevo.merchant.ui.Fragments;

import com.fenvevo.merchant.serverdriven.model.CardScheme;
import com.fenvevo.merchant.serverdriven.model.Notification;
import com.fenvevo.merchant.ui.Activities.BtTroubleshootingActivity;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.model.ConnectionMode;

/**
 * The read card screen as {@link com.fenvevo.merchant.presenter.CardReaderPresenter} drives it.
 */
public interface ReadCardUI {

    void handleUnsupportedDevice(CardReaderDevice device);

    void handleUnsupportedCard(Notification notification);

    void handleExpiredCard();

    void handleUnreadableCard();

    void initReadCardButton();

    void updateCardUi();

    void onEmvCheckoutStarted();

    /**
     * Takes the connection mode the reader setup should start in.
     */
    void startPinPlusSetup(ConnectionMode mode);

    /**
     * Takes the troubleshooting mode defined by BtTroubleshootingActivity.
     */
    void startTroubleshooting(BtTroubleshootingActivity.Mode mode);

    void showPinPlusSetupButton(boolean show);

    void promptForBluetooth();

    /**
     * Receives the scheme, the card details and the minutes since the last transaction, for the
     * dialog to show.
     */
    void showDoubleTransactionDialog(CardScheme cardScheme, CardReaderDevice.CardInfo cardDetails, long minutesSinceLastTransaction);

    void showTxCancelPowerOffInstructions();

    void showTxCancelInProgressInstructions();
}
