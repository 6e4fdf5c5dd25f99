package com.fenvevo.merchant.Network.json;

import com.google.gson.FieldNamingStrategy;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * Maps the models' member fields to the backend's JSON names: the "m" prefix is dropped and the
 * camel case name is written in lower case with underscores, e.g. mShowScreen to show_screen.
 */
public class SumUpFieldNamingStrategy implements FieldNamingStrategy {

    @Override
    public String translateName(Field field) {
        String name = field.getName();
        // The prefix is dropped only before an upper case letter, so "mode" stays "mode".
        if (name.length() > 1 && name.charAt(0) == 'm' && Character.isUpperCase(name.charAt(1))) {
            name = name.substring(1);
        }

        StringBuilder translated = new StringBuilder(name.length() + 4);
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // An underscore goes before every capital except a leading one, so consecutive
            // capitals split: mTxID becomes tx_i_d.
            if (Character.isUpperCase(c) && translated.length() > 0) {
                translated.append('_');
            }
            translated.append(c);
        }
        return translated.toString().toLowerCase(Locale.US);
    }
}
