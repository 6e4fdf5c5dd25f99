package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;

/**
 * The controls that show or hide a section (section "toggle_controls"). The app does not
 * evaluate them.
 */
public class ToggleControls implements Serializable {
}
