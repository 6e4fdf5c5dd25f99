/*
 * Copies map entries onto a bean through its public one-argument setters, found by reflection.
 * populate turns each key into a setter name, then findSetter picks the setter. A setter whose
 * parameter type, boxed if primitive, accepts the value wins at once; otherwise a String setter
 * receives the value's text. Entries with null values or no usable setter are skipped, and a
 * failed call is only logged.
 */
package com.fenvevo.merchant.util;

import com.fenvevo.android.logging.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Fills a bean's properties from a map of the backend's snake_case names (e.g. "legal_text" is
 * set through {@code setLegalText}). Entries without a matching setter are skipped.
 */
public class BeanUtils {

    /**
     * Reflection reports primitive parameter types, which never match a boxed map value with
     * isInstance; this map lets e.g. an Integer value match setAmount(int). Only the five
     * primitives put below are covered.
     */
    private static final Map<Class<?>, Class<?>> PRIMITIVE_TO_BOXED = new HashMap<>();

    static {
        PRIMITIVE_TO_BOXED.put(boolean.class, Boolean.class);
        PRIMITIVE_TO_BOXED.put(int.class, Integer.class);
        PRIMITIVE_TO_BOXED.put(long.class, Long.class);
        PRIMITIVE_TO_BOXED.put(double.class, Double.class);
        PRIMITIVE_TO_BOXED.put(float.class, Float.class);
    }

    public static void populate(Object bean, Map<String, Object> properties) {
        if (bean == null || properties == null) {
            return;
        }
        for (Map.Entry<String, Object> property : properties.entrySet()) {
            Object value = property.getValue();
            // A null value gives no type to match a setter against, so it is skipped and the
            // property keeps its current value.
            if (value == null) {
                continue;
            }
            Method setter = findSetter(bean.getClass(), toSetterName(property.getKey()), value);
            if (setter == null) {
                continue;
            }
            Class<?> parameterType = setter.getParameterTypes()[0];
            try {
                // Only a String setter needs conversion, e.g. an Integer 5 is passed as "5"; any
                // other setter already accepts the value as it is.
                setter.invoke(bean, parameterType == String.class ? String.valueOf(value) : value);
            } catch (IllegalAccessException | InvocationTargetException e) {
                Log.w("Could not set " + property.getKey() + " on " + bean.getClass().getSimpleName() + ": " + e);
            }
        }
    }

    private static String toSetterName(String key) {
        StringBuilder name = new StringBuilder("set");
        // Starting true upper-cases the first letter after "set"; each underscore is dropped and
        // upper-cases the next letter, e.g. "legal_text" becomes "setLegalText" and "_id" becomes
        // "setId".
        boolean upperNext = true;
        for (char c : key.toCharArray()) {
            if (c == '_') {
                upperNext = true;
            } else {
                name.append(upperNext ? Character.toUpperCase(c) : c);
                upperNext = false;
            }
        }
        return name.toString();
    }

    // a setter taking the value's type, or a String setter (the value's text)
    private static Method findSetter(Class<?> beanClass, String setterName, Object value) {
        Method stringSetter = null;
        for (Method method : beanClass.getMethods()) {
            if (!method.getName().equals(setterName) || method.getParameterTypes().length != 1) {
                continue;
            }
            Class<?> parameterType = method.getParameterTypes()[0];
            if (PRIMITIVE_TO_BOXED.containsKey(parameterType)) {
                parameterType = PRIMITIVE_TO_BOXED.get(parameterType);
            }
            // A matching type returns at once, so it wins over a String setter of the same name.
            if (parameterType.isInstance(value)) {
                return method;
            }
            // The String setter is only a fallback; with several of them the last one seen is
            // kept.
            if (parameterType == String.class) {
                stringSetter = method;
            }
        }
        // Null when no setter of that name takes the value or a String.
        return stringSetter;
    }
}
