/*
 * Drives the reader setup that a payment's read-card screen asks for when it needs a PIN+ Air.
 * Each test first shapes the device through mSetup: Bluetooth and location switches, a Bluetooth
 * LE reader advertising the Air PIN service, and plugged USB devices. It then starts a sample
 * payment, launches the activity the checkout requested, and moves on by waiting for fragment
 * classes and tapping buttons by their string resource. Outcomes are read from the user
 * preferences in CoreState, the shadowed Bluetooth device, the screens the host recorded, and the
 * Bluetooth switch history. The feature flag for the new troubleshooting flow is reset after every
 * test, so a test that turns it on cannot leak into the next.
 */
package com.fenvevo.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.view.MenuItem;

import com.fenvevo.merchant.managers.PreferencesManager;
import com.fenvevo.merchant.ui.Activities.BtTroubleshootingActivity;
import com.fenvevo.merchant.ui.Activities.PinPlusSetupActivity;
import com.fenvevo.merchant.ui.Activities.SumUpBaseActivity;
import com.fenvevo.merchant.ui.Fragments.BtTroubleshootingRetryFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusBtMoreHelpFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusBtScanFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusBtSmartErrorFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusBtToggleFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusConnectionSuccessFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusNoAirUsbDeviceFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusNoLocationFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusNoUsbCableFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusSelectBtSmartDiscoveryFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusUsbPermissionRequiredFragment;
import com.fenvevo.merchant.ui.Fragments.ReadCardFragment;
import com.fenvevo.merchant.util.FeatureUtils;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.pinplus.transport.BtSmartAirTransport;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;

/**
 * The setup of a PIN+ Air as the read-card screen of a payment starts it, over Bluetooth LE (the reader stand-in
 * behind Robolectric's Bluetooth shadows) and over USB, with the troubleshooting around it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ReaderSetupHost.UsbPermissionDialog.class, ReaderSetupHost.UsbReaderConnection.class})
public class AirSetupTest extends ProgramTest {

    // The same serial serves the Bluetooth reader and the USB reader, and the retry message in
    // offersRetryOrNewReaderWhenTheReaderIsNotFound names the reader by its last digits, 123.
    private static final long AIR_SERIAL = 100000000123L;
    // The advertised name, "PIN+AIR 100000000123", is what the successful setup must store as the
    // Air's device name.
    private static final String AIR_NAME = "PIN+AIR " + AIR_SERIAL;
    // The address the successful Bluetooth setup must store, and the address airSetUpBefore stores
    // for a reader that is then never added to mSetup.
    private static final String AIR_ADDRESS = "00:11:22:33:44:55";

    // Wraps the host inherited from ProgramTest, so setup helpers and screen helpers act on the
    // same app.
    private final ReaderSetupHost mSetup = new ReaderSetupHost(mHost);

    // The backend starts once for the whole class, with the "air" profile, so every test shares
    // one server.
    @BeforeClass
    public static void startBackend() throws Exception {
        ProgramHost.startBackend("air", null);
    }

    // Runs after every test, including tests that never touched the flag, so each test starts with
    // the new troubleshooting flow off.
    @After
    public void reset() {
        FeatureUtils.setFeature("sumup_new_troubleshooting_flow", false);
    }

    @Test
    public void setsUpAirOverBluetoothWhenNoReaderIsSetUp() {
        // Bluetooth starts off, so the wizard must get it switched on before any scan can find the
        // reader.
        mSetup.switchBluetooth(false);
        ReaderSetupHost.BleReader air = mSetup.addBleReader(AIR_NAME, AIR_SERIAL, AIR_ADDRESS,
                BtSmartAirTransport.AIR_PIN_SERVICE_UUID, -60);

        mHost.startPayment(ProgramHost.samplePayment());
        // Launches the setup activity the checkout asked for, since the payment itself only
        // requests it.
        mHost.startRequested(PinPlusSetupActivity.class);
        // the system's dialog switched Bluetooth on, the scan found the reader
        mHost.waitForScreen(PinPlusSelectBtSmartDiscoveryFragment.class);
        // Picks the reader the scan found on the discovery screen, which starts pairing and
        // connecting.
        mHost.tap(R.string.sumup_pp_setup_connect);
        PinPlusConnectionSuccessFragment success = mHost.waitForScreen(PinPlusConnectionSuccessFragment.class);

        // The firmware version in the status text comes from the connected reader through the
        // setup, not from preferences.
        assertEquals("Your card reader is ready.\nFirmware version 1.0.37.8", ProgramHost.statusText(success));
        // The setup leaves the reader bonded, not only connected.
        assertEquals(BluetoothDevice.BOND_BONDED, air.mDevice.getBondState());
        PreferencesManager preferences = CoreState.Instance().getUserPreferences();
        assertEquals(AIR_ADDRESS, preferences.getPinPlusAirBtSmartAddress());
        assertEquals(AIR_NAME, preferences.getPinPlusBluetoothDeviceName(ReaderType.PINPLUS_AIR));
        // The connection mode is stored as Bluetooth LE, so a later payment looks for the reader
        // over Bluetooth rather than USB.
        assertEquals(ConnectionMode.BLUETOOTH_SMART, preferences.getPinPlusAirConnectionMode());
        mHost.tap(R.string.sumup_btn_ok);
        // Closes the setup and returns its result to the checkout; the read-card screen continues
        // only after this.
        assertEquals(Activity.RESULT_OK, mHost.finishToCaller());
        // the read-card screen takes the reader connected, and reads its device info again
        mHost.runUntil("the read-card screen to use the reader", () -> air.mDeviceInfoReads == 2);
        // Two device-info reads but only one GATT connection on the device, so the read-card
        // screen used the connection the setup opened rather than opening another.
        assertEquals(1, shadowOf(air.mDevice).getBluetoothGatts().size());
    }

    @Test
    public void troubleshootsWhenNoReaderIsFound() {
        // Bluetooth is on, but no reader is added, so every scan finds nothing.
        mSetup.switchBluetooth(true);

        mHost.startPayment(ProgramHost.samplePayment());
        mHost.startRequested(PinPlusSetupActivity.class);
        mHost.waitForScreen(PinPlusBtSmartErrorFragment.class);
        mHost.tap(R.string.sumup_pp_setup_help);
        mHost.waitForScreen(PinPlusBtToggleFragment.class);
        mHost.tap(R.string.sumup_pp_setup_restart_bt);
        mHost.waitForScreen(PinPlusBtMoreHelpFragment.class);

        // The scan screen appears twice: once before the error and once after the app restarted
        // Bluetooth from the toggle screen.
        assertEquals(Arrays.asList("PinPlusBtScanFragment", "PinPlusBtSmartErrorFragment", "PinPlusBtToggleFragment",
                "PinPlusBtScanFragment", "PinPlusBtMoreHelpFragment"), mHost.setupScreens());
        // on, then off and on again by the app
        assertEquals(Arrays.asList(BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON),
                mSetup.getBluetoothSwitches());
    }

    // Bluetooth is on and a reader is advertising, so the only thing that can stop the scan is
    // location being off.
    @Test
    public void asksForLocationWhenItIsOff() {
        mSetup.switchBluetooth(true);
        mSetup.switchLocation(false);
        mSetup.addBleReader(AIR_NAME, AIR_SERIAL, AIR_ADDRESS, BtSmartAirTransport.AIR_PIN_SERVICE_UUID, -60);

        mHost.startPayment(ProgramHost.samplePayment());
        mHost.startRequested(PinPlusSetupActivity.class);

        PinPlusNoLocationFragment noLocation = mHost.waitForScreen(PinPlusNoLocationFragment.class);
        // The status text must equal the plain resource string, with nothing appended.
        assertEquals(noLocation.getString(R.string.sumup_pp_setup_no_location), ProgramHost.statusText(noLocation));
    }

    @Test
    public void setsUpAirOnUsb() {
        // Setting the Air to cable mode before the payment makes the setup go to USB screens
        // instead of a Bluetooth scan.
        CoreState.Instance().getUserPreferences().setPinPlusAirConnectionMode(ConnectionMode.CABLE);

        mHost.startPayment(ProgramHost.samplePayment());
        mHost.startRequested(PinPlusSetupActivity.class);
        mHost.waitForScreen(PinPlusNoUsbCableFragment.class);
        // A USB device whose vendor and product ids are not the Air's; the no-cable screen must
        // stay up after it is plugged in.
        UsbDevice keyboard = mSetup.plugInUsb(0x046d, 0xc31c, 1);
        mHost.waitForScreen(PinPlusNoUsbCableFragment.class);
        mHost.tap(R.string.sumup_pp_setup_connect);
        // Tapping connect with only that other device plugged in leads to the screen saying no Air
        // is attached by USB.
        mHost.waitForScreen(PinPlusNoAirUsbDeviceFragment.class);
        mSetup.unplugUsb(keyboard);
        // The Air's vendor and product ids, with the same serial as the Bluetooth reader.
        mSetup.plugInUsb(ReaderSetupHost.AIR_VENDOR_ID, ReaderSetupHost.AIR_PRODUCT_ID, AIR_SERIAL);
        mHost.waitForScreen(PinPlusNoAirUsbDeviceFragment.class);
        mHost.tap(R.string.sumup_pp_setup_connect);
        // the system fills in its answer, which reaches this app's receiver only
        mHost.runUntil("the USB permission dialog", () -> ReaderSetupHost.UsbPermissionDialog.sRequest != null);
        // The shadowed permission dialog keeps the pending intent the app passed with its request.
        PendingIntent request = ReaderSetupHost.UsbPermissionDialog.sRequest.mIntent;
        Intent answer = shadowOf(request).getSavedIntent();
        // The pending intent must be mutable, or the system could not add its answer to it.
        assertTrue((shadowOf(request).getFlags() & PendingIntent.FLAG_MUTABLE) != 0);
        // The answer intent names this app's package, so it can only be delivered here.
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), answer.getPackage());
        // Each registered receiver that listens for the answer's action must be registered as not
        // exported, so no other app can send it a fake answer.
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            assertTrue(!receiver.intentFilter.hasAction(answer.getAction())
                    || (receiver.flags & Context.RECEIVER_NOT_EXPORTED) != 0);
        }
        // Denying permission first must lead to the permission-required screen, from which connect
        // asks again.
        mSetup.answerUsbPermission(false);
        mHost.waitForScreen(PinPlusUsbPermissionRequiredFragment.class);
        mHost.tap(R.string.sumup_pp_setup_connect);
        mSetup.answerUsbPermission(true);
        PinPlusConnectionSuccessFragment success = mHost.waitForScreen(PinPlusConnectionSuccessFragment.class);

        assertEquals("Your card reader is ready.\nFirmware version 1.0.37.8", ProgramHost.statusText(success));
        // Cable mode is still stored after success, so the next payment uses USB again.
        assertEquals(ConnectionMode.CABLE, CoreState.Instance().getUserPreferences().getPinPlusAirConnectionMode());
    }

    @Test
    public void offersRetryOrNewReaderWhenTheReaderIsNotFound() {
        // Turns on the new troubleshooting flow, which the reset after this test turns off again.
        FeatureUtils.setFeature("sumup_new_troubleshooting_flow", true);
        mSetup.switchBluetooth(true);
        // A stored reader that mSetup never advertises, so the read-card screen cannot find it.
        airSetUpBefore();

        mHost.startPayment(ProgramHost.samplePayment());
        // The checkout asks for the troubleshooting activity instead of the setup wizard because a
        // reader is already stored.
        mHost.startRequested(BtTroubleshootingActivity.class);
        BtTroubleshootingRetryFragment retry = mHost.waitForScreen(BtTroubleshootingRetryFragment.class);
        assertEquals("Card reader 123 could not be found. Make sure it is switched on and close to your phone.",
                ProgramHost.statusText(retry));
        // Retry closes troubleshooting and returns to the read-card screen of the same checkout.
        mHost.tap(R.string.sumup_button_retry);
        mHost.finishToCaller();
        assertTrue(((SumUpBaseActivity) mHost.getCheckout().get()).getCurrentFragment() instanceof ReadCardFragment);
        // the read-card screen looks for the reader again, and after a while offers troubleshooting again
        mHost.startRequested(BtTroubleshootingActivity.class);
        mHost.waitForScreen(BtTroubleshootingRetryFragment.class);
        // Adding a new terminal closes troubleshooting and makes the checkout request the setup
        // wizard next.
        mHost.tap(R.string.sumup_pax_setup_add_terminal);
        mHost.finishToCaller();
        ActivityController<PinPlusSetupActivity> wizard = mHost.startRequested(PinPlusSetupActivity.class);

        // The wizard is told which reader type to set up, here the Air taken from the stored
        // setup.
        assertEquals(ReaderType.PINPLUS_AIR, wizard.getIntent().getSerializableExtra(PinPlusSetupActivity.EXTRA_READER_TYPE));
        mHost.waitForScreen(PinPlusBtScanFragment.class);
    }

    @Test
    public void troubleshootingButtonStartsTheSetup() {
        // Bluetooth on and a stored Air that is never advertised, as in the retry test, but the
        // flag is not turned on here.
        mSetup.switchBluetooth(true);
        airSetUpBefore();

        mHost.startPayment(ProgramHost.samplePayment());
        Activity checkout = mHost.getCheckout().get();
        // One-element array so the polling lambda can hand the found menu item back to the test.
        MenuItem[] troubleshooting = new MenuItem[1];
        mHost.runUntil("the troubleshooting button", () -> {
            // The options menu may not exist yet while the checkout starts, so the lambda checks
            // it for null before looking up the item.
            troubleshooting[0] = shadowOf(checkout).getOptionsMenu() == null ? null
                    : shadowOf(checkout).getOptionsMenu().findItem(R.id.menu_troubleshooting);
            return troubleshooting[0] != null && troubleshooting[0].isVisible();
        });
        // The click goes to the item's action view, as a user taps it, rather than selecting the
        // menu item.
        troubleshooting[0].getActionView().performClick();
        ActivityController<PinPlusSetupActivity> wizard = mHost.startRequested(PinPlusSetupActivity.class);

        // The wizard records that it was started from the checkout's troubleshooting button.
        assertEquals("checkout_sos", wizard.getIntent().getStringExtra(PinPlusSetupActivity.EXTRA_CALLER));
        mHost.waitForScreen(PinPlusBtScanFragment.class);
    }

    /** The Air was set up earlier, and is now out of range. */
    private void airSetUpBefore() {
        // Stores the same three preferences that setsUpAirOverBluetoothWhenNoReaderIsSetUp checks
        // after a successful setup.
        PreferencesManager preferences = CoreState.Instance().getUserPreferences();
        preferences.setPinPlusAirConnectionMode(ConnectionMode.BLUETOOTH_SMART);
        preferences.setPinPlusAirBtSmartAddress(AIR_ADDRESS);
        preferences.setPinPlusBluetoothDeviceName(ReaderType.PINPLUS_AIR, AIR_NAME);
    }
}
