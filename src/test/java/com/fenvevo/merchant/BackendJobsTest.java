/*
 * Checks backend work that runs beside the payment, each started from where the app starts it: a
 * settings change and its reply, a log entry from the reader library's thread, the token check
 * when the merchant comes back, the location fix sent with a request, and the referral share
 * callback. Most tests log in, trigger the job, then poll with runUntil until the test backend has
 * recorded the request, and compare its fields. The share test instead records bus events and runs
 * the main looper to deliver the broadcast.
 */
package com.fenvevo.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.fenvevo.backend.PaymentBackend;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcActions.rpcActionCheckToken;
import com.fenvevo.merchant.Network.rpcActions.rpcActionUpdateSettings;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetDetails;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.referral.AppShareReceiver;
import com.fenvevo.merchant.referral.AppSharedEvent;
import com.fenvevo.merchant.util.TimeUtils;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.model.BackendLogEvent;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The backend jobs beside the payment, each from its caller in the app against the backend stand-in: the merchant's
 * settings, the reader library's log, the access token check, the location every request carries; and the referral
 * share.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest extends ProgramTest {

    /**
     * The Robolectric application, used for permissions, the location service and the share
     * broadcast.
     */
    private final Application mApplication = RuntimeEnvironment.getApplication();

    /**
     * One backend for the class, with the chip and signature profile.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        ProgramHost.startBackend(PaymentBackend.READER_CHIP_AND_SIGNATURE, null);
    }

    @Test
    public void changedSettingReachesUserModel() {
        UserModel user = ProgramHost.logIn();

        // Changes the VAT setting and, from the details in the reply, updates the user model,
        // which is what the polling below waits for.
        rpcManager.Instance().postAction(rpcActionUpdateSettings.changeIncludingVat(true), true, null,
                (RpcEventProgressHelper.RpcEventHandler<rpcEventGetDetails>) event ->
                        user.setUserDetails(event.getUserDetails()));
        // Polls until the stored setting reads true, so the details from the reply have reached
        // the user model.
        mHost.runUntil("the merchant's details", user::getServerSetting_IncludingVat);

        // The merchant code and currency come from the same details as the setting.
        assertEquals("MTEST001", user.getMerchantCode());
        assertEquals("EUR", user.getServerCurrencyCode());
    }

    @Test
    public void readerLibraryLogReachesBackend() throws Exception {
        ProgramHost.logIn();
        // Gets the reader library manager from CoreState before the library logs.
        CoreState.Instance().get(ReaderLibManager.class);
        // A failure report of the shape the reader library sends, with an exception type and a
        // retry count.
        JSONObject failure = new JSONObject().put("chipsig_exception",
                new JSONObject().put("type", "java.lang.ArrayIndexOutOfBoundsException").put("lastRetries", 3));

        // the reader library logs from its detection thread
        Thread detection = new Thread(() -> CardReaderManager.getInstance().logToBackend(new BackendLogEvent(failure)));
        // Joining makes sure the log call has finished on the other thread before the test polls
        // for the entry.
        detection.start();
        detection.join();
        mHost.runUntil("the log entry", () -> !ProgramHost.backendRequests("log").isEmpty());

        JSONObject entry = ProgramHost.backendRequests("log").get(0);
        assertEquals("error", entry.getString("log_level"));
        // The message must arrive as the same JSON object, with level error.
        assertEquals(failure.toString(), entry.getJSONObject("message").toString());
    }

    @Test
    public void tokenIsCheckedWhenMerchantReturns() throws Exception {
        // Starts a payment and waits for the checkout request; no token check is made up to this
        // point.
        mHost.startPayment(ProgramHost.samplePayment());
        mHost.runUntil("the checkout", () -> !ProgramHost.backendRequests("checkout").isEmpty());
        assertTrue(ProgramHost.backendRequests("checkToken").isEmpty());

        // Leaving the app and coming back is what makes the app check the token.
        mHost.leaveAndReturn();
        mHost.runUntil("the token check", () -> !ProgramHost.backendRequests("checkToken").isEmpty());

        // The check carries the access token the login stored.
        assertEquals(ProgramHost.ACCESS_TOKEN, ProgramHost.backendRequests("checkToken").get(0).getString("accesstoken"));
        // Gives the reply 500 ms; a valid token must leave the user logged in.
        mHost.runUntil("a while", ProgramHost.deadline(Duration.ofMillis(500)));
        assertTrue(CoreState.Instance().get(UserModel.class).isLoggedIn());
    }

    @Test
    public void requestCarriesLatestLocation() throws Exception {
        // Location permission is granted first, so the app can read fixes.
        shadowOf(mApplication).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = mApplication.getSystemService(LocationManager.class);
        long now = System.currentTimeMillis();
        // An older GPS fix, 60 seconds before now, followed by a newer network fix.
        shadowOf(locations).simulateLocation(location(LocationManager.GPS_PROVIDER, 52.5200, 13.4050, now - 60_000));
        Location latest = location(LocationManager.NETWORK_PROVIDER, 48.1372, 11.5756, now);
        shadowOf(locations).simulateLocation(latest);
        // Logs in only after both fixes exist.
        ProgramHost.logIn();

        rpcManager.Instance().postAction(new rpcActionCheckToken());
        mHost.runUntil("the request", () -> !ProgramHost.backendRequests("checkToken").isEmpty());

        JSONObject sent = ProgramHost.backendRequests("checkToken").get(0).getJSONObject("location");
        // The request carries the newest fix, here from the network provider, not the GPS fix.
        assertEquals(48.1372, sent.getDouble("lat"), 1e-9);
        assertEquals(11.5756, sent.getDouble("lon"), 1e-9);
        // The timestamp is the newest fix's time, formatted by TimeUtils.
        assertEquals(TimeUtils.getGMTDateAndTime(now), sent.getString("time_stamp"));
    }

    @Test
    public void chosenShareTargetBecomesAppSharedEvent() throws Exception {
        // Starts recording bus events before the broadcast, so the event from the receiver is
        // caught.
        List<Object> events = ProgramHost.recordBusEvents();
        // Mutable so the chooser can add the chosen component to the intent.
        PendingIntent callback = PendingIntent.getBroadcast(mApplication, 0,
                new Intent(mApplication, AppShareReceiver.class), PendingIntent.FLAG_MUTABLE);

        // the system's chooser calls back with the app the merchant picked
        callback.send(mApplication, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT,
                new ComponentName("com.example.messenger", "com.example.messenger.ShareActivity")));
        // Runs the main looper so the broadcast is delivered and the receiver runs.
        shadowOf(Looper.getMainLooper()).idle();

        List<AppSharedEvent> shared = new ArrayList<>();
        // Keeps only share events, since other events can be recorded too.
        for (Object event : events) {
            if (event instanceof AppSharedEvent) {
                shared.add((AppSharedEvent) event);
            }
        }
        assertEquals(1, shared.size());
        // The shared app is the package of the chosen component.
        assertEquals("com.example.messenger", shared.get(0).getSharedApp());
    }

    private static Location location(String provider, double latitude, double longitude, long time) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Accuracy and time are set along with the position.
        location.setAccuracy(20);
        location.setTime(time);
        return location;
    }
}
