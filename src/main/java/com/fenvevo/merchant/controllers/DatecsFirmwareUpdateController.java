package com.fenvevo.merchant.controllers;

import javax.inject.Inject;

/**
 * Firmware updates of Datecs audio jack readers, as bound in the core module. No screen of this app
 * offers such an update, so the class carries no behaviour.
 */
public class DatecsFirmwareUpdateController {

    /**
     * Injectable so the core module's binding can construct it; it holds no state.
     */
    @Inject
    public DatecsFirmwareUpdateController() {
    }
}
