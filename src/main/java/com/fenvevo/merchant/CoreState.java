/*
 * Holds process-wide application state as a singleton that constructing the class publishes
 * through Instance(). Construction runs the setup steps in a fixed order: it sets logging levels,
 * opens a Toothpick dependency scope, configures the global image loader, picks an image
 * directory, builds an EventBus, creates the checkout and payment controllers, registers memory
 * and configuration callbacks, sets feature flags and loads the production endpoint URLs. Most
 * static accessors read through Instance(), so they fail with a NullPointerException if called
 * before init has run. Reader queries combine the selected reader type from the scope's UserModel
 * with connection modes kept in preferences.
 */
package com.fenvevo.merchant;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.fenvevo.android.logging.LogConfig;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.rpcActions.rpcActionLog;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.Reporting.HockeyUtil;
import com.fenvevo.merchant.controllers.CheckoutFlowController;
import com.fenvevo.merchant.controllers.PaymentController;
import com.fenvevo.merchant.helpers.PythiaHelper;
import com.fenvevo.merchant.helpers.VatRateHelper;
import com.fenvevo.merchant.managers.PreferencesManager;
import com.fenvevo.merchant.util.EnvironmentUtil;
import com.fenvevo.merchant.util.FeatureUtils;
import com.fenvevo.merchant.util.OSUtils;
import com.fenvevo.merchant.util.StringUtils;
import com.fenvevo.merchant.util.TimeUtils;
import com.fenvevo.merchant.util.Utils;
import com.fenvevo.readerlib.model.BackendLogEvent;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;

import java.io.File;
import java.io.Serializable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import toothpick.Scope;
import toothpick.Toothpick;
import toothpick.config.Module;

public class CoreState {

    private final Scope mScope;
    private Context mContext;
    private String mEnvironmentName;
    private String mApiBaseUrl;
    private String mApiTransactionGatewayUrl;
    private String mApiDashboardUrl;
    private String mPosUrl;
    private boolean mSecureGrpcConnection;
    private String mApiTriangleUrl;
    /**
     * One fixed base URL shared by every environment, unlike the other URL fields, which setUrls
     * fills.
     */
    private static final String STATIC_URL = "https://static.fenvevo.com/";
    private String mResetPasswordUrl;
    private PreferencesManager mUserPreferences = null;

    private PaymentController mPaymentController;
    private CheckoutFlowController mCheckoutFlowController;

    /**
     * Assigned as the very first step of the constructor; constructing another CoreState replaces
     * it, and the static accessors then read the newer object.
     */
    private static CoreState sInstance = null;

    /**
     * After construction this is an absolute path, or the package name as a last fallback, always
     * ending in File.separator.
     */
    private static String sImagePathDirectory;

    /**
     * Built in the constructor, so getBus returns null until a CoreState exists.
     */
    private static EventBus sBus;

    /**
     * Only the memory callback sets this to true; nothing here clears it except
     * setAppInBackground, so callers must reset it on their own.
     */
    private boolean mAppInBackground;

    /**
     * Matches setEnvironment, which throws unconditionally; the environment stays the production
     * one loaded at construction.
     */
    public static boolean areEnvironmentChangesAllowed() {
        return false;
    }

    public static boolean isHockeyUpdates() { return false; }

    public static boolean isHockeyCrashReports() { return false; }

    public static boolean isPrintingEnabled() { return true; }

    public static boolean isProxyMode() { return false; }

    public boolean isDhlApp() {
        return false;
    }

    public Context getContext() { return mContext; }

    /**
     * A read-only mount reports a different state than MEDIA_MOUNTED, so it counts as not present
     * here.
     */
    public static boolean isSdPresent() {
        return android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
    }

    /**
     * Reads the singleton's field, so it throws a NullPointerException if called before any
     * CoreState has been constructed.
     */
    public static String getCurrentEnvironmentName() {
        return Instance().mEnvironmentName;
    }

    public static String getApiBaseUrl() {
        return Instance().mApiBaseUrl;
    }

    public static String getApiTransactionGatewayUrl() { return Instance().mApiTransactionGatewayUrl; }

    public static String getApiTriangleUrl() {
        return Instance().mApiTriangleUrl;
    }

    public String getApiDashboardUrl() {
        return mApiDashboardUrl;
    }

    public String getPosUrl() { return mPosUrl; }

    public boolean isSecureGrpcConnection() {
        return mSecureGrpcConnection;
    }

    public String getStaticUrl() {
        return STATIC_URL;
    }

    public static String getResetPasswordUrl() {
        return Instance().mResetPasswordUrl;
    }

    // region: Environment support and switching

    public void setEnvironment(Environment environment) {
        // Throws on every call, whatever the argument.
        throw new IllegalStateException("Environment changes not allowed");
    }

    private void setUrls(Environment environment) {

        String apiUrl = environment.getApiUrl();
        String emvUrl = environment.getEmvUrl();
        String dashboardUrl = environment.getDashboardUrl();
        String posUrl = environment.getPosUrl();
        mEnvironmentName = environment.getName();

        mApiBaseUrl = apiUrl + "api/0.1/";
        mApiTriangleUrl = apiUrl;
        mApiTransactionGatewayUrl = emvUrl;
        mResetPasswordUrl = dashboardUrl + "reset_password";
        mApiDashboardUrl = dashboardUrl;
        mPosUrl = posUrl;
        mSecureGrpcConnection = environment.isGrpcSecureConnection();
    }

    /**
     * Only persists the name; getStoneEnvironment reads it back, and nothing in this class applies
     * it to the URLs.
     */
    public void setStoneEnvironment(final String name) {
        getUserPreferences().setKV("stone_environment_name", name);
    }

    public void setPythiaEnvironment(final String name) {
        getUserPreferences().setKV("pythia_environment_name", name);
    }

    /**
     * Falls back to "production" when the key has never been written.
     */
    public String getStoneEnvironment() {
        String env = getUserPreferences().getString("stone_environment_name", null);
        if (env != null) {
            return env;
        } else {
            return "production";
        }
    }

    public String getPythiaEnvironment() {
        final String env = getUserPreferences().getString("pythia_environment_name", null);
        if (env != null) {
            return env;
        } else {
            return "production";
        }
    }

    /**
     * Reads "environment_name", a key that no method in this class writes, so it returns
     * "production" unless other code stores it.
     */
    public String getSelectedEnvironment() {
        String env = getUserPreferences().getString("environment_name", null);
        if (env != null) {
            return env;
        } else {
            return "production";
        }
    }

    public boolean isProductionEnvironment() {
        // This is a prefix match, so any environment name that begins with "production" counts as
        // production.
        return getCurrentEnvironmentName().startsWith("production");
    }

    // endregion

    public void updateLocales() {
        // Called once at construction and again on each configuration change, so locale-dependent
        // state in both helpers follows the device locale.
        VatRateHelper.configChanged();
        TimeUtils.configChanged();
    }

    public static CoreState Instance(){
        return sInstance;
    }

    public PreferencesManager getUserPreferences() {
        // Created lazily on first use; later calls return the same manager.
        if (mUserPreferences == null) {
            mUserPreferences = new PreferencesManager();
        }
        return mUserPreferences;
    }

    public CoreState(Context context) {

        // Published before any other setup so that code reached during construction, such as the
        // callbacks and DI-built objects, can already call Instance().
        sInstance = this;

        LogConfig.setLogLevel("WARN");
        LogConfig.setDeobfuscateMode(false);

        mContext = context.getApplicationContext();
        String packageName = mContext.getPackageName();

        // The scope must exist before get() is used at the end of the constructor; getGraphModules
        // reads mContext, so it is assigned first.
        mScope = createGraph();

        initialiseImageLoader(mContext);

        try {
            // getExternalFilesDir can return null, and the resulting exception falls through to
            // the cache directory. If that also fails, the bare package name is used as a relative
            // path.
            File basePath = isSdPresent() ? mContext.getExternalFilesDir(null) : mContext.getCacheDir();
            sImagePathDirectory = basePath.getAbsolutePath();
        } catch (Exception e) {
            try {
                sImagePathDirectory = mContext.getCacheDir().getAbsolutePath();
            } catch (Exception ee) {
                sImagePathDirectory = packageName;
            }
        }

        // throwSubscriberException(true) makes subscriber exceptions propagate to the posting code
        // instead of only being logged by the bus.
        sBus = EventBus.builder()
                .throwSubscriberException(true)
                .build();
        // Registers logEvent and onReaderLibLogEvent as subscribers on the shared bus.
        sBus.register(this);

        // The separator is appended after the fallback chain, so each of the three paths ends with
        // it and callers can append a file name directly.
        sImagePathDirectory += File.separator;

        sumUpInitialize();

        updateLocales();

        createControllers();

        initComponentCallback();

        initFeatures();

        // Runs after the controllers are created, so URL getters return null if they are called
        // from any earlier step.
        setUrls(EnvironmentUtil.getEnvironment("production"));

        // When isSDK() is true the constructor stops here, and the helper initialisation below is
        // skipped.
        if (isSDK()) {
            return;
        }

        //initialize Pythia
        get(PythiaHelper.class).init();

    }

    private void initFeatures() {
        FeatureUtils.setFeature("sumup_reward_history", true);
        FeatureUtils.setFeature("sumup_feature_sumup_2_0", true);
        FeatureUtils.setFeature("sumup_reward_bonus_progress", true);
        FeatureUtils.setFeature("sumup_feature_catalog_2_0", true);
        FeatureUtils.setFeature("sumup_new_troubleshooting_flow", false);
    }

    private void initComponentCallback() {
        // Registered on the application context, so the callback stays active for the whole
        // process.
        mContext.registerComponentCallbacks(new ComponentCallbacks2() {
            @Override
            public void onTrimMemory(int level) {
                // Other trim levels, including the more severe ones, leave the flag unchanged.
                if (level == TRIM_MEMORY_UI_HIDDEN) {
                    mAppInBackground = true;
                }
            }

            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                // Goes through Instance() rather than this, so the newest CoreState refreshes the
                // locales.
                CoreState.Instance().updateLocales();
            }

            @Override
            public void onLowMemory() {

            }
        });
    }

    public static void init(Context cx) {
        // The stack-trace index is configured before the constructor runs, which sets the
        // remaining log options.
        LogConfig.setStackTraceElementIndex(LogConfig.StackTraceElementIndex.ON_DEVICE);
        new CoreState(cx);
    }

    private void createControllers() {
        mCheckoutFlowController = new CheckoutFlowController();
        mPaymentController = new PaymentController();
    }

    private void sumUpInitialize () {
        OSUtils.initialize();
    }

    public static String getImagesFolder() {
        return sImagePathDirectory;
    }

    public String getVersionText() {
        String yourVersion = "";
        try {
            yourVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {}
        return yourVersion;
    }

    public int getVersionCode() {
        // Integer.MAX_VALUE is returned when the package lookup fails, and getVersionText returns
        // "" in the same case.
        int yourVersion = Integer.MAX_VALUE;
        try {
            yourVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {}
        return yourVersion;
    }

    /**
     * Swaps one fixed substring of the package name for another, then optionally appends the
     * version code: with versionCode 42 and includeVersionCode true the result is "<package>
     * (42)".
     */
    public String getId(boolean includeVersionCode) {
        String id = mContext.getPackageName();
        id = id.replace("kaching", "sumup");
        if (includeVersionCode) {
            id += " (" + getVersionCode() + ")";
        }
        return id;
    }

    @SuppressWarnings("unused")
    public static EventBus getBus(){
        return sBus;
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void logEvent(Object event) {
        String eventDetails = event.getClass().getSimpleName() + ", details: " + event.toString();
        String.format("%s event posted", eventDetails);
    }

    /**
     * Creates the scope graph for the {@link CoreState}.
     * This is internal method and must not be called multiple times in a object life cycle.
     *
     * @return the created {@link Scope}.
     * @see CoreState#getGraph()
     */
    protected Scope createGraph() {
        // The scope is keyed by this CoreState instance, and the modules from getGraphModules are
        // installed into it.
        Scope existingScope = Toothpick.openScope(this);

        existingScope.installModules(getGraphModules());
        return existingScope;
    }

    /**
     * Retrieves the module definition ({@link Module}) where all bindings (DI config) should
     * reside.
     *
     * @return the Module to instantiate the scope graph.
     * @see CoreState#createGraph()
     */
    protected Module[] getGraphModules() {
        // The core bindings are installed first, followed by the app bindings.
        return new Module[]{
                new ToothpickCoreModule(mContext),
                new ToothpickAppModule(mContext)
        };
    }

    /**
     * Injects the dependencies into the received instance.
     *
     * @param objectToInject the instance to inject.
     */
    public void inject(Object objectToInject) {
        Toothpick.inject(objectToInject, mScope);
    }

    /**
     * Retrieves the {@link Scope}.
     *
     * @return the scope.
     * @see CoreState#createGraph()
     */
    public Scope getGraph() {
        return mScope;
    }

    /**
     * Retrieves an instance of a type mapped in the DI configuration. Prefer injection where
     * possible, and keep the returned value in a field instead of calling this method often.
     *
     * @param clazz the type class for what we need an instance.
     * @param <T>   the type.
     * @return the instance mapped to that type.
     */
    public <T> T get(Class<T> clazz) {
        return mScope.getInstance(clazz);
    }

    public CheckoutFlowController getCheckoutFlowController() {
        return mCheckoutFlowController;
    }

    public PaymentController getPaymentController() {
        return mPaymentController;
    }

    private static void initialiseImageLoader(Context cx) {
        // The loader is a process-wide singleton, so a second CoreState skips reconfiguring it.
        if (ImageLoader.getInstance().isInited()) {
            return;
        }


        // By default, images are cached both in memory and on disk.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();

        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(cx)
                .defaultDisplayImageOptions(defaultOptions);

        ImageLoader.getInstance().init(config.build());
    }

    /**
     * Serializable value object holding one set of endpoints. Only the custom flag can change
     * after construction, through setCustom, and it starts as false.
     */
    public final static class Environment implements Serializable {
        private boolean mIsCustom;
        private final String mName;
        private final String mApiUrl;
        private final String mEmvUrl;
        private final String mDashboardUrl;
        private final String mPosUrl;
        private boolean mIsGrpcSecureConnection;

        public Environment(String name, String apiUrl, String grpcUrl, String dashboardUrl, String posUrl, boolean isGrpcSecureConnection) {
            mName = name;
            mApiUrl = apiUrl;
            // The constructor's grpcUrl is stored as the EMV URL, which setUrls uses as the
            // transaction gateway URL.
            mEmvUrl = grpcUrl;
            mDashboardUrl = dashboardUrl;
            mPosUrl = posUrl;
            mIsGrpcSecureConnection = isGrpcSecureConnection;
        }

        public final String getName() {
            return mName;
        }

        public final String getApiUrl() {
            return mApiUrl;
        }

        public final String getEmvUrl() {
            return mEmvUrl;
        }

        public final String getDashboardUrl() {
            return mDashboardUrl;
        }

        public final String getPosUrl() {
            return mPosUrl;
        }

        public final boolean isCustom() {
            return mIsCustom;
        }

        public final boolean isGrpcSecureConnection() {
            return mIsGrpcSecureConnection;
        }

        public final void setCustom(boolean mIsCustom) {
            this.mIsCustom = mIsCustom;
        }

    }

    public static ReaderType getReaderType() {
        // Looks UserModel up in the scope on each call; the module binds it as a scope singleton,
        // so every call reads the same model.
        return Instance().get(UserModel.class).getSelectedReaderType();
    }

    /**
     * A null reader type gives null. The two PIN+ types return their stored preference,
     * chip-and-signature is always CABLE and the last listed type gives NOT_SET. Any other enum
     * constant reaches the IllegalStateException.
     */
    public static ConnectionMode getConnectionMode() {
        ReaderType readerType = getReaderType();
        if (readerType == null) {
            return null;
        }
        switch (readerType) {
            case PINPLUS_GMX: {
                return CoreState.Instance().getUserPreferences().getPinPlusGmxConnectionMode();
            }
            case PINPLUS_AIR: {
                return CoreState.Instance().getUserPreferences().getPinPlusAirConnectionMode();
            }
            case CHIPSIG: {
                return ConnectionMode.CABLE;
            }
            case PAX_STONE_READER: {
                return ConnectionMode.NOT_SET;
            }
        }
        throw new IllegalStateException("Unknown reader type " + readerType);
    }

    /**
     * Returns a display label for the selected reader. For the air type the 3G flag is checked
     * before the pin-pad flag, so a 3G reader is "3g" whatever its pad setting; other types not
     * listed give "unknown".
     */
    public String getSumUpReaderName() {
        if (getReaderType() == ReaderType.PINPLUS_AIR) {
            if (mUserPreferences.isThreeG()) {
                return "3g";
            } else if (mUserPreferences.getPinPlusAirHasPinPad()) {
                return "air";
            } else {
                return "air lite";
            }
        } else if (getReaderType() == ReaderType.PINPLUS_GMX) {
            if (mUserPreferences.getPinPlusIsPinLiteReader()) {
                return "pin+ lite";
            } else {
                return "pin+";
            }
        } else if (getReaderType() == ReaderType.CHIPSIG) {
            return "C&S";
        }
        return "unknown";
    }

    /**
     * @return true if one of the pin+ reader types is selected else false.
     */
    public static boolean isPinPlusSelected() {
        // Only the two PIN+ enum constants return true; null and every other type return false.
        ReaderType readerType = getReaderType();
        if (readerType == null) {
            return false;
        }
        switch (readerType) {
            case PINPLUS_GMX: {
                return true;
            }
            case PINPLUS_AIR: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    public static boolean isStoneReaderSelected() {
        ReaderType readerType = getReaderType();
        if (readerType == null) {
            return false;
        }
        switch (readerType) {
            case PAX_STONE_READER: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Tests the same single enum constant as isStoneReaderSelected, so the two always agree.
     */
    public static boolean isPaylevenReaderType() {
        ReaderType readerType = getReaderType();
        if (readerType == null) {
            return false;
        }
        switch (readerType) {
            case PAX_STONE_READER: {
                return true;
            }
            default: {
                return false;
            }
        }
    }


    /**
     * @return true if the chip & signature reader type is selected else false.
     */
    public static boolean isChipSigReaderSelected() {
        return ReaderType.CHIPSIG == getReaderType();
    }

    /**
     * @return true if the pin+ reader type is selected else false.
     */
    public static boolean isPinPlusGMXSelected() {
        return ReaderType.PINPLUS_GMX == getReaderType();
    }

    /**
     * @return true if the pin+ air reader type is selected else false.
     */
    public static boolean isPinPlusAirSelected() {
        return ReaderType.PINPLUS_AIR == getReaderType();
    }

    /**
     * @return true if pin+ air is selected and connected over a cable else false.
     */
    public static boolean isPinPlusAirUsbSelected() {
        // True only for the air type with a stored CABLE mode; Bluetooth or NOT_SET modes give
        // false.
        return isPinPlusAirSelected() && CoreState.Instance().getUserPreferences().getPinPlusAirConnectionMode() == ConnectionMode.CABLE;
    }

    /**
     * @return true if pin+ air or pin+ (smart) is selected false otherwise
     */
    public static boolean isPinPlusBluetoothReaderSelected() {
        // True for the air type in any connection mode, or for the GMX type only in Bluetooth
        // Smart mode.
        return (isPinPlusSelected() && (isPinPlusAirSelected() || isPinPlusGMXBtSmartSelected()));
    }

    public static boolean isBluetoothReaderSelected() {
        return isPinPlusBluetoothReaderSelected();
    }

    /**
     * @return true if a pin+ reader type and connection mode is BLUETOOTH_SMART else false.
     */
    public static boolean isPinPlusGMXBtSmartSelected() {
        return isPinPlusGMXSelected() && CoreState.Instance().getUserPreferences().getPinPlusGmxConnectionMode() == ConnectionMode.BLUETOOTH_SMART;
    }

    /**
     * @return true if a pin+ reader type and connection mode is CABLE else false.
     */
    public static boolean isPinPlusGmxAudioSelected() {
        return isPinPlusGMXSelected() && CoreState.Instance().getUserPreferences().getPinPlusGmxConnectionMode() == ConnectionMode.CABLE;
    }

    /**
     * For the air type the answer depends on the connection mode; for the GMX type it depends on
     * two stored reader-variant flags, not on the connection mode.
     */
    public static boolean isWakeUpPinPlusBtSmartReader() {
        if (getReaderType() == ReaderType.PINPLUS_AIR) {
            return CoreState.Instance().getUserPreferences().getPinPlusAirConnectionMode() == ConnectionMode.BLUETOOTH_SMART;
        } else if (getReaderType() == ReaderType.PINPLUS_GMX) {
            return CoreState.Instance().getUserPreferences().getPinPlusIsWubleReader() || CoreState.Instance().getUserPreferences().getPinPlusIsPinCSRReader();
        } else {
            return false;
        }
    }

    /**
     * @return true if the connected pin+ is a "pin-lite" else false.
     */
    public static boolean isPinLite() {
        // The lite flag is read only for the GMX type, so a stale flag has no effect once another
        // reader is selected.
        if (getReaderType() != ReaderType.PINPLUS_GMX) {
            return false;
        }
        return CoreState.Instance().getUserPreferences().getPinPlusIsPinLiteReader();
    }

    public void showHockeyAppUpdateNofiticationIfApplicable(Activity activity) {
        // update notification for hockey
        HockeyUtil.showHockeyAppUpdateNofiticationIfApplicable(activity);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReaderLibLogEvent(BackendLogEvent backendLogEvent) {
        // Runs on the main thread and forwards only the event's message text, as a log action, to
        // the RPC manager singleton.
        rpcManager.Instance().postAction(new rpcActionLog(backendLogEvent.getMessage()));
    }

    public static boolean isApp() {
        return !isSDK();
    }

    public static boolean isDev0App() {
        // The marker is searched for inside a fixed literal, not the running package name, so each
        // call gives the same answer.
        return StringUtils.containsIgnoreCase("com.fenvevo.merchant", "dev0");
    }

    public static boolean isKiwiApp() {
        return StringUtils.containsIgnoreCase("com.fenvevo.merchant", "kiwi");
    }

    public static boolean isBetaApp() {
        return StringUtils.containsIgnoreCase("com.fenvevo.merchant", "beta");
    }

    public static boolean isSDK() {
        // Also compares fixed literals, so the constructor's early return is decided the same way
        // on every run.
        return StringUtils.containsIgnoreCase("sdkProd", "sdk");
    }

    public static boolean isSdkApp() {
        return StringUtils.containsIgnoreCase("sdkProd", "sdkapp");
    }


    public static void logout() {
        // Session teardown runs first, and the stored user name is cleared afterwards.
        Utils.logout();
        CoreState.Instance().getUserPreferences().setUserName(null);
    }

    public static void clearCardTerminalSettings() {
        // Clears the GMX Bluetooth address and mode and the air Bluetooth address; the stored air
        // connection mode is left as it was.
        CoreState.Instance().getUserPreferences().setPinPlusGmxBtSmartAddress(null);
        CoreState.Instance().getUserPreferences().setPinPlusGmxConnectionMode(ConnectionMode.NOT_SET);
        CoreState.Instance().getUserPreferences().setPinPlusAirBtSmartAddress(null);
    }

    public boolean isAppInBackground() {
        return mAppInBackground;
    }

    public void setAppInBackground(boolean appInBackground) {
        this.mAppInBackground = appInBackground;
    }
}
