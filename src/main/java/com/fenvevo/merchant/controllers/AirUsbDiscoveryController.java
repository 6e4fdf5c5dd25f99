/*
 * Checks for an attached USB device, confirms it is an Air reader and gets USB permission for it,
 * then reports the outcome on the CoreState bus. discover starts the flow: a missing or non-Air
 * device posts AirUsbConnectionFailedEvent with a reason, and a device that already has permission
 * posts AirUsbConnectionEvent at once. Otherwise handlePermission registers mUsbReceiver and asks
 * the system for permission, and the receiver later posts success or PERMISSION_DENIED. The device
 * is looked up once, in the constructor, so a controller acts on the device that was attached when
 * it was built.
 */
package com.fenvevo.merchant.controllers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.events.AirUsbConnectionEvent;
import com.fenvevo.merchant.events.AirUsbConnectionFailedEvent;
import com.fenvevo.merchant.helpers.PinPlusReaderHelper;
import com.fenvevo.merchant.util.OSUtils;

class AirUsbDiscoveryController {

    /**
     * The same action string is used in the permission PendingIntent and in the receiver's filter,
     * which is how the system's answer reaches mUsbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.fenvevo.merchant.USB_PERMISSION";

    private Context mContext;

    private final UsbDevice mDevice;

    /**
     * Handles the system's permission answer. It unregisters itself before posting either outcome,
     * so each registration in handlePermission is matched by one removal.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_USB_PERMISSION.equals(action)) {
                // If the extra is missing, this defaults to denied.
                boolean permissionGranted = intent.getBooleanExtra(
                        UsbManager.EXTRA_PERMISSION_GRANTED, false);
                if (permissionGranted) {
                    unregister();
                    CoreState.getBus().post(new AirUsbConnectionEvent());
                } else {
                    Log.w("Permission denied");
                    unregister();
                    CoreState.getBus()
                            .post(new AirUsbConnectionFailedEvent(
                                    AirUsbConnectionFailedEvent.Reason.PERMISSION_DENIED));
                }
            }
        }
    };

    AirUsbDiscoveryController() {
        mContext = CoreState.Instance().getContext();
        mDevice = OSUtils.retrieveConnectedUsbDevice(mContext);
    }

    void discover() {
        if (mDevice == null) {
            CoreState.getBus()
                    .post(new AirUsbConnectionFailedEvent(
                            AirUsbConnectionFailedEvent.Reason.NO_USB_DEVICE));
            return;
        }

        if (!PinPlusReaderHelper.isAirUbsDevice(mDevice)) {
            Log.w("UsbDevice plugged in is not an Air");
            CoreState.getBus()
                    .post(new AirUsbConnectionFailedEvent(
                            AirUsbConnectionFailedEvent.Reason.NO_AIR_USB_DEVICE));
            return;
        }

        handlePermission();
    }

    private void handlePermission() {
        UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

        if (!usbManager.hasPermission(mDevice)) {
            // the system fills in the answer's extras, so the intent is mutable and goes to this app only
            PendingIntent permissionIntent = PendingIntent.getBroadcast(mContext, 0,
                    new Intent(ACTION_USB_PERMISSION).setPackage(mContext.getPackageName()),
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            IntentFilter usbFilter = new IntentFilter(ACTION_USB_PERMISSION);
            // From API 33 an export flag can be passed; RECEIVER_NOT_EXPORTED limits the receiver
            // to broadcasts from this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mContext.registerReceiver(mUsbReceiver, usbFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                mContext.registerReceiver(mUsbReceiver, usbFilter);
            }
            // The answer arrives later as a broadcast to mUsbReceiver; discover returns before it
            // comes.
            usbManager.requestPermission(mDevice, permissionIntent);
        } else {
            CoreState.getBus().post(new AirUsbConnectionEvent());
        }
    }

    private void unregister() {
        mContext.unregisterReceiver(mUsbReceiver);
    }

}
