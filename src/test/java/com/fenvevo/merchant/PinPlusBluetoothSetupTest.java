/*
 * Runs the Bluetooth LE setup of a PIN+ through the payment flow and checks the rules of the scan
 * it relies on. Each test first adds advertising readers through mSetup. The setup test then
 * starts a payment, opens the setup activity it requests and taps connect, then checks the success
 * text and the stored connection preferences. The scan test calls the discovery controller
 * directly and compares the addresses in the first scan result event with the expected filtered
 * and ordered list.
 */
package com.fenvevo.merchant;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.fenvevo.merchant.controllers.PinPlusBTSmartDiscoveryController;
import com.fenvevo.merchant.events.PinPlusBluetoothScanResultEvent;
import com.fenvevo.merchant.helpers.ScannedPinPlusBluetoothDevice;
import com.fenvevo.merchant.managers.PreferencesManager;
import com.fenvevo.merchant.ui.Activities.PinPlusSetupActivity;
import com.fenvevo.merchant.ui.Fragments.PinPlusConnectionSuccessFragment;
import com.fenvevo.merchant.ui.Fragments.PinPlusSelectBtSmartDiscoveryFragment;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.pinplus.transport.BtSmartAirTransport;
import com.fenvevo.readerlib.pinplus.transport.BtSmartGmxTransport;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Bluetooth LE setup of a PIN+ as the read-card screen starts it when no reader is set up, and the rules of the
 * scan it rests on: which advertising readers are kept, and in which order they are offered.
 */
@RunWith(RobolectricTestRunner.class)
public class PinPlusBluetoothSetupTest extends ProgramTest {

    /**
     * Built on the inherited mHost when the test instance is created, so Bluetooth switching and
     * the added readers go through the same host that later drives the screens.
     */
    private final ReaderSetupHost mSetup = new ReaderSetupHost(mHost);

    @BeforeClass
    public static void startBackend() throws Exception {
        ProgramHost.startBackend("pin+", null);
    }

    @Test
    public void setsUpPinPlusOverBluetoothWhenNoReaderIsSetUp() {
        // Bluetooth must be on before the payment starts, or the setup has nothing to discover.
        mSetup.switchBluetooth(true);
        mSetup.addBleReader("PIN+ 100000000456", 100000000456L, "00:11:22:33:44:66",
                BtSmartGmxTransport.GMX_SERVICE_UUID, -60);

        // With no reader set up, starting the payment makes the read card screen request
        // PinPlusSetupActivity, which startRequested then launches.
        mHost.startPayment(ProgramHost.samplePayment());
        mHost.startRequested(PinPlusSetupActivity.class);
        mHost.waitForScreen(PinPlusSelectBtSmartDiscoveryFragment.class);
        mHost.tap(R.string.sumup_pp_setup_connect);
        PinPlusConnectionSuccessFragment success = mHost.waitForScreen(PinPlusConnectionSuccessFragment.class);

        assertEquals("Your card reader is ready.\nFirmware version 1.0.37.8", ProgramHost.statusText(success));
        PreferencesManager preferences = CoreState.Instance().getUserPreferences();
        // The setup stores both the mode and the address of the reader it connected to, so later
        // payments can reach it without a new scan.
        assertEquals(ConnectionMode.BLUETOOTH_SMART, preferences.getPinPlusGmxConnectionMode());
        assertEquals("00:11:22:33:44:66", preferences.getPinPlusGmxBtSmartAddress());
        mHost.tap(R.string.sumup_btn_ok);
        assertEquals(Activity.RESULT_OK, mHost.finishToCaller());
    }

    @Test
    public void scanKeepsReadersOfTheTypeHeardWellAndOffersTheStrongestFirst() {
        mSetup.switchBluetooth(true);
        mSetup.addBleReader("PIN+AIR 1", 1, "00:00:00:00:00:01", BtSmartAirTransport.AIR_PIN_SERVICE_UUID, -70);
        mSetup.addBleReader("PIN+AIR 2", 2, "00:00:00:00:00:02", BtSmartAirTransport.AIR_LITE_SERVICE_UUID, -50);
        mSetup.addBleReader("PIN+AIR 3", 3, "00:00:00:00:00:03", BtSmartAirTransport.AIR_V3_SERVICE_UUID, -85);
        // another type, too weak a signal, no name
        mSetup.addBleReader("PIN+ 4", 4, "00:00:00:00:00:04", BtSmartGmxTransport.GMX_SERVICE_UUID, -40);
        mSetup.addBleReader("PIN+AIR 5", 5, "00:00:00:00:00:05", BtSmartAirTransport.AIR_V3_SERVICE_UUID, -86);
        mSetup.addBleReader(null, 6, "00:00:00:00:00:06", BtSmartAirTransport.AIR_PIN_SERVICE_UUID, -30);

        // Trace of the first scan: the three Air readers at -50, -70 and -85 are kept and offered
        // strongest first (2, 1, 3). Reader 4 is dropped for its GMX type even at -40, reader 5 is
        // dropped at -86, and reader 6 is dropped for having no name even at -30.
        assertEquals(Arrays.asList("00:00:00:00:00:02", "00:00:00:00:00:01", "00:00:00:00:00:03"), scan(null));
        // looking for the reader set up before
        assertEquals(Arrays.asList("00:00:00:00:00:01"), scan("00:00:00:00:00:01"));
    }

    /** The addresses of the Air readers a scan offers, as the setup lists them. */
    private List<String> scan(String address) {
        // Recording starts before the scan, so a result posted at once is not missed.
        List<Object> events = ProgramHost.recordBusEvents();
        PinPlusBTSmartDiscoveryController.getInstance().startScan(ReaderType.PINPLUS_AIR, address);
        // Waits for any event, then reads events.get(0) as the scan result, so the scan result has
        // to be the first event posted after recording starts.
        mHost.runUntil("the scan result", () -> !events.isEmpty());
        List<String> addresses = new ArrayList<>();
        for (ScannedPinPlusBluetoothDevice device : ((PinPlusBluetoothScanResultEvent) events.get(0)).getDevices()) {
            addresses.add(device.getAddress());
        }
        return addresses;
    }
}
