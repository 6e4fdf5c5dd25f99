package com.fenvevo.merchant;

import android.app.Application;

/**
 * The app: sets up the core state (dependency graph, bus, controllers, backend URLs) once it starts.
 */
public class MerchantApplication extends Application {

    @Override
    public void onCreate() {
        // super.onCreate runs first. CoreState is then ready before any activity or service of the
        // app is created.
        super.onCreate();
        CoreState.init(this);
    }
}
