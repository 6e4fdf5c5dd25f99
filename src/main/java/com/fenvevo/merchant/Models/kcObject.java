/*
 * Holds a model's state as a JSON object and adds a simple transaction on top of it.
 * begin_transaction saves a deep copy of mJson, undo_transaction puts that copy back, and
 * end_transaction throws it away. isDirty compares the live JSON with the saved copy in both
 * directions, recursing through nested objects and arrays. toJson copies the top-level values into
 * a destination object. getUniqueObjectId gives new objects negative ids, and sortObjects uses the
 * sign of the id to list server ids first.
 */
package com.fenvevo.merchant.Models;

import com.fenvevo.merchant.Network.rpcProtocol;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class kcObject implements rpcProtocol, Serializable {
    public final static String ZERO_VALUE = "0";

	/**
	 * Starting at Integer.MIN_VALUE keeps ids from getUniqueObjectId negative for the first 2^31
	 * calls, which separates them from non-negative ids; sortObjects and isNewProduct-style checks
	 * rely on that sign.
	 */
	private static int sUniqueObjectId = Integer.MIN_VALUE;
    public static int getUniqueObjectId() {
        // Post-increment returns the current value and then advances it, so the first call yields
        // Integer.MIN_VALUE and the second Integer.MIN_VALUE + 1.
        return sUniqueObjectId++;
    }

    public static <T extends kcObject> void sortObjects(List<T> listOfKcObjects) {
        Collections.sort(listOfKcObjects, new Comparator<T>(){
            @Override
            public int compare(T obj1, T obj2) {
                int result = 0;
                int id1 = obj1.getId();
                int id2 = obj2.getId();
                boolean isNegative1 = id1 < 0;
                boolean isNegative2 = id2 < 0;

                // non-negative ids come first, locally created (negative) unique ids afterwards;
                // each group is sorted by id
                if (isNegative1 == isNegative2) {
                    // Both ids have the same sign here, so the subtraction cannot overflow; for
                    // example ids 7 and 3 give 4, so 3 sorts first.
                    result = id1 - id2;
                }else{
                    // The signs differ, so the non-negative id goes first: ids 5 and -3 give -1,
                    // placing 5 before -3.
                    result = isNegative1 ? 1 : -1;
                }
                return result;
            }
        });
    }

    // ----------------------------------------------------------------------------------
    protected JSONObject mJson = null;

    // ----------------------------------------------------------------------------------
    /**
     * copy of mJson taken at begin_transaction
     * values of mJson can be compared with this mJsonCopy
     * to check if this object has changed
     */
    private JSONObject mJsonCopy = null;

    /**
     * A transaction counts as pending only while a snapshot exists; both end_transaction and
     * undo_transaction clear it.
     */
    public boolean getTransactionPending(){
        return mJsonCopy != null;
    }

    public void begin_transaction(){
        JSONObject mJsonToCopy = mJson;
        JSONObject mJsonCopyToBe = null;

        if (mJsonToCopy != null) {
            try {
                // Serializing and re-parsing makes a deep copy, so later edits to mJson, including
                // nested values, do not reach the snapshot.
                mJsonCopyToBe = new JSONObject(mJsonToCopy.toString());
            } catch (JSONException e) {
                // If parsing fails, an empty snapshot is used, and isDirty will then report any
                // existing key as a change.
                mJsonCopyToBe = new JSONObject();
            }
        }
        // When mJson is null the snapshot stays null, so no transaction is marked pending.
        mJsonCopy = mJsonCopyToBe;
    }
    public void end_transaction(){
        // Keeps the current edits and only drops the snapshot.
        mJsonCopy = null;
    };

    protected JSONObject getUndoJsonObject(){
        // Gives subclasses the state from before the transaction; it is null when no transaction
        // is open.
        return mJsonCopy;
    }

    public void undo_transaction(){
        JSONObject mJsonToCopy = mJsonCopy;
        if (mJsonToCopy != null) {
            // The snapshot object itself becomes the live JSON. This is a no-op when no
            // transaction is open.
            mJson = mJsonToCopy;
            mJsonCopy = null;
        }

    }

    public kcObject(){
    }

    /**
     * we use this function to compare our local model-values
     * to the copied model-values
     */
    private static boolean isComplexDirty(Object o1, Object o2){
        // ...for internal use only!!!

        boolean result = false;

        boolean isJsonObject1 = (o1 instanceof JSONObject);
        boolean isJsonArray1 = (o1 instanceof JSONArray);
        boolean isComplex1 = isJsonObject1 || isJsonArray1;
        boolean isJsonObject2 = (o2 instanceof JSONObject);
        boolean isJsonArray2 = (o2 instanceof JSONArray);
        boolean isComplex2 = isJsonObject2 || isJsonArray2;

        // If either side is an object or array, both must be the same kind; an object against an
        // array, or against a scalar, counts as changed.
        if (isComplex1 || isComplex2){
            if (isJsonObject1 != isJsonObject2 || isJsonArray1 != isJsonArray2){
                result = true;
            }
            else if (isJsonObject1){
                result = isDirty((JSONObject) o1, (JSONObject) o2);
            }
            else {
                JSONArray ja1 = (JSONArray) o1;
                JSONArray ja2 = (JSONArray) o2;
                // Arrays of different length differ. Otherwise elements are compared from the last
                // one backwards, stopping at the first difference.
                if (ja1.length() != ja2.length())
                    result = true;
                else {
                    int i = ja1.length();
                    while (!result && (i > 0)){
                        i--;
                        Object o1_ = jsonUtil.getObjectFrom(ja1, i);
                        Object o2_ = jsonUtil.getObjectFrom(ja2, i);
                        result = isComplexDirty(o1_, o2_);
                    }
                }
            }
        }
        else if (! o1.equals(o2)){
            result = true;
        }

        return result;
    }

    private static boolean isDirty(JSONObject j1, JSONObject j2){
        // ...for internal use only!!!

        boolean result = false;
        // This holds when both are null or both are non-null; exactly one null counts as changed.
        result = (j1 != null) == (j2 != null);
        if (result) {
            // Two null objects are not dirty.
            result = j1 != null;
            if (result) {
                result = false;
                Iterator<String> i = j1.keys();
                while (!result && i.hasNext()) {
                    String name = i.next();
                    if (name != null) {
                        // The check runs one way only: a key present in j2 but missing from j1 is
                        // not seen here, which is why the public isDirty calls this in both
                        // directions.
                        if (!j2.has(name)) {
                            result = true;
                        } else {
                            // compare the raw stored values
                            Object o1 = jsonUtil.getRawObject(j1, name);
                            Object o2 = jsonUtil.getRawObject(j2, name);
                            result = isComplexDirty(o1, o2);
                        }
                    }
                }
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Example: a key added since begin_transaction is found by the first call, and a removed key
     * by the second. Outside a transaction the copy is null, so any non-null mJson reports dirty.
     */
    public boolean isDirty(){
        // compare mJson with mJsonCopy
        // maybe we find some new values there ...

        boolean result =
            isDirty(mJson, mJsonCopy)
            || isDirty(mJsonCopy, mJson)
            ;

        return result;
    }

    public final JSONObject toJson(){
        return toJson(new JSONObject());
    }

    public void fromJson(JSONObject p){
        // Stores the caller's object by reference, so later changes to p show up in this model.
        mJson = p;
    }
    public JSONObject toJson(JSONObject p){
        return toJson(p, null);
    }

    protected JSONObject toJson(JSONObject dest, Set<String> excludedKeys){
        // With no JSON the destination is returned unchanged.
        if (mJson == null) return dest;

        Iterator<String> i = mJson.keys();

        while (i.hasNext()){
            String key = i.next();
            if (excludedKeys == null || !excludedKeys.contains(key)){
                Object o = jsonUtil.getRawObject(mJson, key);
                // Only top-level keys are visited, and keys whose raw value is null are not
                // written.
                if (o != null) {
                    jsonUtil.setObject(dest, key, o);
                }
            }
    	}

        return dest;
    }
    // ----------------------------------------------------------------------------------
    public int getId() {
        // Returns 0 when there is no JSON or no "id" key.
        return mJson != null ? jsonUtil.getInt(mJson, "id", 0) : 0;
    }
    public final kcObject setId(int id) {
        // Creates the JSON on demand so an object built with the no-arg constructor can still take
        // an id.
        if (mJson == null) {
            mJson = new JSONObject();
        }
        jsonUtil.setInt(mJson, "id", id);
        return this;
    }

    public final JSONObject getJsonObject() {
        return mJson;
    }

    public final static String validate(String s, String fallback){
        String result = s;
        // Null and empty strings fall back, but a whitespace-only string is returned as it is.
        if ((result == null) || (result.isEmpty())) result = fallback;
        return result;
    }
}
