/*
 * Wraps an org.json object so that nested lookups return JSONObjectSafe or JSONArraySafe wrappers
 * and never null. Each overridden method picks its target per call: the wrapped mJSONDelegate when
 * one was given, otherwise this instance's own inherited state. When mCatchException is true,
 * getJSONObject and getJSONArray print and swallow a JSONException and hand back an empty wrapper
 * instead. Object and array getters pass the flag on to the wrappers they build. The put family
 * and names/toJSONArray return wrappers that do not carry it.
 */
package com.xiaomi.smarthome.library.safejson;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @explain 安全类，对Json的接口做一层保护，可选择在取对象或数组时不抛出异常
 */
public class JSONObjectSafe extends JSONObject {
    /**
     * Target of every overridden method when non-null; the object is stored by reference, so
     * writes through this wrapper and through the original reference land in the same JSONObject.
     */
    private JSONObject mJSONDelegate;
    /**
     * 是否过滤异常
     * true 过滤异常，getJSONObject/getJSONArray 出错时返回空对象
     * false 不过滤异常，继续抛出异常
     */
    private boolean mCatchException = false;

    /**
     * No delegate, so all overridden calls go to the empty map inherited from JSONObject.
     */
    public JSONObjectSafe() {
        super();
    }

    /**
     * Parses the text into the inherited state; a malformed string throws here regardless of any
     * catch flag.
     */
    public JSONObjectSafe(String json) throws JSONException {
        super(json);
    }

    /**
     * Only the reference is kept, nothing is copied; the implicit super() leaves the inherited map
     * empty and unused, and mCatchException stays false.
     */
    public JSONObjectSafe(JSONObject jsonObject) {
        mJSONDelegate = jsonObject;
    }

    /**
     * Same as the no-argument form but fixes whether getJSONObject/getJSONArray swallow lookup
     * errors.
     */
    public JSONObjectSafe(boolean catchException) {
        super();
        mCatchException = catchException;
    }

    /**
     * Parsing errors still propagate; the flag only affects later getJSONObject/getJSONArray
     * calls.
     */
    public JSONObjectSafe(String json, boolean catchException) throws JSONException {
        super(json);
        mCatchException = catchException;
    }

    /**
     * Constructor used by the nested getters, so a child wrapper inherits the parent's error
     * policy.
     */
    public JSONObjectSafe(JSONObject jsonObject, boolean catchException) {
        mJSONDelegate = jsonObject;
        mCatchException = catchException;
    }

    @Override
    public JSONArraySafe getJSONArray(String name) throws JSONException {
        // Starts as null so that a swallowed exception and a null result both fall through to the
        // empty-array replacement below.
        JSONArray jsonArray = null;
        try {
            if (mJSONDelegate == null) {
                jsonArray = super.getJSONArray(name);
            } else {
                jsonArray = mJSONDelegate.getJSONArray(name);
            }
        } catch (JSONException e) {
            // With the flag off the original exception is rethrown unchanged, matching plain
            // JSONObject behaviour.
            if (!mCatchException) {
                throw e;
            }
            e.printStackTrace();
        }
        // Reached with null only when the exception was swallowed. Example: key "a" holds the
        // number 5, org.json throws, and with the flag on the caller gets an empty JSONArraySafe.
        if (jsonArray == null) {
            jsonArray = new JSONArray();
        }
        // The flag is handed to the array wrapper so lookups inside the array can follow the same
        // policy.
        return new JSONArraySafe(jsonArray, mCatchException);
    }

    @Override
    public JSONObjectSafe getJSONObject(String name) throws JSONException {
        // Same flow as getJSONArray: the lookup goes to the delegate or to the inherited state,
        // and a swallowed exception leaves null here.
        JSONObject jsonObject = null;

        try {
            if (mJSONDelegate == null) {
                jsonObject = super.getJSONObject(name);
            } else {
                jsonObject = mJSONDelegate.getJSONObject(name);
            }
        } catch (JSONException e) {
            if (!mCatchException) {
                throw e;
            }
            e.printStackTrace();
        }

        // A missing or non-object value yields an empty object when exceptions are caught, so
        // chained calls like getJSONObject("x").getJSONObject("y") do not fail with a null
        // pointer.
        if (jsonObject == null) {
            jsonObject = new JSONObject();
        }

        // Wraps the nested object with the same flag, so the error policy carries through nested
        // objects.
        return new JSONObjectSafe(jsonObject, mCatchException);
    }

    @Override
    public JSONArraySafe optJSONArray(String name) {
        // opt lookups never throw, so no try block is needed; absent or wrong-typed keys come back
        // as null and are replaced below.
        JSONArray jsonArray = null;
        if (mJSONDelegate == null) {
            jsonArray = super.optJSONArray(name);
        } else {
            jsonArray = mJSONDelegate.optJSONArray(name);
        }

        // Callers therefore cannot tell an absent key from an empty array; compare with has() or
        // length() if that distinction matters.
        if (jsonArray == null) {
            jsonArray = new JSONArray();
        }

        return new JSONArraySafe(jsonArray, mCatchException);
    }

    @Override
    public JSONObjectSafe optJSONObject(String name) {
        JSONObject jsonObject = null;

        // Same null-to-empty rule as optJSONArray, applied to objects.
        if (mJSONDelegate == null) {
            jsonObject = super.optJSONObject(name);
        } else {
            jsonObject = mJSONDelegate.optJSONObject(name);
        }

        if (jsonObject == null) {
            jsonObject = new JSONObject();
        }

        return new JSONObjectSafe(jsonObject, mCatchException);
    }

    @Override
    public JSONArraySafe toJSONArray(JSONArray names) throws JSONException {
        JSONArray jsonArray = null;
        if (mJSONDelegate == null) {
            jsonArray = super.toJSONArray(names);
        } else {
            jsonArray = mJSONDelegate.toJSONArray(names);
        }

        if (jsonArray == null) {
            jsonArray = new JSONArray();
        }
        // Uses the single-argument JSONArraySafe constructor, so mCatchException is not passed on
        // here, unlike getJSONArray and optJSONArray.
        return new JSONArraySafe(jsonArray);
    }

    /**
     * The iterator comes straight from the chosen target, so it walks the delegate's keys, not
     * this instance's empty inherited map.
     */
    @Override
    public Iterator<String> keys() {
        Iterator<String> stringIterator = null;
        if (mJSONDelegate == null) {
            stringIterator = super.keys();
        } else {
            stringIterator = mJSONDelegate.keys();
        }
        return stringIterator;
    }

    /**
     * org.json returns null for an object with no keys; that case becomes an empty array, again
     * without the catch flag.
     */
    @Override
    public JSONArraySafe names() {
        JSONArray jsonArray = null;
        if (mJSONDelegate == null) {
            jsonArray = super.names();
        } else {
            jsonArray = mJSONDelegate.names();
        }

        if (jsonArray == null) {
            jsonArray = new JSONArray();
        }

        return new JSONArraySafe(jsonArray);
    }

    @Override
    public String toString() {
        // The initial empty string is always overwritten by one of the two branches.
        String json = "";
        if (mJSONDelegate == null) {
            json = super.toString();
        } else {
            json = mJSONDelegate.toString();
        }
        return json;
    }

    @Override
    public String toString(int indentSpaces) throws JSONException {
        String json = "";
        if (mJSONDelegate == null) {
            json = super.toString(indentSpaces);
        } else {
            json = mJSONDelegate.toString(indentSpaces);
        }
        return json;
    }

    @Override
    public int hashCode() {
        // Hashes the delegate when present, so a wrapper and the object it wraps produce the same
        // hash.
        int hashCode = 0;
        if (mJSONDelegate == null) {
            hashCode = super.hashCode();
        } else {
            hashCode = mJSONDelegate.hashCode();
        }
        return hashCode;
    }

    @Override
    public boolean equals(Object object) {
        // Unwraps the other side's delegate first, so two wrappers around the same JSONObject x
        // compare as x.equals(x), which is true by reflexivity.
        if (object instanceof JSONObjectSafe && null != ((JSONObjectSafe) object).mJSONDelegate) {
            object = ((JSONObjectSafe) object).mJSONDelegate;
        }
        boolean isEquals = false;
        if (mJSONDelegate == null) {
            isEquals = super.equals(object);
        } else {
            isEquals = mJSONDelegate.equals(object);
        }
        return isEquals;
    }

    @Override
    public int length() {
        // Counts the delegate's keys when wrapping, otherwise the inherited ones.
        int length = 0;
        if (mJSONDelegate == null) {
            length = super.length();
        } else {
            length = mJSONDelegate.length();
        }
        return length;
    }

    @Override
    public JSONObjectSafe put(String name, boolean value)
            throws JSONException {
        // org.json's put returns the object it was called on, so the result is the delegate
        // itself, or this instance when there is no delegate.
        JSONObject resultObj = null;
        if (mJSONDelegate == null) {
            resultObj = super.put(name, value);
        } else {
            resultObj = mJSONDelegate.put(name, value);
        }

        if (resultObj == null) {
            resultObj = new JSONObject();
        }

        // Returns a new wrapper around that object rather than this, so chained puts still write
        // to the same data. The one-argument constructor leaves mCatchException false on the
        // returned wrapper.
        return new JSONObjectSafe(resultObj);
    }

    @Override
    public JSONObjectSafe put(String name, double value) throws JSONException {
        JSONObject resultObj = null;
        if (mJSONDelegate == null) {
            resultObj = super.put(name, value);
        } else {
            resultObj = mJSONDelegate.put(name, value);
        }

        if (resultObj == null) {
            resultObj = new JSONObject();
        }

        return new JSONObjectSafe(resultObj);
    }

    @Override
    public JSONObjectSafe put(String name, int value) throws JSONException {
        JSONObject resultObj = null;
        if (mJSONDelegate == null) {
            resultObj = super.put(name, value);
        } else {
            resultObj = mJSONDelegate.put(name, value);
        }

        if (resultObj == null) {
            resultObj = new JSONObject();
        }

        return new JSONObjectSafe(resultObj);
    }

    @Override
    public JSONObjectSafe put(String name, long value) throws JSONException {
        JSONObject resultObj = null;
        if (mJSONDelegate == null) {
            resultObj = super.put(name, value);
        } else {
            resultObj = mJSONDelegate.put(name, value);
        }

        if (resultObj == null) {
            resultObj = new JSONObject();
        }

        return new JSONObjectSafe(resultObj);
    }

    /**
     * A null value removes the key in org.json rather than storing it; the returned wrapper
     * follows the same rule as the other put overloads.
     */
    @Override
    public JSONObjectSafe put(String name, Object value) throws JSONException {
        JSONObject resultObj = null;
        if (mJSONDelegate == null) {
            resultObj = super.put(name, value);
        } else {
            resultObj = mJSONDelegate.put(name, value);
        }

        if (resultObj == null) {
            resultObj = new JSONObject();
        }

        return new JSONObjectSafe(resultObj);
    }

    /**
     * putOpt does nothing when name or value is null, but still returns a fresh wrapper around the
     * target.
     */
    @Override
    public JSONObjectSafe putOpt(String name, Object value) throws JSONException {
        JSONObject resultObj = null;
        if (mJSONDelegate == null) {
            resultObj = super.putOpt(name, value);
        } else {
            resultObj = mJSONDelegate.putOpt(name, value);
        }

        if (resultObj == null) {
            resultObj = new JSONObject();
        }

        return new JSONObjectSafe(resultObj);
    }

    /**
     * Repeated calls with one key turn the stored value into an array that grows by one element
     * each time; the result is wrapped like put's.
     */
    @Override
    public JSONObjectSafe accumulate(String name, Object value)
            throws JSONException {
        JSONObject resultObj = null;
        if (mJSONDelegate == null) {
            resultObj = super.accumulate(name, value);
        } else {
            resultObj = mJSONDelegate.accumulate(name, value);
        }

        if (resultObj == null) {
            resultObj = new JSONObject();
        }

        return new JSONObjectSafe(resultObj);
    }

    /**
     * Returns the removed value, or null when the key was absent.
     */
    @Override
    public Object remove(String name) {
        Object resultObj = null;
        if (mJSONDelegate == null) {
            resultObj = super.remove(name);
        } else {
            resultObj = mJSONDelegate.remove(name);
        }
        return resultObj;
    }

    /**
     * True both for a missing key and for a key holding JSON null.
     */
    @Override
    public boolean isNull(String name) {
        if (mJSONDelegate == null) {
            return super.isNull(name);
        } else {
            return mJSONDelegate.isNull(name);
        }
    }

    @Override
    public boolean has(String name) {
        if (mJSONDelegate == null) {
            return super.has(name);
        } else {
            return mJSONDelegate.has(name);
        }
    }

    /**
     * Throws for a missing key even when mCatchException is true; the flag only guards the object
     * and array getters.
     */
    @Override
    public Object get(String name) throws JSONException {
        Object resultObj = null;
        if (mJSONDelegate == null) {
            resultObj = super.get(name);
        } else {
            resultObj = mJSONDelegate.get(name);
        }
        return resultObj;
    }

    @Override
    public Object opt(String name) {
        Object resultObj = null;
        if (mJSONDelegate == null) {
            resultObj = super.opt(name);
        } else {
            resultObj = mJSONDelegate.opt(name);
        }
        return resultObj;
    }

    /**
     * Plain forwarding; a missing key or a non-boolean value throws regardless of the catch flag.
     */
    @Override
    @Deprecated
    public boolean getBoolean(String name) throws JSONException {
        boolean b = false;
        if (mJSONDelegate == null) {
            b = super.getBoolean(name);
        } else {
            b = mJSONDelegate.getBoolean(name);
        }
        return b;
    }

    @Override
    @Deprecated
    public boolean optBoolean(String name) {
        boolean b = false;
        if (mJSONDelegate == null) {
            b = super.optBoolean(name);
        } else {
            b = mJSONDelegate.optBoolean(name);
        }
        return b;
    }

    @Override
    public boolean optBoolean(String name, boolean fallback) {
        // Seeding with fallback has no effect because both branches reassign it; the fallback
        // matters only inside the org.json call.
        boolean b = fallback;
        if (mJSONDelegate == null) {
            b = super.optBoolean(name, fallback);
        } else {
            b = mJSONDelegate.optBoolean(name, fallback);
        }
        return b;
    }

    @Override
    @Deprecated
    public double getDouble(String name) throws JSONException {
        double d = 0;
        if (mJSONDelegate == null) {
            d = super.getDouble(name);
        } else {
            d = mJSONDelegate.getDouble(name);
        }
        return d;
    }

    @Override
    @Deprecated
    public double optDouble(String name) {
        double d = 0;
        if (mJSONDelegate == null) {
            d = super.optDouble(name);
        } else {
            d = mJSONDelegate.optDouble(name);
        }
        return d;
    }

    @Override
    public double optDouble(String name, double fallback) {
        // The 0 is always overwritten; a missing or non-numeric key yields the supplied fallback
        // from org.json.
        double d = 0;
        if (mJSONDelegate == null) {
            d = super.optDouble(name, fallback);
        } else {
            d = mJSONDelegate.optDouble(name, fallback);
        }
        return d;
    }

    /**
     * Forwards unchanged; coercion of strings or doubles to int follows org.json, and failures
     * throw.
     */
    @Override
    @Deprecated
    public int getInt(String name) throws JSONException {
        int i = 0;
        if (mJSONDelegate == null) {
            i = super.getInt(name);
        } else {
            i = mJSONDelegate.getInt(name);
        }
        return i;
    }

    @Override
    @Deprecated
    public int optInt(String name) {
        int i = 0;
        if (mJSONDelegate == null) {
            i = super.optInt(name);
        } else {
            i = mJSONDelegate.optInt(name);
        }
        return i;
    }

    /**
     * The fallback is returned when the key is missing or cannot be coerced to an int.
     */
    @Override
    public int optInt(String name, int fallback) {
        int i = fallback;
        if (mJSONDelegate == null) {
            i = super.optInt(name, fallback);
        } else {
            i = mJSONDelegate.optInt(name, fallback);
        }
        return i;
    }

    @Override
    @Deprecated
    public long getLong(String name) throws JSONException {
        long i = 0;
        if (mJSONDelegate == null) {
            i = super.getLong(name);
        } else {
            i = mJSONDelegate.getLong(name);
        }

        return i;
    }

    @Override
    @Deprecated
    public long optLong(String name) {
        long i = 0;
        if (mJSONDelegate == null) {
            i = super.optLong(name);
        } else {
            i = mJSONDelegate.optLong(name);
        }
        return i;
    }

    /**
     * Same pattern as optInt with a fallback, but for long values.
     */
    @Override
    public long optLong(String name, long fallback) {
        long i = fallback;
        if (mJSONDelegate == null) {
            i = super.optLong(name, fallback);
        } else {
            i = mJSONDelegate.optLong(name, fallback);
        }
        return i;
    }

    @Override
    public String getString(String name) throws JSONException {
        String resultStr = null;
        if (mJSONDelegate == null) {
            resultStr = super.getString(name);
        } else {
            resultStr = mJSONDelegate.getString(name);
        }

        // org.json does not return null from getString, so this guard only normalises an
        // unexpected null to an empty string.
        if (resultStr == null) {
            resultStr = "";
        }
        return resultStr;
    }

    /**
     * A missing key yields an empty string, the same as optString(name, "").
     */
    @Override
    public String optString(String name) {
        String resultStr = null;
        if (mJSONDelegate == null) {
            resultStr = super.optString(name);
        } else {
            resultStr = mJSONDelegate.optString(name);
        }

        if (resultStr == null) {
            resultStr = "";
        }

        return resultStr;
    }

    @Override
    public String optString(String name, String fallback) {
        String resultStr = null;
        if (mJSONDelegate == null) {
            resultStr = super.optString(name, fallback);
        } else {
            resultStr = mJSONDelegate.optString(name, fallback);
        }

        // A null fallback passed by the caller comes back as an empty string rather than null.
        if (resultStr == null) {
            resultStr = "";
        }
        return resultStr;
    }
}
