/*
 * Tracks whether the current reader, PINPLUS_GMX or PINPLUS_AIR, still needs setup, and starts
 * Bluetooth scans and firmware checks for it. Reader type and saved connection preferences come
 * from CoreState. Scans and aborts go to the PinPlusBTSmartDiscoveryController singleton. A
 * firmware check posts an rpc action, and its response handler writes the result into the
 * FirmwareUpdateInfoModel singleton. Every method reads this shared global state, so each result
 * depends on what it holds at call time.
 */
package com.fenvevo.merchant.helpers;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import androidx.annotation.NonNull;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.FirmwareUpdateInfoModel;
import com.fenvevo.merchant.Network.rpcActions.rpcActionGetFirmwareUpdateInfo;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetFirmwareUpdateInfo;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.controllers.PinPlusBTSmartDiscoveryController;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.util.OSUtils;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;

/**
 * A helper class for handling a pinplus card reader: Bluetooth scanning, firmware update checks
 * and checking whether the reader still needs to be set up via
 * {@link com.fenvevo.readerlib.model.ConnectionMode#CABLE} or {@link
 * com.fenvevo.readerlib.model.ConnectionMode#BLUETOOTH_SMART}.
 */
public class PinPlusReaderHelper {
    /**
     * Compared together with AIR_VENDOR_ID in isAirUbsDevice; a USB device counts as an Air reader
     * only when both ids match.
     */
    private static final int AIR_PRODUCT_ID = 0x100;
    private static final int AIR_VENDOR_ID = 0xfff0;

    /**
     * restarts a Bluetooth scan for the current reader type, passing the saved GMX Bluetooth
     * address to the discovery controller
     */
    public void startPinPlusBTRescan() {
        String savedBluetoothAddress = CoreState.Instance().getUserPreferences()
                .getPinPlusGmxBtSmartAddress();

        PinPlusBTSmartDiscoveryController discoveryController = PinPlusBTSmartDiscoveryController
                .getInstance();
        // The reader type is read from CoreState at call time and sent with the saved GMX address
        // to the shared controller instance.
        discoveryController.startScan(CoreState.getReaderType(), savedBluetoothAddress);
    }

    /**
     * aborts the scan, notifying the given listener
     */
    public void abortBTScan(
            final PinPlusBTSmartDiscoveryController.ScanAbortListener scanAbortListener) {
        // The listener is passed straight to the controller, so the abort is reported there and
        // not by a return value.
        PinPlusBTSmartDiscoveryController.abortScan(scanAbortListener);
    }

    /**
     * Requests firmware update info for the given reader if a check is due, otherwise resets the
     * notification flag when the mandatory deadline is soon.
     */
    public static void checkForFirmwareUpdates(final CardReaderDeviceInfo readerDeviceInfo) {

        // The model decides whether a check is due for this reader; a request is posted only in
        // that case.
        if (FirmwareUpdateInfoModel.Instance()
                .shouldCheckForUpdates(readerDeviceInfo)) {
            // Construct and send new action
            rpcActionGetFirmwareUpdateInfo
                    firmwareUpdateAction = new rpcActionGetFirmwareUpdateInfo(readerDeviceInfo);
            // The URL must be set on the action before postAction, so the request goes to the
            // TXGW_READER_FW endpoint.
            EndpointResolver.setActionUrlForApi(firmwareUpdateAction, Directive.Api.TXGW_READER_FW);

            // The handler is built without a progress dialog, so its onEvent only routes the
            // response: onSuccess, or showErrorMessage (empty here) followed by onError.
            rpcManager.Instance().postAction(firmwareUpdateAction,
                    new RpcEventProgressHelper.ResponseProgressHandler<rpcEventGetFirmwareUpdateInfo>() {

                        @Override
                        public void onSuccess(
                                @NonNull final rpcEventGetFirmwareUpdateInfo response) {
                            // An up-to-date answer marks this reader as having no update;
                            // otherwise the returned firmware info is stored for it.
                            if (response.getFirmwareInfo().isUpToDate()) {
                                FirmwareUpdateInfoModel
                                        .Instance().setNoUpdateAvailable(readerDeviceInfo);
                            } else {
                                FirmwareUpdateInfoModel.Instance()
                                        .updateFirmwareInfo(readerDeviceInfo,
                                                response.getFirmwareInfo());
                            }
                        }

                        @Override
                        public void onError(final rpcEvent response) {
                            // Failures are only logged; no toast appears, and the model is left
                            // unchanged.
                            Log.e("Error accessing firmware update API", response.getTechnicalErrorMessage());
                        }

                        @Override
                        public void showErrorMessage(final rpcEvent response) {
                            // Intentionally do nothing
                        }
                    });

        } else {

            // When no check is due but the mandatory deadline is close, the notified flag is
            // cleared so the user can be told again.
            if (FirmwareUpdateInfoModel.Instance().isMandatoryDeadlineSoon()) {
                FirmwareUpdateInfoModel.Instance().setUserWasNotified(false);
            }

        }

    }

    /**
     * GMX needs setup only while no connection mode is stored. Air needs it according to its
     * stored mode. Any other reader type, and any Air mode besides CABLE or BLUETOOTH_SMART
     * (NOT_SET included), throws IllegalStateException.
     */
    public static boolean isSetupRequired() {
        final ReaderType readerType = CoreState.getReaderType();

        switch (readerType) {
            case PINPLUS_GMX: {
                final ConnectionMode gmxConnectionMode = CoreState.Instance().getUserPreferences()
                        .getPinPlusGmxConnectionMode();
                return gmxConnectionMode == ConnectionMode.NOT_SET;
            }
            case PINPLUS_AIR: {
                final ConnectionMode airConnectionMode = CoreState.Instance().getUserPreferences()
                        .getPinPlusAirConnectionMode();
                switch (airConnectionMode) {
                    case CABLE: {
                        // Cable mode counts as set up only while the Air device is attached and
                        // permitted at this moment, so unplugging it makes setup required again.
                        final UsbManager usbManager = (UsbManager) CoreState.Instance().getContext()
                                .getSystemService(Context.USB_SERVICE);
                        final UsbDevice usbDevice = OSUtils.retrieveConnectedUsbDevice(
                                CoreState.Instance().getContext());
                        // The null check must come first, because the id comparison and the
                        // permission query both dereference the device. Example: a device with the
                        // right vendor id but another product id returns true.
                        return usbDevice == null || !isAirUbsDevice(usbDevice) || !usbManager
                                .hasPermission(usbDevice);
                    }
                    case BLUETOOTH_SMART:
                        // Bluetooth mode counts as set up once an Air Bluetooth address is stored.
                        return CoreState.Instance().getUserPreferences()
                                .getPinPlusAirBtSmartAddress() == null;
                    default:
                        throw new IllegalStateException(
                                "Not a valid connectionMode: " + airConnectionMode);
                }
            }
            default:
                throw new IllegalStateException("Not a valid readerType:" + readerType);
        }
    }

    /**
     * Both ids must match the constants above; a match on only one of them gives false.
     */
    public static boolean isAirUbsDevice(final UsbDevice usbDevice) {
        return usbDevice.getVendorId() == AIR_VENDOR_ID && usbDevice.getProductId() == AIR_PRODUCT_ID;
    }
}
