/*
 * Mirrors TouchType with the same three actions and the codes 0, 1 and 2, read back by
 * parseTouchType and written by the nested serializer.
 */
package com.melrino.mipad.data.type;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Arrays;

public enum TowTouchType {
    DOWN(0), UP(1), MOVE(2);
    private final int value;

    TowTouchType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static TowTouchType parseTouchType(int type) {
        return Arrays.stream(TowTouchType.values()).filter(t -> t.value == type).findAny().orElse(null);
    }

    /**
     * This nested class has the same simple name as TouchType's serializer, so code that uses both
     * must qualify each by its outer enum.
     */
    public static class TouchTypeSerializer implements JsonSerializer<TowTouchType> {
        @Override
        public JsonElement serialize(TowTouchType src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.getValue());
        }

    }
}
