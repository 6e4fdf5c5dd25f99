package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;

/**
 * A condition under which a section is shown (section "toggle_conditions"). The app does not
 * evaluate them.
 */
public class ToggleCondition implements Serializable {
}
