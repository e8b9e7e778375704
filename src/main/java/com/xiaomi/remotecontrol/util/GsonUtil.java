/*
 * JSON helpers built on one shared Gson instance, so every call serializes and parses the five
 * registered types through their custom adapters. Each conversion comes in two forms, one taking a
 * JSON string and one taking an already parsed JsonElement. Generic list and map targets are built
 * as parameterized Types through makeJavaType or anonymous TypeToken subclasses.
 */
package com.xiaomi.remotecontrol.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.melrino.mipad.data.type.CounterControlType;
import com.melrino.mipad.data.type.KeyboardType;
import com.melrino.mipad.data.type.KeyboardVirtual;
import com.melrino.mipad.data.type.TouchType;
import com.melrino.mipad.data.type.TowTouchType;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class GsonUtil {

    private static final CounterControlType.CounterControlTypeSerializer counterControlType = new CounterControlType.CounterControlTypeSerializer();
    private static final KeyboardType.KeyboardTypeSerializer keyboardType = new KeyboardType.KeyboardTypeSerializer();
    private static final TowTouchType.TouchTypeSerializer twoTouchType = new TowTouchType.TouchTypeSerializer();
    private static final TouchType.TouchTypeSerializer touchType = new TouchType.TouchTypeSerializer();
    private static final KeyboardVirtual.KeyboardVirtualSerializer keyboardVirtual = new KeyboardVirtual.KeyboardVirtualSerializer();

    /**
     * Each adapter applies to exactly its registered class; a subclass not registered on its own
     * is handled by Gson's reflective default.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(CounterControlType.class, counterControlType)
            .registerTypeAdapter(KeyboardType.class, keyboardType)
            .registerTypeAdapter(TowTouchType.class, twoTouchType)
            .registerTypeAdapter(TouchType.class, touchType)
            .registerTypeAdapter(KeyboardVirtual.class, keyboardVirtual)
            .create();

    /**
     * Builds a generic type at runtime: (Map.class, String.class, Integer.class) gives Map<String,
     * Integer>. Gson needs this because class literals lose their type arguments.
     */
    public static Type makeJavaType(Type type, Type... parameters) {
        return TypeToken.getParameterized(type, parameters).getType();
    }

    /**
     * Unlike toJSONString, this returns a String unquoted and turns null into an empty string.
     * "abc" stays abc here, while toJSONString gives "\"abc\"" and turns null into "null".
     */
    public static String toString(Object source) {
        if (source == null) {
            return "";
        }
        if (source instanceof String) {
            return (String) source;
        }
        return toJSONString(source);
    }

    public static String toJSONString(Object value) {
        return GSON.toJson(value);
    }

    public static JsonElement fromJavaObject(Object value) {
        Objects.nonNull(value);

        if (value != null) {
            if (value instanceof String) {
                // Strings become JSON string primitives directly. Other values go through the
                // adapters, and null gives Gson's JsonNull.
                return new JsonPrimitive((String) value);
            } else {
                return GSON.toJsonTree(value);
            }
        }
        return GSON.toJsonTree(value);
    }

    public static JsonElement parseObject(String json) {
        // Throws Gson's syntax exception on malformed input rather than returning null.
        return JsonParser.parseString(json);
    }

    public static JsonElement getJsonElement(JsonObject json, String key) {
        // Returns null when the key is absent, while the array overload below throws on an
        // out-of-range index.
        return json.get(key);
    }

    public static JsonElement getJsonElement(JsonArray json, int index) {
        return json.get(index);
    }

    public static <T> T toJavaObject(JsonElement element, Class<T> clazz) {
        return GSON.fromJson(element, clazz);
    }

    public static <T> T toJavaObject(JsonElement element, Type type) {
        return GSON.fromJson(element, type);
    }

    public static <T> T toJavaObject(JsonElement element, TypeToken<?> typeToken) {
        return toJavaObject(element, typeToken.getType());
    }

    public static <E> List<E> toJavaList(JsonElement element, Class<E> clazz) {
        // Each element is converted to clazz, using its registered adapter when clazz is one of
        // the five configured types.
        return toJavaObject(element, makeJavaType(List.class, clazz));
    }

    public static List<Object> toJavaList(JsonElement element) {
        // The anonymous subclass keeps List<Object> after erasure. For Object targets, Gson's
        // defaults turn JSON numbers into Double and JSON objects into maps.
        return toJavaObject(element, new TypeToken<List<Object>>() {
        }.getType());
    }

    public static <V> Map<String, V> toJavaMap(JsonElement element, Class<V> vClazz) {
        return toJavaObject(element, makeJavaType(Map.class, String.class, vClazz));
    }

    public static Map<String, Object> toJavaMap(JsonElement element) {
        return toJavaObject(element, new TypeToken<Map<String, Object>>() {
        }.getType());
    }

    /**
     * A null json string yields null rather than an exception.
     */
    public static <T> T toJavaObject(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    public static <T> T toJavaObject(String json, Type type) {
        return GSON.fromJson(json, type);
    }

    public static <T> T toJavaObject(String json, TypeToken<?> typeToken) {
        return toJavaObject(json, typeToken.getType());
    }

    public static <E> List<E> toJavaList(String json, Class<E> clazz) {
        return toJavaObject(json, makeJavaType(List.class, clazz));
    }

    public static List<Object> toJavaList(String json) {
        return toJavaObject(json, new TypeToken<List<Object>>() {
        }.getType());
    }

    public static <V> Map<String, V> toJavaMap(String json, Class<V> vClazz) {
        return toJavaObject(json, makeJavaType(Map.class, String.class, vClazz));
    }

    public static Map<String, Object> toJavaMap(String json) {
        return toJavaObject(json, new TypeToken<Map<String, Object>>() {
        }.getType());
    }

    private GsonUtil() {

    }

}
