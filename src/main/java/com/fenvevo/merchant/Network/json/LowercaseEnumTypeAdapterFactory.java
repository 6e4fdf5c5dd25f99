/*
 * Gson calls create for each type. For an enum it builds a lookup from lower case names to
 * constants once, and the returned adapter reads through that lookup while writing lowers each
 * value's name as it goes.
 */
package com.fenvevo.merchant.Network.json;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Writes enum constants as their lower case names and reads them regardless of case
 * (e.g. "transaction_progress" for Screen.Type.TRANSACTION_PROGRESS). Unknown names read as null.
 */
public class LowercaseEnumTypeAdapterFactory implements TypeAdapterFactory {

    @Override
    @SuppressWarnings("unchecked")
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<? super T> rawType = type.getRawType();
        // Returning null tells Gson to use another factory; bare Enum is excluded because it has
        // no constants to list.
        if (!Enum.class.isAssignableFrom(rawType) || rawType == Enum.class) {
            return null;
        }
        if (!rawType.isEnum()) {
            // constant with a body: its class is a subclass of the enum
            rawType = rawType.getSuperclass();
        }

        final Map<String, T> lowercaseToConstant = new HashMap<>();
        // Two constants that differ only in case would share a key, and the later one would
        // replace the earlier.
        for (Object constant : rawType.getEnumConstants()) {
            lowercaseToConstant.put(toLowercase(constant), (T) constant);
        }

        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                if (value == null) {
                    out.nullValue();
                } else {
                    out.value(toLowercase(value));
                }
            }

            @Override
            public T read(JsonReader reader) throws IOException {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    return null;
                }
                // Input is lowered the same way before the lookup, so TRANSACTION_PROGRESS and
                // Transaction_Progress both match; Locale.US keeps the result independent of the
                // device language.
                return lowercaseToConstant.get(reader.nextString().toLowerCase(Locale.US));
            }
        };
    }

    private static String toLowercase(Object constant) {
        return ((Enum<?>) constant).name().toLowerCase(Locale.US);
    }
}
