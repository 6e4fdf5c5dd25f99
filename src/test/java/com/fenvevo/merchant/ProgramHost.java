package com.fenvevo.merchant;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.datecs.audioreader.AudioReaderManager;
import com.fenvevo.backend.PaymentBackend;
import com.fenvevo.merchant.Models.ManchesterPreferences;
import com.fenvevo.merchant.Models.OrderModel;
import com.fenvevo.merchant.Models.ProductsModel;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.api.LoadSumUpPaymentsActivity;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.controllers.PinPlusBTSmartDiscoveryController;
import com.fenvevo.merchant.managers.PreferencesManager;
import com.fenvevo.merchant.ui.Activities.CheckoutAPIDrivenPageActivity;
import com.fenvevo.merchant.ui.Activities.SumUpBaseActivity;
import com.fenvevo.merchant.util.EnvironmentUtil;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.model.ConnectionMode;

import de.iosphere.sumup.pinplus.manchesterlib.NativeManchesterWrapper;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import toothpick.Toothpick;

/**
 * The program's host under Robolectric, doing what the system and the people around the app do: the backend stand-in
 * the app is pointed at, a caller app that starts LoadSumUpPaymentsActivity for a result, the main loop as time passes,
 * the activities the app starts for a result, a reader on the audio jack, and the taps and strokes of the merchant and
 * the customer. It notes each screen shown (and prints it, given a stream). More of the system's part (e.g. Bluetooth,
 * see ReaderSetupHost) joins the main loop through setSystemPart.
 */
class ProgramHost {

    static final String ACCESS_TOKEN = "merchant-access-token";
    /**
     * Wall-clock time, not app time: a single runUntil wait fails after 30 s, however far the main
     * loop has got.
     */
    private static final long TIMEOUT_MS = 30_000;

    private static PaymentBackend sBackend;

    private final Application mApplication = RuntimeEnvironment.getApplication();
    private final PrintStream mOut;
    private final List<String> mScreens = new ArrayList<>();
    // the activities of the payment, back to front: the entry, the checkout, the ones the checkout started in front
    private final List<ActivityController<? extends Activity>> mActivities = new ArrayList<>();
    private Runnable mSystemPart;
    /**
     * The app's milliseconds per 10 ms of wall time. The default of 10 keeps both clocks in step
     * until setSystemPart changes it.
     */
    private long mStepMs = 10;

    /**
     * Starts the backend stand-in for a merchant with the given reader and points the app at it. It must run before
     * the application starts (in a @BeforeClass), as the app reads the backend's URL when it starts.
     */
    static PaymentBackend startBackend(String reader, PrintStream log) throws IOException {
        // The backend is static so that it lives for the test class, across the hosts of its
        // tests.
        sBackend = new PaymentBackend(0, ACCESS_TOKEN, reader).start();
        sBackend.getServer().setLog(log);
        // The URL goes in through a system property, so it has to be set before the application
        // reads it.
        System.setProperty(EnvironmentUtil.BACKEND_URL_PROPERTY, sBackend.getUrl());
        return sBackend;
    }

    static void stopBackend() {
        sBackend.stop();
        // Cleared so that a later test class cannot reach a stopped backend through a stale URL.
        System.clearProperty(EnvironmentUtil.BACKEND_URL_PROPERTY);
    }

    /**
     * @param out where to print the screens shown and the result, null for nowhere
     */
    ProgramHost(PrintStream out) {
        mOut = out;
        // A fresh process: singletons of an earlier application in this JVM go (their receivers went with it)
        dropSingleton(CardReaderManager.class);
        dropSingleton(ReaderLibManager.class);
        dropSingleton(PinPlusBTSmartDiscoveryController.class);
        dropSingleton(ProductsModel.class);
        // Made fresh again here, so a test never sees state left by the test before it, even if
        // that test failed before close().
        rpcManager.reset();
        OrderModel.reset();
        if (sBackend != null) {
            // this run sees its own requests only
            sBackend.getServer().getRequests().clear();
        }
    }

    /** The process ends: the reader manager and request thread stop, the dependency scopes close. */
    void close() {
        ReaderLibManager.destroy();
        // replies still on their way (they arrive in the next run) find no one waiting for them
        rpcManager.Instance().clearResponseListeners();
        rpcManager.reset();
        OrderModel.reset();
        // Toothpick is reset last, after the code above that may still go through the current
        // scopes.
        Toothpick.reset();
    }

    private static void dropSingleton(Class<?> type) {
        try {
            Field instance = type.getDeclaredField("sInstance");
            instance.setAccessible(true);
            // Nulling the static field makes the next Instance() call build a new object.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The merchant is logged in, as after the login screen: the app holds the access token. */
    static UserModel logIn() {
        UserModel user = CoreState.Instance().get(UserModel.class);
        user.APIInformation().setAccessToken(ACCESS_TOKEN);
        return user;
    }

    /** The params of each request of the given method the backend stand-in got in this run, oldest first. */
    static List<JSONObject> backendRequests(String method) {
        List<JSONObject> params = new ArrayList<>();
        for (JSONObject request : sBackend.getServer().getRequests()) {
            // Requests without a method give "" from optString, so they are skipped. A request
            // without params adds null, because optJSONObject returns null for a missing key.
            if (method.equals(request.optString("method"))) {
                params.add(request.optJSONObject("params"));
            }
        }
        return params;
    }

    /** Notes each event posted on the app's bus from now on. */
    static List<Object> recordBusEvents() {
        BusRecorder recorder = new BusRecorder();
        // The recorder is never unregistered, so it keeps collecting until the bus goes away with
        // Toothpick.reset.
        CoreState.getBus().register(recorder);
        return recorder.mEvents;
    }

    public static class BusRecorder {
        /**
         * Copy-on-write lets the test iterate the list while the bus is adding to it, without a
         * ConcurrentModificationException.
         */
        final List<Object> mEvents = new CopyOnWriteArrayList<>();

        /**
         * Subscribing to Object takes events of every type. EventBus needs the class and the
         * method to be public.
         */
        @Subscribe
        public void onEvent(Object event) {
            mEvents.add(event);
        }
    }

    /** A payment request as an app that sells coffee beans would send it. */
    static Intent samplePayment() {
        Bundle additionalInfo = new Bundle();
        // The additional info travels as a nested Bundle, as the entry's extra expects it.
        additionalInfo.putString("order", "A-1001");
        return new Intent(RuntimeEnvironment.getApplication(), LoadSumUpPaymentsActivity.class)
                .putExtra(LoadSumUpPaymentsActivity.EXTRA_AMOUNT, "12.50")
                .putExtra(LoadSumUpPaymentsActivity.EXTRA_CURRENCY, "EUR")
                .putExtra(LoadSumUpPaymentsActivity.EXTRA_TITLE, "Coffee beans")
                .putExtra(LoadSumUpPaymentsActivity.EXTRA_AFFILIATE_KEY, "shop-affiliate-key")
                .putExtra(LoadSumUpPaymentsActivity.EXTRA_ACCESS_TOKEN, ACCESS_TOKEN)
                .putExtra(LoadSumUpPaymentsActivity.EXTRA_APP_ID, "com.example.shop")
                .putExtra(LoadSumUpPaymentsActivity.EXTRA_FOREIGN_TRANSACTION_ID, "shop-order-1001")
                .putExtra(LoadSumUpPaymentsActivity.EXTRA_ADDITIONAL_INFO, additionalInfo);
    }

    /** The Datecs EMV reader stand-in on the audio jack with a card in it; the app may record audio. */
    void plugInDatecsEmvReader() {
        // Permission is granted before the jack broadcast, so the app can record as soon as it
        // hears the plug.
        shadowOf(mApplication).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AudioReaderManager.setReader("DATECS EMV", "1.0.4", "DT10000001", 80);
        AudioReaderManager.setCard("4111111111111111", "JANE DOE", 12, 29);
        setJackPlugged(true);
    }

    /** The Datecs chip and signature reader stand-in of the given firmware on the audio jack; the card is set apart. */
    void plugInDatecsScrReader(String version) {
        shadowOf(mApplication).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AudioReaderManager.setReader("DATECS SCR", version, "DS10000001", 80);
        setJackPlugged(true);
    }

    /**
     * A PIN+ reader for the audio cable, switched on with a card in it, plugged into the jack; the preferences hold what
     * the setup wizard leaves for it (the cable, the link speed it negotiated).
     */
    void plugInPinPlusCableReader() {
        // The preferences and the reader state are set before the plug goes in, so that whatever
        // the jack broadcast sets off already finds the cable mode.
        PreferencesManager preferences = CoreState.Instance().getUserPreferences();
        preferences.setPinPlusGmxConnectionMode(ConnectionMode.CABLE);
        preferences.setManchesterPreferences(new ManchesterPreferences(10, 24, false));
        NativeManchesterWrapper.setReader(100000000042L, "1.0.37.8", 90);
        NativeManchesterWrapper.setReaderPoweredOn(true);
        NativeManchesterWrapper.setCardInserted(true);
        shadowOf(mApplication).grantPermissions(Manifest.permission.RECORD_AUDIO);
        setJackPlugged(true);
    }

    /** A plug with a microphone line put into the audio jack or pulled out of it, as the system tells the app. */
    static void setJackPlugged(boolean plugged) {
        // The broadcast is sticky, so a receiver registered after this call still gets the last
        // plug state. A state of 1 means plugged and 0 means unplugged.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)
                .putExtra("state", plugged ? 1 : 0).putExtra("microphone", 1));
    }

    /**
     * A card payment as the merchant and the customer make it: the caller's request, the read card button once the
     * reader is seen, the customer's signature, the receipt skipped.
     *
     * @return the extras of the result the caller gets
     */
    Bundle payByCard(Intent request) {
        payUntilReceipt(request).performClick();
        return awaitResult();
    }

    /** A card payment up to the settled success screen, whose skip button it returns. */
    View payUntilReceipt(Intent request) {
        startPayment(request);
        waitForView("the read card button", R.id.checkout_action_button).performClick();
        return signAndPay();
    }

    /** The customer signs and pays: the success screen's skip button once the screen has settled. */
    View signAndPay() {
        sign(waitForView("the signature screen", R.id.signature_widget_view));
        waitForView("the pay button", R.id.button_confirm).performClick();
        return awaitReceiptScreen();
    }

    /** The success screen's skip button, once the screen has settled. */
    View awaitReceiptScreen() {
        View skip = waitForView("the receipt screen", R.id.receipt_btn_skip);
        // The wait lasts 2 s of wall time while the main loop keeps stepping: about 200 steps at
        // most, or roughly 2 s of app time at the default step.
        runUntil("the success screen to settle", deadline(Duration.ofSeconds(2)));
        return skip;
    }

    /** The caller starts the entry for a result; the system starts the checkout the entry asks for. */
    void startPayment(Intent request) {
        // A new payment starts a new stack, so front() and getCheckout() never point at an earlier
        // payment's activities.
        mActivities.clear();
        ActivityController<LoadSumUpPaymentsActivity> entry =
                Robolectric.buildActivity(LoadSumUpPaymentsActivity.class, request).setup();
        mActivities.add(entry);
        // The entry may finish without starting the checkout, for example when it refuses the
        // request. In that case no checkout is built and getCheckout() stays null.
        runUntil("the checkout to start",
                () -> shadowOf(entry.get()).peekNextStartedActivityForResult() != null || entry.get().isFinishing());
        if (!entry.get().isFinishing()) {
            startRequested(CheckoutAPIDrivenPageActivity.class);
        }
    }

    /** The merchant leaves the app for a while (the system hides its UI) and comes back to the checkout. */
    void leaveAndReturn() {
        // This needs a checkout. With none, getCheckout() is null and this throws.
        getCheckout().pause().stop();
        mApplication.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        getCheckout().restart().resume();
    }

    /**
     * The activity of the given type that the activity in front started for a result (e.g. the reader setup), started
     * by the system in front of it; the caller goes to the background.
     */
    <T extends Activity> ActivityController<T> startRequested(Class<T> type) {
        // Only the head of Robolectric's started-for-result queue is checked. A different intent
        // waiting ahead of the wanted one makes this time out.
        ActivityController<? extends Activity> caller = front();
        ShadowActivity shadow = shadowOf(caller.get());
        runUntil(type.getSimpleName() + " to be started", () -> shadow.peekNextStartedActivityForResult() != null
                && type.getName().equals(shadow.peekNextStartedActivityForResult().intent.getComponent()
                .getClassName()));
        Intent intent = shadow.getNextStartedActivityForResult().intent;
        // As with the system, the caller is paused and stopped before the started activity is
        // created.
        caller.pause().stop();
        ActivityController<T> started = Robolectric.buildActivity(type, intent);
        // Setting the calling activity lets getCallingActivity() in the started activity return
        // the caller.
        shadowOf(started.get()).setCallingActivity(caller.get().getComponentName());
        started.setup();
        mActivities.add(started);
        return started;
    }

    /**
     * Runs until the activity in front finishes, then hands its result to its caller, which comes back unless the
     * result finished it too; returns the result code.
     */
    int finishToCaller() {
        ActivityController<? extends Activity> started = front();
        runUntil(started.get().getClass().getSimpleName() + " to finish", started.get()::isFinishing);
        ShadowActivity shadow = shadowOf(started.get());
        // The shadow was taken before destroy, so the result code and result intent can still be
        // read from it.
        started.pause().stop().destroy();
        mActivities.remove(started);
        ActivityController<? extends Activity> caller = front();
        // This follows the system's order: restart, then onActivityResult, then resume only if the
        // result did not finish the caller.
        caller.restart();
        shadowOf(caller.get()).receiveResult(started.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        if (!caller.get().isFinishing()) {
            caller.resume();
        }
        return shadow.getResultCode();
    }

    /** The user allows what the activity in front asks for (e.g. the microphone), once it asks; returns what it was. */
    String[] grantRequestedPermissions() {
        ShadowActivity inFront = shadowOf(front().get());
        // The last request is never cleared here, so a second call finds the same request at once
        // and answers it again.
        runUntil("a permission request", () -> inFront.getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = inFront.getLastRequestedPermission();
        // Permission is granted in the shadow first, so the activity's own checks agree with the
        // results it is given.
        shadowOf(mApplication).grantPermissions(request.requestedPermissions);
        // The array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every permission
        // asked for is reported as granted.
        int[] results = new int[request.requestedPermissions.length];
        front().get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return request.requestedPermissions;
    }

    /** Waits until the activity in front shows a screen of the given type, and returns it. */
    <T extends Fragment> T waitForScreen(Class<T> type) {
        Fragment[] screen = new Fragment[1];
        runUntil(type.getSimpleName(), () -> {
            // The activity in front must be a SumUpBaseActivity. Any other class makes this throw
            // ClassCastException.
            screen[0] = ((SumUpBaseActivity) front().get()).getCurrentFragment();
            // The screen must be resumed and have a view, so that callers can read its views at
            // once.
            return type.isInstance(screen[0]) && screen[0].isResumed() && screen[0].getView() != null;
        });
        return type.cast(screen[0]);
    }

    /** The status text of a reader setup screen. */
    static String statusText(Fragment screen) {
        return ((TextView) screen.getView().findViewById(R.id.tv_status)).getText().toString();
    }

    /**
     * The user taps the button with this label (or the icon with this description) on a dialog, else on the activity
     * in front, once it shows.
     */
    void tap(int label) {
        String text = mApplication.getString(label);
        View[] button = new View[1];
        runUntil("the button " + text, () -> {
            // Dialogs are searched before the activity. Only dialogs still showing count, because
            // the shadow also lists dismissed ones.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                button[0] = dialog.isShowing() ? findButton(dialog.getWindow().getDecorView(), text) : null;
                if (button[0] != null) {
                    return true;
                }
            }
            button[0] = findButton(front().get().getWindow().getDecorView(), text);
            return button[0] != null;
        });
        button[0].performClick();
    }

    static View findButton(View view, String text) {
        // A Button matches by its text. Any other view matches by its content description, and
        // only if it is clickable. Views that are not shown never match.
        if (view.isShown() && (view instanceof Button ? text.contentEquals(((Button) view).getText())
                : view.isClickable() && text.contentEquals(String.valueOf(view.getContentDescription())))) {
            return view;
        }
        // The search is depth-first and returns the first match in child order.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findButton(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs until the checkout ends, hands its result to the entry, and returns what the caller gets. */
    Bundle awaitResult() {
        // If the entry finished without starting a checkout, its result is read directly.
        if (getCheckout() != null) {
            finishToCaller();
        }
        ShadowActivity entry = shadowOf(mActivities.get(0).get());
        Intent result = entry.getResultIntent();
        // With no result intent or no extras, the caller is treated as getting an empty Bundle.
        Bundle extras = result != null && result.getExtras() != null ? result.getExtras() : new Bundle();
        // Any result code other than RESULT_OK is printed as RESULT_CANCELED.
        print("Result handed back: " + (entry.getResultCode() == Activity.RESULT_OK ? "RESULT_OK " : "RESULT_CANCELED ")
                + extras);
        return extras;
    }

    /** Waits for a dialog showing the given text, e.g. a message, and returns it. */
    Dialog waitForDialog(String what, String text) {
        Dialog[] found = new Dialog[1];
        runUntil(what, () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                TextView message = dialog.isShowing() ? dialog.findViewById(android.R.id.message) : null;
                // The text is matched as a substring of the dialog's standard message view. A
                // dialog without that view never matches.
                if (message != null && message.getText().toString().contains(text)) {
                    found[0] = dialog;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    List<String> getScreens() {
        return mScreens;
    }

    /** The fragments shown, each once, in order. */
    List<String> fragmentsShown() {
        List<String> fragments = new ArrayList<>();
        for (String screen : mScreens) {
            // The text after ":" is dropped. For example, "A: x", "B", "A: y" gives A, B.
            String fragment = screen.split(":")[0];
            if (!fragments.contains(fragment)) {
                fragments.add(fragment);
            }
        }
        return fragments;
    }

    /** The PIN+ setup's screens shown, each once in a row. */
    List<String> setupScreens() {
        List<String> screens = new ArrayList<>();
        for (String screen : mScreens) {
            String fragment = screen.split(":")[0];
            if (fragment.startsWith("PinPlus")
                    && (screens.isEmpty() || !fragment.equals(screens.get(screens.size() - 1)))) {
                screens.add(fragment);
            }
        }
        return screens;
    }

    /** The checkout, once the entry started it. */
    ActivityController<? extends Activity> getCheckout() {
        // The entry is index 0 and the checkout is index 1. Activities started after that sit
        // above them.
        return mActivities.size() > 1 ? mActivities.get(1) : null;
    }

    /** The activity in front. */
    ActivityController<? extends Activity> front() {
        return mActivities.isEmpty() ? null : mActivities.get(mActivities.size() - 1);
    }

    View waitForView(String what, int id) {
        View[] view = new View[1];
        runUntil(what, () -> {
            // The view is looked up in the checkout even when another activity is in front. It
            // only counts once it is shown and enabled.
            view[0] = getCheckout().get().findViewById(id);
            return view[0] != null && view[0].isShown() && view[0].isEnabled();
        });
        return view[0];
    }

    /** The text of a view of the checkout. */
    String checkoutText(int id) {
        return ((TextView) getCheckout().get().findViewById(id)).getText().toString();
    }

    /** A short stroke across the view, as a finger draws it. */
    static void sign(View view) {
        long time = SystemClock.uptimeMillis();
        float[][] points = {{40, 60}, {80, 20}, {120, 90}, {160, 30}, {200, 70}};
        for (int i = 0; i < points.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Events are 20 ms apart in event time: down at t, three moves, up at t + 80. The
            // app's clock does not move during the stroke.
            MotionEvent event = MotionEvent.obtain(time, time + i * 20, action, points[i][0], points[i][1], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    static BooleanSupplier deadline(Duration duration) {
        // This uses the wall clock, so how much app time passes depends on the step in use.
        long end = System.currentTimeMillis() + duration.toMillis();
        return () -> System.currentTimeMillis() >= end;
    }

    /**
     * From now on the system does this part at each step of the main loop, and stepMs of the app's time pass for each
     * 10 ms here (the app's timeouts pass faster).
     */
    void setSystemPart(Runnable part, long stepMs) {
        mSystemPart = part;
        // For example, a stepMs of 50 runs the app's clock five times faster than the wall clock.
        mStepMs = stepMs;
    }

    /** Runs the main loop as time passes until done, doing the system's part, noting each screen shown. */
    void runUntil(String what, BooleanSupplier done) {
        runUntil(what, done, mStepMs);
    }

    /** As runUntil(what, done), with stepMs of the app's time passing for each 10 ms here (waits quicker). */
    void runUntil(String what, BooleanSupplier done, long stepMs) {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        // The screen is noted and the condition checked before the first step, so a condition that
        // is already true returns without running the loop.
        noteScreen();
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for " + what + "; screens: " + mScreens);
            }
            // The main looper runs first, then the system's part reacts to what the app did, and
            // then the screen is noted.
            ShadowLooper.idleMainLooper(stepMs, TimeUnit.MILLISECONDS);
            if (mSystemPart != null) {
                mSystemPart.run();
            }
            noteScreen();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void noteScreen() {
        // Screens are only noted while a checkout exists. The entry's screens are not recorded.
        if (getCheckout() == null) {
            return;
        }
        Activity shown = front().get();
        Fragment fragment = ((SumUpBaseActivity) shown).getCurrentFragment();
        if (fragment == null) {
            return;
        }
        // the checkout's instruction, or the status of a screen in front of it
        TextView instruction = shown.findViewById(front() == getCheckout() ? R.id.reader_instruction : R.id.tv_status);
        String screen = fragment.getClass().getSimpleName()
                + (instruction != null && instruction.isShown() ? ": " + instruction.getText() : "");
        // Only a change counts, so a screen shown over many steps is noted once.
        if (mScreens.isEmpty() || !screen.equals(mScreens.get(mScreens.size() - 1))) {
            mScreens.add(screen);
            print("Screen: " + screen);
        }
    }

    private void print(String line) {
        if (mOut != null) {
            mOut.println(line);
        }
    }
}
