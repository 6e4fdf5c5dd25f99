package com.fenvevo.merchant;

import android.content.Context;

import com.fenvevo.merchant.helpers.PosHelper;
import com.fenvevo.merchant.helpers.PythiaHelper;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.tracking.LogEventTracker;

import toothpick.config.Module;

/**
 * Bindings of the app level types that {@link ToothpickCoreModule} leaves out: the event tracker and
 * the point of sale and monitoring helpers, one per scope.
 */
public class ToothpickAppModule extends Module {

    ToothpickAppModule(Context context) {
        // EventTracker is served by LogEventTracker. singletonInScope gives one tracker per scope
        // the module is installed in.
        bind(EventTracker.class).to(LogEventTracker.class).singletonInScope();
        // Binding a class to itself with singletonInScope makes the scope share one helper instead
        // of creating one per injection.
        bind(PosHelper.class).to(PosHelper.class).singletonInScope();
        bind(PythiaHelper.class).to(PythiaHelper.class).singletonInScope();
    }
}
