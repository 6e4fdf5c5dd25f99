/*
 * Declares the core dependency bindings that the CoreState scope installs: the application
 * context, a shared HTTP client, location services, the global image loader, card-reader
 * controllers and helpers, and the preference store. The location implementation is chosen once,
 * while the module is built, from whether the Google location API is present and Play services
 * report success. Bindings marked singletonInScope or providesSingletonInScope are shared within
 * the scope; the others create or fetch a value on each injection.
 */
package com.fenvevo.merchant;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.SettingsClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.SSLOkHttpClientFactory;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.controllers.DatecsFirmwareUpdateController;
import com.fenvevo.merchant.controllers.EmvCardReaderController;
import com.fenvevo.merchant.controllers.PinPlusFirmwareUpdateController;
import com.fenvevo.merchant.controllers.PinPlusSetupController;
import com.fenvevo.merchant.controllers.SpeedNegotiationController;
import com.fenvevo.merchant.helpers.BluetoothHelper;
import com.fenvevo.merchant.helpers.LocationHelper;
import com.fenvevo.merchant.helpers.ReaderQualityIndicatorEventHandler;
import com.fenvevo.merchant.location.AndroidLocationManager;
import com.fenvevo.merchant.location.GoogleLocationServicesManager;
import com.fenvevo.merchant.util.TimerHelper;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.inject.Provider;

import okhttp3.OkHttpClient;
import toothpick.config.Module;

public class ToothpickCoreModule extends Module {

    ToothpickCoreModule(Context context) {
        bind(Context.class).toInstance(context);

        // providesSingletonInScope makes the scope call this provider once and reuse the client it
        // returns. On a GeneralSecurityException or IOException the stack trace is printed and
        // null is provided instead.
        bind(OkHttpClient.class)
                .toProviderInstance(new Provider<OkHttpClient>() {
                    @Override
                    public OkHttpClient get() {
                        try {
                            return SSLOkHttpClientFactory.get(context);
                        } catch (GeneralSecurityException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                })
                .providesSingletonInScope();

        // Resolved eagerly from the system service when the module is constructed, not on first
        // injection.
        bind(LocationManager.class).toInstance(getLocationManager(context));

        // The Play-based manager is used only when the API is present and the result code is
        // SUCCESS; any other code, such as missing or outdated services, falls back to the
        // framework-based manager.
        if (LocationHelper.hasGoogleLocationServicesAPI()) {
            int googlePlayAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
            if (googlePlayAvailable == ConnectionResult.SUCCESS) {
                // The fused client and settings client are bound only on this path, so on the
                // fallback paths the scope has no binding for them.
                bind(FusedLocationProviderClient.class).toInstance(LocationServices.getFusedLocationProviderClient(context));
                bind(SettingsClient.class).toInstance(LocationServices.getSettingsClient(context));
                bind(com.fenvevo.merchant.location.LocationManager.class).to(GoogleLocationServicesManager.class).singletonInScope();
            } else {
                bind(com.fenvevo.merchant.location.LocationManager.class).to(AndroidLocationManager.class).singletonInScope();
            }
        } else {
            bind(com.fenvevo.merchant.location.LocationManager.class).to(AndroidLocationManager.class).singletonInScope();
        }

        bind(ImageLoader.class)
                .toProviderInstance(new Provider<ImageLoader>() {
                    @Override
                    public ImageLoader get() {
                        // Hands out the same process-wide loader that CoreState configures during
                        // construction.
                        return ImageLoader.getInstance();
                    }
                })
                .providesSingletonInScope();

        bind(EmvCardReaderController.class).to(EmvCardReaderController.class).singletonInScope();

        // this provider always yields null
        bind(rpcManager.class).toProviderInstance(new Provider<rpcManager>() {
            @Override
            public rpcManager get() {
                return null;
            }
        });

        bind(ReaderLibManager.class).toProviderInstance(new Provider<ReaderLibManager>() {
            @Override
            public ReaderLibManager get() {
                // The binding is not scoped; each injection calls getInstance, which receives the
                // bound context.
                return ReaderLibManager.getInstance(context);
            }
        });

        bind(UserModel.class).toProviderInstance(new Provider<UserModel>() {
            @Override
            public UserModel get() {
                // The model receives the static rpcManager.Instance(), not the scope's rpcManager
                // binding, and is built once per scope.
                return new UserModel(rpcManager.Instance());
            }
        }).providesSingletonInScope();

        // Unscoped bindings like this one create a fresh controller for every injection.
        bind(PinPlusSetupController.class).to(PinPlusSetupController.class);

        bind(PinPlusFirmwareUpdateController.class).to(PinPlusFirmwareUpdateController.class);

        bind(SpeedNegotiationController.class).to(SpeedNegotiationController.class);

        bind(DatecsFirmwareUpdateController.class).to(DatecsFirmwareUpdateController.class);

        // Singleton bindings like this share one handler within the scope.
        bind(ReaderQualityIndicatorEventHandler.class).to(ReaderQualityIndicatorEventHandler.class).singletonInScope();

        bind(StoneLibManager.class).to(StoneLibManager.class).singletonInScope();

        bind(BluetoothHelper.class).to(BluetoothHelper.class);

        // A binding with no target lets the scope construct TimerHelper itself, creating a new
        // instance per injection.
        bind(TimerHelper.class);

        bind(SharedPreferences.class).toProviderInstance(new Provider<SharedPreferences>() {
            @Override
            public SharedPreferences get() {
                // Fetched on each request, but Android returns the same preferences object for the
                // same file name within a process, and MODE_PRIVATE limits the file to this app.
                return context.getSharedPreferences("kaching_user_preferences", Context.MODE_PRIVATE);
            }
        });

        bind(BtSmartScannerFactory.class);
    }

    private LocationManager getLocationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
