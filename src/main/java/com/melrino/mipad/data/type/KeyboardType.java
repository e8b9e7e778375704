/*
 * Gives each keyboard selection mode an integer code, and a Gson serializer that writes that code
 * instead of the constant name.
 */
package com.melrino.mipad.data.type;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * <p>选择单个、联想词、组合健</p>
 */
public enum KeyboardType {
    /**
     * The codes are not contiguous (0, 1, 5), so ordinal() cannot stand in for value.
     */
    SINGLE(0), ASSOCIATED_WORDS(1), COMBINATION_HEALTH(5);
    public final int value;

    public int getValue() {
        return value;
    }

    KeyboardType(int value) {
        this.value = value;
    }

    public static class KeyboardTypeSerializer implements JsonSerializer<KeyboardType> {
        @Override
        public JsonElement serialize(KeyboardType src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.getValue());
        }

    }
}
