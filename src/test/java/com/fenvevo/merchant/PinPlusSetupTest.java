package com.fenvevo.merchant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.media.AudioTrack;
import android.view.View;
import android.widget.TextView;

import com.fenvevo.backend.PaymentBackend;
import com.fenvevo.merchant.Models.ManchesterPreferences;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.events.FirmwareFileLoadUpdateEvent;
import com.fenvevo.merchant.ui.Activities.PinPlusSetupActivity;
import com.fenvevo.merchant.ui.Activities.SumUpBaseActivity;
import com.fenvevo.merchant.ui.Fragments.ReadCardFragment;
import com.fenvevo.merchant.util.FeatureUtils;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.pinplus.manchester.negotiation.ManchesterUtil;

import de.iosphere.sumup.pinplus.manchesterlib.NativeManchesterWrapper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The PIN+ setup wizard for a reader on the audio cable, started by the read-card screen of a payment: the connection
 * through the Manchester modem stand-in, the troubleshooting screens, the negotiation of the link speed and the
 * firmware update, with the configuration, firmware info and files from the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PinPlusSetupTest.AudioOutput.class)
public class PinPlusSetupTest extends ProgramTest {

    /** The phone's audio output runs at 44.1 kHz (Robolectric's audio has no native sample rate). */
    @Implements(AudioTrack.class)
    public static class AudioOutput extends ShadowAudioTrack {
        @Implementation
        protected static int getNativeOutputSampleRate(int streamType) {
            // This fixes the sample rate that frequencyHz and the negotiation derive link
            // frequencies from.
            return 44100;
        }
    }

    /**
     * Package-private so PinPlusCableRulesTest plugs in the same reader.
     */
    static final long SERIAL = 123456789012L;
    static final String FIRMWARE = "1.0.37.8";

    private static PaymentBackend sBackend;

    @BeforeClass
    public static void startBackend() throws Exception {
        sBackend = ProgramHost.startBackend(PaymentBackend.READER_PIN_PLUS, null);
    }

    /**
     * The modem's line limits and the reader's state are static and outlive each test. This
     * restores a powered reader with a card and an unlimited line.
     */
    @After
    public void reset() {
        sBackend.setFirmwareRelease(null, 0);
        NativeManchesterWrapper.setLineLimits(Double.MAX_VALUE, Double.MAX_VALUE);
        NativeManchesterWrapper.setReaderPoweredOn(true);
        NativeManchesterWrapper.setCardInserted(true);
    }

    @Test
    public void setsUpReaderOnCableForReadCardScreen() {
        plugInReader();
        mHost.startPayment(ProgramHost.samplePayment());
        mHost.startRequested(PinPlusSetupActivity.class);

        mHost.tap(R.string.sumup_pp_setup_connect);
        // the app explains why it needs the microphone, then the system asks
        mHost.tap(R.string.sumup_btn_ok);
        // Only the microphone permission is requested.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, mHost.grantRequestedPermissions());
        mHost.tap(R.string.sumup_btn_ok);

        assertEquals(Activity.RESULT_OK, mHost.finishToCaller());
        // No troubleshooting screen appears, since the reader answered on the first try.
        assertEquals(Arrays.asList("PinPlusModeFragment", "PinPlusConnectFragment", "PinPlusSpeedNegotiationFragment",
                "PinPlusConnectionSuccessFragment"), mHost.setupScreens());
        assertTrue(lastScreen("PinPlusConnectionSuccessFragment").endsWith("Firmware version " + FIRMWARE));
        assertEquals(ConnectionMode.CABLE, CoreState.Instance().getUserPreferences().getPinPlusGmxConnectionMode());
        // the read-card screen goes on with the reader
        mHost.runUntil("the reader's info at the backend", () -> !ProgramHost.backendRequests("deviceInfo").isEmpty());
    }

    @Test
    public void guidesThroughTroubleshootingWhileReaderDoesNotAnswer() {
        // set up on the cable before (the microphone allowed), now switched off
        CoreState.Instance().getUserPreferences().setPinPlusGmxConnectionMode(ConnectionMode.CABLE);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        plugInReader();
        NativeManchesterWrapper.setReaderPoweredOn(false);
        mHost.startPayment(ProgramHost.samplePayment());
        mHost.tap(R.string.sumup_troubleshooting);
        mHost.startRequested(PinPlusSetupActivity.class);

        awaitScreen("PinPlusModeFragment");
        // Each failed connect try moves on to the next troubleshooting screen.
        for (String next : new String[]{"PinPlusPowerOnFragment", "PinPlusVolumeFragment", "PinPlusErrorFragment"}) {
            mHost.tap(R.string.sumup_pp_setup_connect);
            awaitScreen(next);
        }
        ProgramHost.setJackPlugged(false);
        ReaderLibManager readers = ReaderLibManager.getInstance(RuntimeEnvironment.getApplication());
        // Waits until the app sees the empty jack, so the next try reports the missing cable.
        mHost.runUntil("the jack to be empty", () -> !readers.isDevicePluggedIn());
        mHost.tap(R.string.sumup_pp_setup_connect);
        awaitScreen("PinPlusNoAudioCableFragment");
        NativeManchesterWrapper.setReaderPoweredOn(true);
        plugInReader();
        mHost.tap(R.string.sumup_pp_setup_connect);
        mHost.tap(R.string.sumup_btn_ok);

        assertEquals(Activity.RESULT_OK, mHost.finishToCaller());
        // Every troubleshooting screen is followed by a new connect try.
        assertEquals(Arrays.asList("PinPlusConnectFragment", "PinPlusModeFragment", "PinPlusConnectFragment",
                "PinPlusPowerOnFragment", "PinPlusConnectFragment", "PinPlusVolumeFragment", "PinPlusConnectFragment",
                "PinPlusErrorFragment", "PinPlusConnectFragment", "PinPlusNoAudioCableFragment",
                "PinPlusConnectFragment", "PinPlusSpeedNegotiationFragment", "PinPlusConnectionSuccessFragment"),
                mHost.setupScreens());
    }

    @Test
    public void offersNoTroubleshootingOnceTheReaderHasAnswered() {
        FeatureUtils.setFeature("sumup_new_troubleshooting_flow", true);
        mHost.plugInPinPlusCableReader();
        mHost.startPayment(ProgramHost.samplePayment());
        mHost.runUntil("the reader's info at the backend", () -> !ProgramHost.backendRequests("deviceInfo").isEmpty());
        // the payment goes on past the time after which a reader that has not answered gets the button
        ShadowSystemClock.advanceBy(Duration.ofSeconds(8));
        // Runs the main-loop messages that became due when the clock advanced.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        SumUpBaseActivity checkout = (SumUpBaseActivity) mHost.getCheckout().get();
        assertTrue(checkout.getCurrentFragment() instanceof ReadCardFragment);
        assertNull(ProgramHost.findButton(checkout.getWindow().getDecorView(), checkout.getString(R.string.sumup_troubleshooting)));
    }

    @Test
    public void negotiatesFastestLinkTheLineCarries() {
        // the line carries the phone's frames up to divider 14, the reader's up to divider 30
        NativeManchesterWrapper.setLineLimits(frequencyHz(14), frequencyHz(30));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        plugInReader();
        mHost.startPayment(ProgramHost.samplePayment());
        mHost.startRequested(PinPlusSetupActivity.class);

        mHost.tap(R.string.sumup_pp_setup_connect);
        mHost.tap(R.string.sumup_btn_ok);

        assertEquals(Activity.RESULT_OK, mHost.finishToCaller());
        // the configuration goes from dividers 36 (reader) and 20 (phone) towards 24 and 10
        assertTrue(lastScreen("PinPlusSpeedNegotiationFragment").contains("about 5 minutes"));
        // the reader's divider backs off by two from the first one that failed
        ManchesterPreferences dividers = CoreState.Instance().getUserPreferences().getManchesterPreferences();
        assertEquals(14, dividers.getTxDivider());
        assertEquals(31, dividers.getRxDivider());
    }

    @Test
    public void updatesFirmwareAfterCancelAndFailure() {
        sBackend.setFirmwareRelease("1.0.38.0", 10000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        plugInReader();
        mHost.startPayment(ProgramHost.samplePayment());
        Activity setup = mHost.startRequested(PinPlusSetupActivity.class).get();
        UploadScreen upload = new UploadScreen(setup);
        CoreState.getBus().register(upload);
        mHost.tap(R.string.sumup_pp_setup_connect);

        mHost.waitForDialog("the update offer", setup.getString(R.string.sumup_firmware_update_available));
        // as the upload goes on, the user presses back and goes on ("No"), then presses back again and cancels
        upload.mAtNextSteps.add(() -> pressBackAndAnswer(setup, R.string.sumup_btn_no));
        upload.mAtNextSteps.add(() -> pressBackAndAnswer(setup, R.string.sumup_btn_yes));
        mHost.tap(R.string.sumup_btn_ok);
        awaitScreen("PinPlusFirmwareUploadCancelledFragment");
        // the line fails during the next try
        upload.mAtNextSteps.add(() -> NativeManchesterWrapper.setLineLimits(0, Double.MAX_VALUE));
        mHost.tap(R.string.sumup_btn_retry);
        awaitScreen("PinPlusFirmwareUploadFailedFragment");
        NativeManchesterWrapper.setLineLimits(Double.MAX_VALUE, Double.MAX_VALUE);
        // Only the steps of the final, successful upload are counted.
        upload.mTexts.clear();
        mHost.tap(R.string.sumup_btn_retry);
        mHost.tap(R.string.sumup_btn_ok);

        assertEquals(Activity.RESULT_OK, mHost.finishToCaller());
        assertTrue(lastScreen("PinPlusConnectionSuccessFragment").endsWith("Firmware version 1.0.38.0"));
        // 100 blocks of 100 bytes on the cable, each one percent, the last one installing
        assertEquals(100, upload.mTexts.size());
        // Index 98 is the 99th step, at one percent each.
        assertEquals("99% Less than a minute remaining", upload.mTexts.get(98));
        assertEquals("100% Installing the update…", upload.mTexts.get(99));
    }

    /** What the firmware upload screen shows at each step of the progress; the user may act on it at once. */
    public static class UploadScreen {
        final Activity mSetup;
        final List<String> mTexts = new ArrayList<>();
        final List<Runnable> mAtNextSteps = new ArrayList<>();

        UploadScreen(Activity setup) {
            mSetup = setup;
        }

        /**
         * A priority below the default 0 lets the screen's own subscriber update tv_status first,
         * because EventBus delivers to higher priorities first within a thread mode.
         */
        @Subscribe(threadMode = ThreadMode.MAIN, priority = -1)
        public void onProgress(FirmwareFileLoadUpdateEvent event) {
            TextView status = mSetup.findViewById(R.id.tv_status);
            // the text's last line tells the time left
            mTexts.add(event.getProgressPercent() + "% " + status.getText().toString().replaceAll("(?s).*\n", ""));
            if (!mAtNextSteps.isEmpty()) {
                // Each action is removed as it runs, so it runs once, at a single step.
                mAtNextSteps.remove(0).run();
            }
        }
    }

    private static void pressBackAndAnswer(Activity activity, int answer) {
        activity.onBackPressed();
        // This is the dialog the back press just opened.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ProgramHost.findButton(dialog, activity.getString(answer)).performClick();
        // the click reaches the dialog's listener as a message on the main loop; the bus's poster, which runs this
        // answer, gives the loop back only once its time slice has passed, never on the paused clock: run it now
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the screen while time passes quickly: a reader that does not answer costs half a minute a try. */
    private void awaitScreen(String fragment) {
        List<String> screens = mHost.getScreens();
        // Only the last recorded screen is checked, so an earlier visit to the same screen does
        // not end the wait.
        mHost.runUntil(fragment, () -> screens.get(screens.size() - 1).startsWith(fragment), 200);
    }

    static void plugInReader() {
        // The reader is set before the jack reports the plug, so detection finds it.
        NativeManchesterWrapper.setReader(SERIAL, FIRMWARE, 90);
        ProgramHost.setJackPlugged(true);
    }

    private String lastScreen(String fragment) {
        String found = null;
        for (String screen : mHost.getScreens()) {
            // The colon stops one name from matching another that merely starts with it. The last
            // match wins, and null means the screen never appeared.
            if (screen.startsWith(fragment + ":")) {
                found = screen;
            }
        }
        return found;
    }

    /** The link frequency of a divider at this phone's sample rate. */
    static double frequencyHz(int divider) {
        // Uses the sample rate that AudioOutput fixes, so these limits line up with the dividers
        // the negotiation tries.
        return ManchesterUtil.calcFrequencyHz(ManchesterUtil.getDeviceSampleRate(), divider);
    }
}
