/*
 * Toothpick factory that builds a new GoogleLocationServicesManager on each createInstance call,
 * fetching a SettingsClient and a FusedLocationProviderClient from the scope it is given and
 * passing them to the constructor in that order.
 */
package com.fenvevo.merchant.location;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.SettingsClient;

import toothpick.Factory;
import toothpick.Scope;

public final class GoogleLocationServicesManager$$Factory implements Factory<GoogleLocationServicesManager> {
  @Override
  public final GoogleLocationServicesManager createInstance(Scope scope) {
    Scope targetScope = getTargetScope(scope);
    SettingsClient settingsClient0 = targetScope.getInstance(SettingsClient.class);
    FusedLocationProviderClient fusedLocationProviderClient1 = targetScope.getInstance(FusedLocationProviderClient.class);
    GoogleLocationServicesManager instance = new GoogleLocationServicesManager(settingsClient0, fusedLocationProviderClient1);
    return instance;
  }

  /**
   * Both flags are false: this factory declares no scope annotation and no singleton-in-scope
   * binding for the manager.
   */
  @Override
  public final boolean hasScopeAnnotation() {
    return false;
  }

  @Override
  public final boolean hasProvidesSingletonInScopeAnnotation() {
    return false;
  }

  @Override
  public final Scope getTargetScope(Scope scope) {
    return scope;
  }
}
