/*
 * Static helpers read and write nested JSONObject values through dot-separated paths such as
 * "error.data.message". They also hash to SHA-256 hex, parse JSON text and convert between
 * ArrayList and JSONArray. Getters walk every segment but the last with optJSONObject and then
 * read the final key. A missing object along the way gives null or the caller's default instead of
 * an exception. setValue walks the same way but never creates missing parents. In the private
 * getObject, the runtime type of the default selects which opt coercion reads the final key.
 */
package com.fenvevo.merchant.jsonRpcUtilities;

import java.security.MessageDigest;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class jsonUtil {
    /**
     * split takes a regex, so the dot must be escaped; a bare "." would match every character.
     */
    private static final String PATH_DELIMITER = "\\.";

    /**
     * Returns 64 lowercase hex digits, two per digest byte, e.g. byte 0x0a gives "0a" and byte -1
     * gives "ff". If hashing throws, whatever was appended so far is returned, normally "".
     */
    public static String sha256(String data) {
        String result = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(data.getBytes("UTF-8"));

            byte[] bytes = digest.digest();
            for (byte aByte : bytes) {
                result += String.format("%02x", aByte);
            }

        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Returns null instead of throwing when the text is not a JSON object.
     */
    public static JSONObject getObjectFrom(String jsonString) {
        JSONObject result = null;
        try {
            result = new JSONObject(jsonString);
        } catch (Exception e) {
        }
        return result;
    }

    public static Object getObjectFrom(JSONArray jsonArray, int index) {
        Object result;
        // Negative or too-large indexes give null.
        if (index >= 0 && jsonArray.length() > index) {
            result = jsonArray.opt(index);
        } else {
            result = null;
        }

        return result;
    }

    public static <T> JSONArray arrayList2jsonArray(ArrayList<T> values) {
        JSONArray jsonArray = new JSONArray();
        for (T value : values) {
            jsonArray.put(value);
        }
        return jsonArray;
    }

    /**
     * Copies each element as opt returns it, so JSONObject.NULL entries stay in the list as that
     * marker object.
     */
    public static <T extends ArrayList> T jsonAnyArray2arrayList(JSONArray jsonArray, T out) {
        for (int i = 0; i < jsonArray.length(); ++i) {
            out.add(jsonArray.opt(i));
        }
        return out;
    }

    /**
     * The loop index always stays in range, so each element is copied the same way as in
     * jsonAnyArray2arrayList.
     */
    public static <T extends ArrayList> T jsonArray2arrayList(JSONArray jsonArray, T out) {
        for (int i = 0; i < jsonArray.length(); ++i) {
            out.add(getObjectFrom(jsonArray, i));
        }
        return out;
    }

    /**
     * The default also chooses the read mode. A String default uses optString, so {"a":{"b":5}}
     * with path "a.b" and default "" gives "5". A null default uses opt, and toString gives "5"
     * too. Both a missing key and JSON null give defaultValue.
     */
    public static String getString(JSONObject rpcContent, String path, String defaultValue /*=null*/) {
        Object result = getObject(rpcContent, path, defaultValue);
        if (result == null || JSONObject.NULL == result) {
            result = defaultValue;
        }

        if (result != null) {
            return result.toString();
        }
        return defaultValue;
    }

    public static String getString(JSONObject rpcContent, String path) {
        return getString(rpcContent, path, null);
    }

    public static Object getObject(JSONObject rpcContent, String path) {
        return getObject(rpcContent, path, null);
    }

    /**
     * Behaves exactly like getObject; both pass a null default, so the raw stored value comes
     * back.
     */
    public static Object getRawObject(JSONObject rpcContent, String path) {
        return getObject(rpcContent, path, null);
    }

    public static Double getDouble(JSONObject rpcContent, String path, Double defaultValue) {
        Object result = getObject(rpcContent, path, defaultValue);
        // A non-null default reads through optDouble. With a null default, the raw value is
        // converted when it is a Number, e.g. stored 3 (Integer) becomes 3.0.
        return result instanceof Number ? (Double) ((Number) result).doubleValue() : (Double) result;
    }

    public static Long getLong(JSONObject rpcContent, String path, Long defaultValue) {
        Object result = getObject(rpcContent, path, defaultValue);
        // With a null default, a stored 2.9 becomes 2L, because longValue truncates.
        return result instanceof Number ? (Long) ((Number) result).longValue() : (Long) result;
    }

    /**
     * A non-null default makes optInt coerce. A stored "7" gives 7. A non-numeric value gives 0,
     * not defaultValue, because 0 is non-null and so the fallback is skipped.
     */
    public static Integer getInt(JSONObject rpcContent, String path, Integer defaultValue) {
        return (Integer) getObject(rpcContent, path, defaultValue);
    }

    public static Integer getInt(JSONObject rpcContent, String path) {
        return getInt(rpcContent, path, 0);
    }

    public static Boolean getBool(JSONObject rpcContent, String path, Boolean defaultValue) {
        // With a non-null default, optBoolean accepts true or "true" in any case. Any other
        // present value gives false, not the default.
        return (Boolean) getObject(rpcContent, path, defaultValue);
    }

    public static Boolean getBool(JSONObject rpcContent, String path) {
        return getBool(rpcContent, path, false);
    }

    public static void setString(JSONObject rpcContent, String path, String value) {
        setValue(rpcContent, path, value);
    }

    /**
     * The typed setObject, setArrayObject and number overloads all end in setValue. They differ
     * only in the static type callers pass.
     */
    public static void setObject(JSONObject rpcContent, String path, JSONObject value) {
        setValue(rpcContent, path, value);
    }

    public static void setObject(JSONObject rpcContent, String path, Object value) {
        setValue(rpcContent, path, value);
    }

    public static void setObject(JSONObject rpcContent, String path, JSONArray value) {
        setValue(rpcContent, path, value);
    }

    public static void setDouble(JSONObject rpcContent, String path, Double value) {
        setValue(rpcContent, path, value);
    }

    public static void setLong(JSONObject rpcContent, String path, Long value) {
        setValue(rpcContent, path, value);
    }

    public static void setInt(JSONObject rpcContent, String path, Integer value) {
        setValue(rpcContent, path, value);
    }

    public static void setBool(JSONObject rpcContent, String path, Boolean value) {
        setValue(rpcContent, path, value);
    }

    public static void setArrayObject(JSONObject rpcContent, String path, JSONArray value) {
        setValue(rpcContent, path, value);
    }

    /**
     * Never returns null: a missing path or a non-array value yields a new empty array that is not
     * attached to rpcContent.
     */
    public static JSONArray getArrayObject(JSONObject rpcContent, String path) {
        JSONArray array = getArrayObjectOrNull(rpcContent, path);
        if (array != null) {
            return array;
        }
        return new JSONArray();
    }

    /**
     * Returns null when any parent segment is missing or when the final value is not a JSONArray.
     */
    public static JSONArray getArrayObjectOrNull(JSONObject rpcContent, String path) {
        if (rpcContent != null) {
            JSONObject container = rpcContent;
            String[] fields = path.split(PATH_DELIMITER);
            for (int i = 0; i < fields.length - 1; i++) {
                if (container != null) {
                    container = container.optJSONObject(fields[i]);
                } else {
                    break;
                }
            }

            if (fields.length > 0 && container != null) {
                String key = fields[fields.length - 1];
                return container.optJSONArray(key);
            }
        }

        return null;
    }


    /**
     * For "a.b.c", the loop descends into "a" and then "b", and the last segment "c" is read from
     * the result. If a segment is not an object, container becomes null and the rest of the walk
     * stops.
     */
    private static Object getObject(JSONObject rpcContent, String path, Object defaultValue) {
        Object result = null;
        if (rpcContent != null) {
            JSONObject container = rpcContent;
            String[] fields = path.split(PATH_DELIMITER);
            for (int i = 0; i < fields.length - 1; i++) {
                if (container != null) {
                    String key = fields[i];
                    container = container.optJSONObject(key);
                } else {
                    break;
                }
            }

            if (fields.length > 0 && container != null) {
                String key = fields[fields.length - 1];
                // isNull is true both for an absent key and for JSONObject.NULL, so both leave
                // result null and fall back to the default.
                if (!container.isNull(key)) {
                    if (defaultValue instanceof String) {
                        result = container.optString(key);
                    } else if (defaultValue instanceof Double) {
                        result = container.optDouble(key);
                    } else if (defaultValue instanceof Long) {
                        result = container.optLong(key);
                    } else if (defaultValue instanceof Integer) {
                        result = container.optInt(key);
                    } else if (defaultValue instanceof Boolean) {
                        result = container.optBoolean(key);
                    } else {
                        result = container.opt(key);
                    }
                }
            }
        }
        // Also covers a null rpcContent and a broken parent path, which never set result.
        result = result != null ? result : defaultValue;
        return result;
    }

    public static JSONObject getJSONObject(JSONObject rpcContent, String path) {
        return getJSONObject(rpcContent, path, null);
    }

    /**
     * Unlike getObject, every segment including the last must be a JSONObject. The object at the
     * full path is returned, or defaultValue when any step is missing.
     */
    public static JSONObject getJSONObject(JSONObject rpcContent, String path, JSONObject defaultValue) {
        Object result = null;
        if (rpcContent != null) {
            JSONObject container = rpcContent;
            String[] fields = path.split(PATH_DELIMITER);
            for (int i = 0; i < fields.length; i++) {
                if (container != null) {
                    String key = fields[i];
                    container = container.optJSONObject(key);
                } else {
                    break;
                }
            }

            result = container;
        }

        if (result != null) {
            return (JSONObject) result;
        }

        return defaultValue;
    }

    /**
     * Parents are never created. For example, setting "x.y" on {} writes nothing, because "x" is
     * absent.
     */
    private static void setValue(JSONObject rpcContent, String path, Object value) {
        try {
            JSONObject container = rpcContent;
            String[] fields = path.split(PATH_DELIMITER);

            if (fields.length > 0) {
                for (int i = 0; i < fields.length - 1; i++) {
                    if (container != null) {
                        String key = fields[i];
                        container = container.optJSONObject(key);
                    } else {
                        break;
                    }
                }

                if (container != null) {
                    String key = fields[fields.length - 1];
                    // Removing first means a null value leaves the key absent. If put then throws,
                    // e.g. on a NaN double, the key stays removed.
                    container.remove(key);
                    container.put(key, value);
                }
            }
        } catch (JSONException e) {
        }
    }
}
