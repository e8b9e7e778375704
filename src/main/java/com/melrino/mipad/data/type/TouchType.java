/*
 * Maps touch actions to the integer codes 0 to 2; parseTouchType reads a code back and the nested
 * serializer writes one.
 */
package com.melrino.mipad.data.type;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Arrays;

public enum TouchType {
    DOWN(0), UP(1), MOVE(2);
    private final int value;

    TouchType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static TouchType parseTouchType(int type) {
        // Matches on the code, not the ordinal: 2 gives MOVE, while 3 or -1 gives null, so callers
        // must handle null.
        return Arrays.stream(TouchType.values()).filter(t -> t.value == type).findAny().orElse(null);
    }

    public static class TouchTypeSerializer implements JsonSerializer<TouchType> {
        @Override
        public JsonElement serialize(TouchType src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.getValue());
        }

    }
}
