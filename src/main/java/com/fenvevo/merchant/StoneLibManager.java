package com.fenvevo.merchant;

import javax.inject.Inject;

/**
 * Scope singleton of the Stone (PAX) terminal integration, as bound in {@link ToothpickCoreModule}.
 * The Stone SDK is not part of this build, so the class carries no behaviour.
 */
public class StoneLibManager {

    @Inject
    public StoneLibManager() {
    }
}
