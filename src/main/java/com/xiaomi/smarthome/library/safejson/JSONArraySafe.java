/*
 * Wraps an org.json array so that reads of nested arrays, objects and strings come back as
 * non-null values. Each instance works in one of two modes: if built from a JSONArray it forwards
 * every call to that delegate, otherwise it uses its own inherited storage, which starts empty or
 * is filled from parsed text. Nested arrays and objects read from it come back as new
 * JSONArraySafe or JSONObjectSafe wrappers that carry the exception flag, so a chain of reads
 * keeps the same behaviour. With the flag set, getJSONArray and getJSONObject log a failed lookup
 * and return an empty container instead of throwing.
 */
package com.xiaomi.smarthome.library.safejson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONArraySafe extends JSONArray {
    /**
     * When non-null, all reads and writes go to this array and the inherited storage stays unused.
     * When null, the inherited storage holds the data. Only the JSONArray constructors set it, and
     * nothing reassigns it.
     */
    private JSONArray mJSONArrayDelegate;

    /**
     * Only getJSONArray and getJSONObject read this flag. When it is true, a JSONException becomes
     * a printed stack trace plus an empty result; the other get methods throw regardless. It is
     * passed to wrappers returned by the get and opt lookups, but not to those returned by put or
     * toJSONObject.
     */
    private boolean mCatchException = false;

    public JSONArraySafe() {
        super();
    }

    /**
     * Parses the text into the inherited storage; a parse error propagates as JSONException.
     */
    public JSONArraySafe(String json) throws JSONException {
        super(json);
    }

    /**
     * Stores the given array by reference, so put or remove through this wrapper changes that
     * array and other holders of it see the change. A null argument leaves the wrapper in
     * inherited-storage mode.
     */
    public JSONArraySafe(JSONArray jsonArray) {
        super();
        mJSONArrayDelegate = jsonArray;
    }

    public JSONArraySafe(boolean catchException) {
        super();
        mCatchException = catchException;
    }

    public JSONArraySafe(String json, boolean catchException) throws JSONException {
        super(json);
        mCatchException = catchException;
    }

    public JSONArraySafe(JSONArray jsonArray, boolean catchException) {
        super();
        mJSONArrayDelegate = jsonArray;
        mCatchException = catchException;
    }

    /**
     * Reads the child array at index from the active storage. A missing index or a non-array value
     * raises JSONException, which is rethrown when the flag is false, or printed with the result
     * set to a fresh empty array when it is true. That empty array is detached, so adding to it
     * does not change this array. For example, on [1,[2]] with the flag on, index 0 yields an
     * empty wrapper and index 1 yields a wrapper around [2].
     */
    @Override
    public JSONArraySafe getJSONArray(int index) throws JSONException {
        JSONArray jsonArray = null;
        try {
            if (null == mJSONArrayDelegate) {
                jsonArray = super.getJSONArray(index);
            } else {
                jsonArray = mJSONArrayDelegate.getJSONArray(index);
            }
        } catch (JSONException e) {
            if (!mCatchException) {
                throw e;
            }
            e.printStackTrace();
        }
        // jsonArray is still null here only on the swallowed-exception path.
        if (null == jsonArray) {
            jsonArray = new JSONArray();
        }
        return new JSONArraySafe(jsonArray, mCatchException);
    }

    /**
     * Same flow as getJSONArray but for objects; a caught failure gives an empty object wrapped in
     * JSONObjectSafe with the same flag.
     */
    @Override
    public JSONObjectSafe getJSONObject(int index) throws JSONException {
        JSONObject jsonObject = null;
        try {
            if (null == mJSONArrayDelegate) {
                jsonObject = super.getJSONObject(index);
            } else {
                jsonObject = mJSONArrayDelegate.getJSONObject(index);
            }
        } catch (JSONException e) {
            if (!mCatchException) {
                throw e;
            }
            e.printStackTrace();
        }
        if (null == jsonObject) {
            jsonObject = new JSONObject();
        }
        return new JSONObjectSafe(jsonObject, mCatchException);
    }

    /**
     * Never returns null: when the lookup finds no array, for an out-of-range index or a value of
     * another type, an empty detached array is wrapped instead. Because of this, an absent entry
     * and an existing empty array look the same from the result alone.
     */
    @Override
    public JSONArraySafe optJSONArray(int index) {
        JSONArray jsonArray = null;
        if (null == mJSONArrayDelegate) {
            jsonArray = super.optJSONArray(index);
        } else {
            jsonArray = mJSONArrayDelegate.optJSONArray(index);
        }
        if (null == jsonArray) {
            jsonArray = new JSONArray();
        }
        return new JSONArraySafe(jsonArray, mCatchException);
    }

    /**
     * Same substitution as optJSONArray, producing an empty object wrapper where no object is
     * found.
     */
    @Override
    public JSONObjectSafe optJSONObject(int index) {
        JSONObject jsonObject = null;
        if (null == mJSONArrayDelegate) {
            jsonObject = super.optJSONObject(index);
        } else {
            jsonObject = mJSONArrayDelegate.optJSONObject(index);
        }
        if (null == jsonObject) {
            jsonObject = new JSONObject();
        }
        return new JSONObjectSafe(jsonObject, mCatchException);
    }

    /**
     * Reports the size of the active storage; in delegate mode the inherited storage stays empty,
     * so super.length() would give zero.
     */
    @Override
    public int length() {
        if (null == mJSONArrayDelegate) {
            return super.length();
        }
        return mJSONArrayDelegate.length();
    }

    /**
     * Appends to the active storage and returns a new wrapper around the array that received the
     * value, not this instance. In inherited mode super.put returns this object, so the new
     * wrapper delegates back to it. The returned wrapper is built without the flag, so its
     * getJSONArray and getJSONObject throw on failure whatever this instance's setting.
     */
    @Override
    public JSONArraySafe put(boolean value) {
        JSONArray jsonArray = null;
        if (null == mJSONArrayDelegate) {
            jsonArray = super.put(value);
        } else {
            jsonArray = mJSONArrayDelegate.put(value);
        }

        if (null == jsonArray) {
            jsonArray = new JSONArray();
        }
        return new JSONArraySafe(jsonArray);
    }

    /**
     * Same as put(boolean); a JSONException from the underlying put, such as for a NaN or infinite
     * value, propagates.
     */
    @Override
    public JSONArraySafe put(double value) throws JSONException {
        JSONArray jsonArray = null;
        if (null == mJSONArrayDelegate) {
            jsonArray = super.put(value);
        } else {
            jsonArray = mJSONArrayDelegate.put(value);
        }
        if (null == jsonArray) {
            jsonArray = new JSONArray();
        }
        return new JSONArraySafe(jsonArray);
    }

    @Override
    public JSONArraySafe put(int value) {
        JSONArray jsonArray = null;
        if (null == mJSONArrayDelegate) {
            jsonArray = super.put(value);
        } else {
            jsonArray = mJSONArrayDelegate.put(value);
        }
        if (null == jsonArray) {
            jsonArray = new JSONArray();
        }
        return new JSONArraySafe(jsonArray);
    }

    @Override
    public JSONArraySafe put(long value) {
        JSONArray jsonArray = null;
        if (null == mJSONArrayDelegate) {
            jsonArray = super.put(value);
        } else {
            jsonArray = mJSONArrayDelegate.put(value);
        }
        if (null == jsonArray) {
            jsonArray = new JSONArray();
        }
        return new JSONArraySafe(jsonArray);
    }

    /**
     * Same append-and-rewrap pattern as put(boolean), for any value the underlying array accepts.
     */
    @Override
    public JSONArraySafe put(Object value) {
        JSONArray jsonArray = null;
        if (null == mJSONArrayDelegate) {
            jsonArray = super.put(value);
        } else {
            jsonArray = mJSONArrayDelegate.put(value);
        }
        if (null == jsonArray) {
            jsonArray = new JSONArray();
        }
        return new JSONArraySafe(jsonArray);
    }

    /**
     * Sets the value at index in the active storage, using that array's handling of the index. A
     * JSONException from it propagates, and the result is rewrapped without the flag as in
     * put(boolean).
     */
    @Override
    public JSONArraySafe put(int index, boolean value) throws JSONException {
        JSONArray jsonArray = null;
        if (null == mJSONArrayDelegate) {
            jsonArray = super.put(index, value);
        } else {
            jsonArray = mJSONArrayDelegate.put(index, value);
        }
        if (null == jsonArray) {
            jsonArray = new JSONArray();
        }
        return new JSONArraySafe(jsonArray);
    }

    @Override
    public JSONArraySafe put(int index, double value) throws JSONException {
        JSONArray jsonArray = null;
        if (null == mJSONArrayDelegate) {
            jsonArray = super.put(index, value);
        } else {
            jsonArray = mJSONArrayDelegate.put(index, value);
        }
        if (null == jsonArray) {
            jsonArray = new JSONArray();
        }
        return new JSONArraySafe(jsonArray);
    }

    @Override
    public JSONArraySafe put(int index, int value) throws JSONException {
        JSONArray jsonArray = null;
        if (null == mJSONArrayDelegate) {
            jsonArray = super.put(index, value);
        } else {
            jsonArray = mJSONArrayDelegate.put(index, value);
        }
        if (null == jsonArray) {
            jsonArray = new JSONArray();
        }
        return new JSONArraySafe(jsonArray);
    }

    @Override
    public JSONArraySafe put(int index, long value) throws JSONException {
        JSONArray jsonArray = null;
        if (null == mJSONArrayDelegate) {
            jsonArray = super.put(index, value);
        } else {
            jsonArray = mJSONArrayDelegate.put(index, value);
        }
        if (null == jsonArray) {
            jsonArray = new JSONArray();
        }
        return new JSONArraySafe(jsonArray);
    }

    /**
     * Like the other indexed setters, this returns a new wrapper rather than this instance.
     */
    @Override
    public JSONArraySafe put(int index, Object value) throws JSONException {
        JSONArray jsonArray = null;
        if (null == mJSONArrayDelegate) {
            jsonArray = super.put(index, value);
        } else {
            jsonArray = mJSONArrayDelegate.put(index, value);
        }
        if (null == jsonArray) {
            jsonArray = new JSONArray();
        }
        return new JSONArraySafe(jsonArray);
    }

    /**
     * Forwards to the active storage with no substitution, unlike the opt readers that return
     * containers.
     */
    @Override
    public boolean isNull(int index) {
        if (null == mJSONArrayDelegate) {
            return super.isNull(index);
        }
        return mJSONArrayDelegate.isNull(index);
    }

    /**
     * Returns raw values unwrapped, so a nested array comes back as a plain JSONArray. A missing
     * index throws JSONException regardless of the flag.
     */
    @Override
    public Object get(int index) throws JSONException {
        if (null == mJSONArrayDelegate) {
            return super.get(index);
        }
        return mJSONArrayDelegate.get(index);
    }

    @Override
    public Object opt(int index) {
        if (null == mJSONArrayDelegate) {
            return super.opt(index);
        }
        return mJSONArrayDelegate.opt(index);
    }

    /**
     * Removes from the active storage, so in delegate mode the shared delegate array shrinks.
     */
    @Override
    public Object remove(int index) {
        if (null == mJSONArrayDelegate) {
            return super.remove(index);
        }
        return mJSONArrayDelegate.remove(index);
    }

    /**
     * This and the other typed get methods below forward directly and let JSONException escape
     * even when mCatchException is true.
     */
    @Override
    @Deprecated
    public boolean getBoolean(int index) throws JSONException {
        if (null == mJSONArrayDelegate) {
            return super.getBoolean(index);
        }
        return mJSONArrayDelegate.getBoolean(index);
    }

    @Override
    @Deprecated
    public boolean optBoolean(int index) {
        if (null == mJSONArrayDelegate) {
            return super.optBoolean(index);
        }
        return mJSONArrayDelegate.optBoolean(index);
    }

    @Override
    public boolean optBoolean(int index, boolean fallback) {
        if (null == mJSONArrayDelegate) {
            return super.optBoolean(index, fallback);
        }
        return mJSONArrayDelegate.optBoolean(index, fallback);
    }

    @Override
    @Deprecated
    public double getDouble(int index) throws JSONException {
        if (null == mJSONArrayDelegate) {
            return super.getDouble(index);
        }
        return mJSONArrayDelegate.getDouble(index);
    }

    @Override
    @Deprecated
    public double optDouble(int index) {
        if (null == mJSONArrayDelegate) {
            return super.optDouble(index);
        }
        return mJSONArrayDelegate.optDouble(index);
    }

    @Override
    public double optDouble(int index, double fallback) {
        if (null == mJSONArrayDelegate) {
            return super.optDouble(index, fallback);
        }
        return mJSONArrayDelegate.optDouble(index, fallback);
    }

    @Override
    @Deprecated
    public int getInt(int index) throws JSONException {
        if (null == mJSONArrayDelegate) {
            return super.getInt(index);
        }
        return mJSONArrayDelegate.getInt(index);
    }

    @Override
    @Deprecated
    public int optInt(int index) {
        if (null == mJSONArrayDelegate) {
            return super.optInt(index);
        }
        return mJSONArrayDelegate.optInt(index);
    }

    @Override
    public int optInt(int index, int fallback) {
        if (null == mJSONArrayDelegate) {
            return super.optInt(index, fallback);
        }
        return mJSONArrayDelegate.optInt(index, fallback);
    }

    @Override
    @Deprecated
    public long getLong(int index) throws JSONException {
        if (null == mJSONArrayDelegate) {
            return super.getLong(index);
        }
        return mJSONArrayDelegate.getLong(index);
    }

    @Override
    @Deprecated
    public long optLong(int index) {
        if (null == mJSONArrayDelegate) {
            return super.optLong(index);
        }
        return mJSONArrayDelegate.optLong(index);
    }

    @Override
    public long optLong(int index, long fallback) {
        if (null == mJSONArrayDelegate) {
            return super.optLong(index, fallback);
        }
        return mJSONArrayDelegate.optLong(index, fallback);
    }

    /**
     * Throws like the other getters when the lookup fails; the empty-string substitution applies
     * only when the underlying call returns null.
     */
    @Override
    public String getString(int index) throws JSONException {
        String result = null;
        if (null == mJSONArrayDelegate) {
            result = super.getString(index);
        } else {
            result = mJSONArrayDelegate.getString(index);
        }
        if (null == result) {
            result = "";
        }
        return result;
    }

    /**
     * Turns a null from the underlying optString into an empty string, so this overload does not
     * return null.
     */
    @Override
    public String optString(int index) {
        String result = null;
        if (null == mJSONArrayDelegate) {
            result = super.optString(index);
        } else {
            result = mJSONArrayDelegate.optString(index);
        }
        if (null == result) {
            result = "";
        }
        return result;
    }

    /**
     * Unlike the one-argument form, this overload has no null check, so a null fallback can come
     * back as null.
     */
    @Override
    public String optString(int index, String fallback) {
        if (null == mJSONArrayDelegate) {
            return super.optString(index, fallback);
        }
        return mJSONArrayDelegate.optString(index, fallback);
    }

    /**
     * Pairs names with this array's values through the active storage and wraps the result in
     * JSONObjectSafe without passing the flag. A null result becomes an empty object.
     */
    @Override
    public JSONObjectSafe toJSONObject(JSONArray names) throws JSONException {
        JSONObject jsonObject = null;
        if (null == mJSONArrayDelegate) {
            jsonObject = super.toJSONObject(names);
        } else {
            jsonObject = mJSONArrayDelegate.toJSONObject(names);
        }
        if (null == jsonObject) {
            jsonObject = new JSONObject();
        }
        return new JSONObjectSafe(jsonObject);
    }

    /**
     * Joins the values with separator; a null result is replaced by an empty string.
     */
    @Override
    public String join(String separator) throws JSONException {
        String result = null;
        if (null == mJSONArrayDelegate) {
            result = super.join(separator);
        } else {
            result = mJSONArrayDelegate.join(separator);
        }
        if (null == result) {
            result = "";
        }
        return result;
    }

    /**
     * Serializes the active storage, so a delegate-mode wrapper prints the delegate's contents
     * rather than its own empty inherited array.
     */
    @Override
    public String toString() {
        String result = null;
        if (null == mJSONArrayDelegate) {
            result = super.toString();
        } else {
            result = mJSONArrayDelegate.toString();
        }
        if (null == result) {
            result = "";
        }
        return result;
    }

    /**
     * Same as toString() with indentation; indentFactor is passed through unchanged.
     */
    @Override
    public String toString(int indentFactor) throws JSONException {
        String result = null;
        if (null == mJSONArrayDelegate) {
            result = super.toString(indentFactor);
        } else {
            result = mJSONArrayDelegate.toString(indentFactor);
        }
        if (null == result) {
            result = "";
        }
        return result;
    }

    /**
     * Unwraps o when it is a delegating JSONArraySafe, then lets the active storage compare, so
     * equality follows that array's equals. The unwrap applies only to a delegating argument; a
     * wrapper in inherited mode is compared as is.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof JSONArraySafe && null != ((JSONArraySafe) o).mJSONArrayDelegate) {
            o = ((JSONArraySafe) o).mJSONArrayDelegate;
        }
        if (null == mJSONArrayDelegate) {
            return super.equals(o);
        }
        return mJSONArrayDelegate.equals(o);
    }

    /**
     * Hashes the same active storage that equals compares with, keeping the two consistent for
     * delegating wrappers.
     */
    @Override
    public int hashCode() {
        if (null == mJSONArrayDelegate) {
            return super.hashCode();
        }
        return mJSONArrayDelegate.hashCode();
    }
}
