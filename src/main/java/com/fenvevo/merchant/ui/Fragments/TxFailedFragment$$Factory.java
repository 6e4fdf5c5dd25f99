/*
 * Toothpick factory that builds a TxFailedFragment with its no-argument constructor and then fills
 * its injected members from the given scope through the paired MemberInjector. The target scope is
 * the incoming scope unchanged, and both scope-annotation queries return false, so each call
 * yields a new, unscoped instance.
 */
package com.fenvevo.merchant.ui.Fragments;

import toothpick.Factory;
import toothpick.MemberInjector;
import toothpick.Scope;

public final class TxFailedFragment$$Factory implements Factory<com.fenvevo.merchant.ui.Fragments.TxFailedFragment> {
  private MemberInjector<com.fenvevo.merchant.ui.Fragments.TxFailedFragment> memberInjector = new com.fenvevo.merchant.ui.Fragments.TxFailedFragment$$MemberInjector();

  @Override public final com.fenvevo.merchant.ui.Fragments.TxFailedFragment createInstance(Scope scope) {
    Scope toothpickParentScope = getTargetScope(scope);
    com.fenvevo.merchant.ui.Fragments.TxFailedFragment target = new com.fenvevo.merchant.ui.Fragments.TxFailedFragment();
    memberInjector.inject(target, toothpickParentScope);
    return target;
  }

  @Override public final Scope getTargetScope(Scope scope) {
    return scope;
  }

  @Override public final boolean hasScopeAnnotation() {
    return false;
  }

  @Override public final boolean hasProvidesSingletonInScopeAnnotation() {
    return false;
  }

}
