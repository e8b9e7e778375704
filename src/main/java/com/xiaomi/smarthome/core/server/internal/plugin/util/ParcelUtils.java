/*
 * Writes Java values into an Android Parcel and reads them back, putting an int type tag before
 * each value so readValue can rebuild the right type. writeValue picks a tag through instanceof
 * checks in a fixed order, and readValue switches on that tag to run the matching read.
 * writeMap/readMap and writeList/readList frame a collection as an element count followed by the
 * elements, with -1 standing for null. Elements are either tagged through writeValue/readValue or
 * written raw by caller-supplied writer and reader callbacks. Nothing in the stream records which
 * scheme was used, so a parcel must be read back with the same scheme and order it was written
 * with.
 */
package com.xiaomi.smarthome.core.server.internal.plugin.util;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.util.SizeF;
import android.util.SparseArray;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers; its only shared state is the static final tag constants and the
 * reader and writer lambdas.
 */
public class ParcelUtils {

    private static final String TAG = "ParcelUtils";

    /**
     * Reads one value at the parcel's current position and advances past it, so it must consume
     * exactly what the matching ValueWriter wrote.
     */
    public interface ValueReader<K> {
        K readValue(Parcel parcel);
    }

    public interface ValueWriter<V> {
        void writeValue(Parcel parcel, V value);
    }

    /**
     * createMap receives the entry count read from the parcel; if it returns null, readMap falls
     * back to a new HashMap.
     */
    public interface MapReader<K, V> extends ValueReader<V> {
        K readKey(Parcel source);

        Map<K, V> createMap(int count);
    }

    /**
     * For each entry readMap calls writeKey and then writeValue, so a MapReader must read the key
     * before the value.
     */
    public interface MapWriter<K, V> extends ValueWriter<V> {
        void writeKey(Parcel parcel, K key);
    }

    /**
     * Keys and values go out as plain strings with no type tags, so only readStringMap can read
     * them back.
     */
    public static final void writeStringMap(Parcel parcel, Map<String, String> map) {
        writeStringMap(parcel, map, WRITESTRING);
    }

    /**
     * Values go out as raw ints through WRITEINT, so a null value fails on unboxing with a
     * NullPointerException; pair this with readIntMap.
     */
    public static final void writeIntMap(Parcel parcel, Map<String, Integer> map) {
        writeStringMap(parcel, map, WRITEINT);
    }

    /**
     * Adapts a value-only callback into a MapWriter whose keys are always plain strings.
     */
    public static final <V> void writeStringMap(final Parcel parcel,
                                                final Map<String, V> map,
                                                final ValueWriter<V> callback) {
        writeMap(parcel, map, new MapWriter<String, V>() {
            @Override
            public void writeKey(Parcel parcel, String key) {
                parcel.writeString(key);
            }

            @Override
            public void writeValue(Parcel parcel, V value) {
                callback.writeValue(parcel, value);
            }
        });
    }

    /**
     * Layout is the entry count followed by key/value pairs in the map's iteration order. For
     * example, {"a"=1} with no writer becomes 1, VAL_STRING, "a", VAL_INTEGER, 1. A null map
     * writes -1, which readMap returns as null.
     */
    public static final <K, V> void writeMap(Parcel parcel, Map<K, V> map, MapWriter<K, V> writer) {
        if (map == null) {
            parcel.writeInt(VAL_NULL);
            return;
        }
        Set<Map.Entry<K, V>> entries = map.entrySet();
        parcel.writeInt(entries.size());
        for (Map.Entry<K, V> e : entries) {
            // Without a writer, every key and value is tagged through writeValue, which matches
            // readMap called with a null reader.
            if (writer == null) {
                writeValue(parcel, e.getKey());
                writeValue(parcel, e.getValue());
            } else {
                writer.writeKey(parcel, e.getKey());
                writer.writeValue(parcel, e.getValue());
            }
        }
    }

    /**
     * Writes a tag and then the payload. The first matching branch wins, so a value that fits
     * several types gets the tag of the earliest one. A value no branch accepts is written as
     * VAL_NULL and only logged, so it reads back as null instead of failing the write.
     */
    public static final void writeValue(Parcel parcel, Object value) {
        if (value == null) {
            parcel.writeInt(VAL_NULL);
        } else if (value instanceof String) {
            parcel.writeInt(VAL_STRING);
            parcel.writeString((String) value);
        } else if (value instanceof Integer) {
            parcel.writeInt(VAL_INTEGER);
            parcel.writeInt((Integer) value);
        } else if (value instanceof Map) {
            parcel.writeInt(VAL_MAP);
            writeMap(parcel, (Map) value, null);
        } else if (value instanceof Bundle) { // Must be before Parcelable
            parcel.writeInt(VAL_BUNDLE);
            parcel.writeBundle((Bundle) value);
        } else if (value instanceof PersistableBundle) {
            parcel.writeInt(VAL_PERSISTABLEBUNDLE);
            parcel.writePersistableBundle((PersistableBundle) value);
        } else if (value instanceof Parcelable) {
            parcel.writeInt(VAL_PARCELABLE);
            parcel.writeParcelable((Parcelable) value, 0);
        } else if (value instanceof Short) {
            parcel.writeInt(VAL_SHORT);
            parcel.writeInt(((Short) value).intValue());
        } else if (value instanceof Long) {
            parcel.writeInt(VAL_LONG);
            parcel.writeLong(((Long) value).longValue());
        } else if (value instanceof Float) {
            parcel.writeInt(VAL_FLOAT);
            parcel.writeFloat(((Float) value).floatValue());
        } else if (value instanceof Double) {
            parcel.writeInt(VAL_DOUBLE);
            parcel.writeDouble(((Double) value).doubleValue());
        } else if (value instanceof Boolean) {
            // Stored as 1 or 0; readValue treats only 1 as true.
            parcel.writeInt(VAL_BOOLEAN);
            parcel.writeInt((Boolean) value ? 1 : 0);
        } else if (value instanceof CharSequence) {
            // Must be after String
            parcel.writeInt(VAL_CHARSEQUENCE);
            writeCharSequence(parcel, (CharSequence) value);
        } else if (value instanceof List) {
            parcel.writeInt(VAL_LIST);
            parcel.writeList((List) value);
        } else if (value instanceof SparseArray) {
            parcel.writeInt(VAL_SPARSEARRAY);
            parcel.writeSparseArray((SparseArray) value);
        } else if (value instanceof boolean[]) {
            parcel.writeInt(VAL_BOOLEANARRAY);
            parcel.writeBooleanArray((boolean[]) value);
        } else if (value instanceof byte[]) {
            parcel.writeInt(VAL_BYTEARRAY);
            parcel.writeByteArray((byte[]) value);
        } else if (value instanceof String[]) {
            parcel.writeInt(VAL_STRINGARRAY);
            parcel.writeStringArray((String[]) value);
        } else if (value instanceof CharSequence[]) {
            // Must be after String[] and before Object[]
            parcel.writeInt(VAL_CHARSEQUENCEARRAY);
            writeCharSequenceArray(parcel, (CharSequence[]) value);
        } else if (value instanceof IBinder) {
            parcel.writeInt(VAL_IBINDER);
            parcel.writeStrongBinder((IBinder) value);
        } else if (value instanceof Parcelable[]) {
            parcel.writeInt(VAL_PARCELABLEARRAY);
            parcel.writeParcelableArray((Parcelable[]) value, 0);
        } else if (value instanceof int[]) {
            parcel.writeInt(VAL_INTARRAY);
            parcel.writeIntArray((int[]) value);
        } else if (value instanceof long[]) {
            parcel.writeInt(VAL_LONGARRAY);
            parcel.writeLongArray((long[]) value);
        } else if (value instanceof Byte) {
            parcel.writeInt(VAL_BYTE);
            parcel.writeInt(((Byte) value).byteValue());
        } else if (value instanceof Size) {
            parcel.writeInt(VAL_SIZE);
            parcel.writeSize((Size) value);
        } else if (value instanceof SizeF) {
            parcel.writeInt(VAL_SIZEF);
            parcel.writeSizeF((SizeF) value);
        } else if (value instanceof double[]) {
            parcel.writeInt(VAL_DOUBLEARRAY);
            parcel.writeDoubleArray((double[]) value);
        } else if (value instanceof JSONArray) {
            parcel.writeInt(VAL_JSONARRAY);
            parcel.writeString(((JSONArray) value).toString());
        } else if (value instanceof JSONObject) {
            parcel.writeInt(VAL_JSONOBJECT);
            parcel.writeString(((JSONObject) value).toString());
        } else {
            Class<?> clazz = value.getClass();
            // Tests the exact component type, so an array such as Integer[] skips this branch and
            // falls to Serializable.
            if (clazz.isArray() && (clazz.getComponentType() == Object.class)) {
                // Only pure Object[] are written here, Other arrays of non-primitive types are
                // handled by serialization as this does not record the component type.
                parcel.writeInt(VAL_OBJECTARRAY);
                parcel.writeArray((Object[]) value);
            } else if (value instanceof Serializable) {
                // Must be last
                parcel.writeInt(VAL_SERIALIZABLE);
                parcel.writeSerializable((Serializable) value);
            } else {
                // The tag is written before logging, so the stream stays aligned and the reader
                // gets null for this value.
                parcel.writeInt(VAL_NULL);
                Log.e(TAG, "fatal", new RuntimeException(
                        "Parcel: unable to marshal value " +
                                value + String.valueOf(value.getClass())));
            }
        }
    }

    /**
     * Writes the count and then each element, or -1 for a null array; readCharSequenceArray reads
     * this layout.
     */
    private static void writeCharSequenceArray(Parcel p, CharSequence[] array) {
        if (array != null) {
            int N = array.length;
            p.writeInt(N);
            for (int i = 0; i < N; i++) {
                writeCharSequence(p, array[i]);
            }
        } else {
            p.writeInt(-1);
        }
    }

    /**
     * Uses TextUtils' format, which readCharSequence decodes with CHAR_SEQUENCE_CREATOR.
     */
    private static void writeCharSequence(Parcel p, CharSequence val) {
        TextUtils.writeToParcel(val, p, 0);
    }

    private static final ValueWriter<String> WRITESTRING = (p, v) -> p.writeString(v);

    private static final ValueWriter<Integer> WRITEINT = (p, v) -> p.writeInt((int) v);

    /**
     * Adds the entries to the given map and returns it; if map is null, readMap creates a HashMap
     * instead.
     */
    public static Map<String, String> readStringMap(Parcel parcel, Map<String, String> map) {
        return readStringMap(parcel, map, READSTRING);
    }

    public static Map<String, Integer> readIntMap(Parcel parcel, Map<String, Integer> map) {
        return readStringMap(parcel, map, READINT);
    }

    private static final ValueReader<String> READSTRING = (p) -> p.readString();

    /**
     * createMap hands back the caller's map, so entries land in it. No class loader is passed
     * because the callbacks read raw values and never reach readValue.
     */
    public static <V> Map<String, V> readStringMap(final Parcel parcel, final Map<String, V> map,
                                                   final ValueReader<V> reader) {
        return readMap(parcel, null, new MapReader<String, V>() {
            @Override
            public String readKey(Parcel source) {
                return parcel.readString();
            }

            @Override
            public V readValue(Parcel source) {
                return reader.readValue(source);
            }

            @Override
            public Map<String, V> createMap(int count) {
                return map;
            }
        });
    }

    /**
     * Reads the count, and a negative count returns null. With no reader, each key and value goes
     * through readValue, and a RuntimeException for an unknown tag propagates. With a reader, any
     * exception is logged and the entries read so far are returned; the parcel position stays
     * wherever the failed read stopped. A duplicate key overwrites the earlier one, so the map can
     * hold fewer entries than the count.
     */
    public static <K, V> Map<K, V> readMap(Parcel parcel, ClassLoader loader, MapReader<K, V> reader) throws
            RuntimeException {
        Map<K, V> map = null;
        int N = parcel.readInt();
        if (N < 0) {
            return null;
        }
        if (null == reader) {
            map = new HashMap<K, V>();
        } else {
            map = reader.createMap(N);
            if (null == map) {
                map = new HashMap<K, V>();
            }
        }
        // N counts down one per stored entry, so the loop ends after exactly the count read from
        // the parcel.
        while (N > 0) {
            if (null == reader) {
                K key = (K) readValue(parcel, loader);
                V val = (V) readValue(parcel, loader);
                map.put(key, val);
                N--;
            } else {
                try {
                    K key = reader.readKey(parcel);
                    V val = reader.readValue(parcel);
                    map.put(key, val);
                    N--;
                } catch (Exception e) {
                    Log.e(TAG, "fatal", e);
                    return map;
                }
            }
        }
        return map;
    }

    /**
     * Reads the tag and then the payload that writeValue wrote for it; the class loader is used
     * only for types that can hold app classes, such as bundles, Parcelables, lists and arrays.
     */
    public static Object readValue(Parcel parcel, ClassLoader loader) throws RuntimeException {
        Object v;
        int type = parcel.readInt();
        switch (type) {
            case VAL_NULL:
                v = null;
                break;

            case VAL_STRING:
                v = parcel.readString();
                break;

            case VAL_INTEGER:
                v = parcel.readInt();
                break;

            case VAL_MAP:
                v = readMap(parcel, loader, null);
                break;

            case VAL_BUNDLE:
                v = parcel.readBundle(loader); // may be null
                break;

            case VAL_PERSISTABLEBUNDLE:
                v = parcel.readPersistableBundle(loader); // may be null
                break;

            case VAL_PARCELABLE:
                v = parcel.<Parcelable>readParcelable(loader);
                break;

            // Undoes the int widening that writeValue applied to a Short.
            case VAL_SHORT:
                v = (short) parcel.readInt();
                break;

            case VAL_LONG:
                v = parcel.readLong();
                break;

            case VAL_FLOAT:
                v = parcel.readFloat();
                break;

            case VAL_DOUBLE:
                v = parcel.readDouble();
                break;

            case VAL_BOOLEAN:
                v = parcel.readInt() == 1;
                break;

            case VAL_CHARSEQUENCE:
                v = readCharSequence(parcel);
                break;

            case VAL_LIST:
                v = parcel.readArrayList(loader);
                break;

            case VAL_SPARSEARRAY:
                v = parcel.readSparseArray(loader);
                break;

            case VAL_BOOLEANARRAY:
                v = parcel.createBooleanArray();
                break;

            case VAL_BYTEARRAY:
                v = parcel.createByteArray();
                break;

            // Reads the array by hand: a negative length gives null, and any other length is
            // checked before allocation. With 40 bytes available, the limit is 40 / 4 = 10, so a
            // length of 11 throws.
            case VAL_STRINGARRAY:
                int len = parcel.readInt();
                String[] strs = null;
                if (len >= 0) {
                    checkLength(parcel, len);
                    strs = new String[len];
                    for (int index = 0; index < len; index++) {
                        strs[index] = parcel.readString();
                    }
                }
                v = strs;
                break;

            case VAL_CHARSEQUENCEARRAY:
                v = readCharSequenceArray(parcel);
                break;

            case VAL_IBINDER:
                v = parcel.readStrongBinder();
                break;

            // Object[] is written with Parcel.writeArray, and readArray returns a plain Object[].
            case VAL_OBJECTARRAY:
                v = parcel.readArray(loader);
                break;

            case VAL_INTARRAY:
                v = parcel.createIntArray();
                break;

            case VAL_LONGARRAY:
                v = parcel.createLongArray();
                break;

            case VAL_BYTE:
                v = parcel.readByte();
                break;

            case VAL_SERIALIZABLE:
                v = parcel.readSerializable();
                break;

            case VAL_PARCELABLEARRAY:
                v = parcel.readParcelableArray(loader);
                break;

            case VAL_SPARSEBOOLEANARRAY:
                v = parcel.readSparseBooleanArray();
                break;

            case VAL_SIZE:
                v = parcel.readSize();
                break;

            case VAL_SIZEF:
                v = parcel.readSizeF();
                break;

            case VAL_DOUBLEARRAY:
                v = parcel.createDoubleArray();
                break;

            case VAL_JSONARRAY:
                String s = parcel.readString();
                try {
                    v = new JSONArray(s);
                    break;
                } catch (JSONException e) {
                    Log.e(TAG, s, e);
                }
                // falls through on parse failure
            case VAL_JSONOBJECT:
                s = parcel.readString();
                try {
                    v = new JSONObject(s);
                    break;
                } catch (JSONException e) {
                    Log.e(TAG, s, e);
                }
                // falls through on parse failure
            default:
                // The tag int has already been consumed, so stepping back 4 bytes makes the
                // reported offset point at the unknown tag itself.
                int off = parcel.dataPosition() - 4;
                throw new RuntimeException(
                        "Parcel " + parcel + ": Unmarshalling unknown type code " + type + " at offset "
                                + off);
        }
        return v;
    }

    /**
     * Returns null when the count is negative (writeCharSequenceArray's -1); otherwise it checks
     * the count and reads that many elements.
     */
    private static Object readCharSequenceArray(Parcel p) {
        int N = p.readInt();
        CharSequence[] array = null;

        if (N >= 0) {
            checkLength(p, N);
            array = new CharSequence[N];

            for (int i = 0; i < N; i++) {
                array[i] = readCharSequence(p);
            }
        }

        return array;
    }

    private static CharSequence readCharSequence(Parcel p) {
        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(p);
    }

    /**
     * The check runs before any array or list is allocated, so a corrupt count fails fast. Integer
     * division rounds down: with 10 bytes left, 10 / 4 = 2, so a count of 3 throws.
     */
    private static void checkLength(Parcel p, int count) {
        // every element occupies at least one 4-byte slot in the parcel
        if (count > p.dataAvail() / 4) {
            throw new RuntimeException("Parcel " + p + ": length " + count
                    + " exceeds available data at offset " + p.dataPosition());
        }
    }

    private static final ValueReader<Integer> READINT = (p) -> p.readInt();

    /**
     * The parcel must have been written by writeIntList or an equivalent raw-int list.
     */
    public static ArrayList<Integer> readIntList(Parcel parcel) {
        return readList(parcel, (p) -> p.readInt());
    }

    /**
     * Each element carries its own tag, so the list reads what writeObjectList or writeObjectArray
     * produced. This class's own class loader resolves any Parcelable or similar types.
     */
    public static ArrayList<Object> readObjectList(Parcel parcel) {
        return readList(parcel, (p) -> readValue(p, ParcelUtils.class.getClassLoader()));
    }

    public static ArrayList<String> readStringList(Parcel parcel) {
        return readList(parcel, (p) -> p.readString());
    }

    /**
     * A negative count returns null. Otherwise the count is checked against the remaining data and
     * the list is presized to it before each element is read with the reader.
     */
    public static <V> ArrayList<V> readList(Parcel parcel, ValueReader<V> reader) {
        int N = parcel.readInt();
        if (N < 0) {
            return null;
        } else {
            checkLength(parcel, N);
            ArrayList<V> list = new ArrayList<V>(N);
            for (int i = 0; i < N; i++) {
                list.add(reader.readValue(parcel));
            }
            return list;
        }
    }

    /**
     * Elements are unboxed to raw ints, so a null element fails with a NullPointerException.
     */
    public static void writeIntList(Parcel parcel, List<Integer> list) {
        writeList(parcel, list, (p, v) -> p.writeInt(v));
    }

    public static void writeObjectList(Parcel parcel, List<Object> list) {
        writeList(parcel, list, (p, v) -> writeValue(p, v));
    }

    /**
     * Produces the same layout as writeObjectList, so readObjectList reads it back as an ArrayList
     * rather than an array.
     */
    public static <V> void writeObjectArray(Parcel parcel, V[] os) {
        writeArray(parcel, os, (p, v) -> writeValue(p, (Object) v));
    }

    public static void writeStringList(Parcel parcel, List<String> list) {
        writeList(parcel, list, (p, v) -> p.writeString(v));
    }

    /**
     * A null list writes VAL_NULL (-1), which readList treats as a null list; otherwise it writes
     * the size followed by each element.
     */
    public static <V> void writeList(Parcel parcel, List<V> list, ValueWriter<V> writer) {
        if (list == null) {
            parcel.writeInt(VAL_NULL);
        } else {
            parcel.writeInt(list.size());
            for (int i = 0; i < list.size(); i++) {
                writer.writeValue(parcel, list.get(i));
            }
        }
    }

    /**
     * Uses the same framing as writeList: -1 for null, otherwise the length followed by each
     * element.
     */
    public static <V> void writeArray(Parcel parcel, V[] vs, ValueWriter<V> writer) {
        if (vs == null) {
            parcel.writeInt(VAL_NULL);
        } else {
            parcel.writeInt(vs.length);
            for (int i = 0; i < vs.length; i++) {
                writer.writeValue(parcel, vs[i]);
            }
        }
    }

    /**
     * -1 also marks a null map, list or array where a count is expected, since a real count is
     * never negative.
     */
    private static final int VAL_NULL = -1;

    /**
     * The tag values are part of the stored format, so writeValue and readValue must use the same
     * numbers; changing one breaks reading any parcel written with the other value.
     */
    private static final int VAL_STRING = 0;

    private static final int VAL_INTEGER = 1;

    private static final int VAL_MAP = 2;

    private static final int VAL_BUNDLE = 3;

    private static final int VAL_PARCELABLE = 4;

    private static final int VAL_SHORT = 5;

    private static final int VAL_LONG = 6;

    private static final int VAL_FLOAT = 7;

    private static final int VAL_DOUBLE = 8;

    private static final int VAL_BOOLEAN = 9;

    private static final int VAL_CHARSEQUENCE = 10;

    private static final int VAL_LIST = 11;

    private static final int VAL_SPARSEARRAY = 12;

    private static final int VAL_BYTEARRAY = 13;

    private static final int VAL_STRINGARRAY = 14;

    private static final int VAL_IBINDER = 15;

    private static final int VAL_PARCELABLEARRAY = 16;

    private static final int VAL_OBJECTARRAY = 17;

    private static final int VAL_INTARRAY = 18;

    private static final int VAL_LONGARRAY = 19;

    private static final int VAL_BYTE = 20;

    private static final int VAL_SERIALIZABLE = 21;

    private static final int VAL_SPARSEBOOLEANARRAY = 22;

    private static final int VAL_BOOLEANARRAY = 23;

    private static final int VAL_CHARSEQUENCEARRAY = 24;

    private static final int VAL_PERSISTABLEBUNDLE = 25;

    private static final int VAL_SIZE = 26;

    private static final int VAL_SIZEF = 27;

    private static final int VAL_DOUBLEARRAY = 28;

    /**
     * The two JSON tags sit after the other tags, and readValue turns each back into a parsed
     * JSONArray or JSONObject.
     */
    private static final int VAL_JSONARRAY = 29;

    private static final int VAL_JSONOBJECT = 30;
}
