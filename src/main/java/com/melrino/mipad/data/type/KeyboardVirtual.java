/*
 * Tags a keyboard as virtual or physical with an integer code that the nested serializer writes to
 * JSON.
 */
package com.melrino.mipad.data.type;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public enum KeyboardVirtual {
    /**
     * VIRTUAL is declared first but has code 1, so ordinal() and value differ; always use
     * getValue.
     */
    VIRTUAL(1), PHYSICAL(0);
    public final int value;

    public int getValue() {
        return value;
    }

    KeyboardVirtual(int value) {
        this.value = value;
    }

    public static class KeyboardVirtualSerializer implements JsonSerializer<KeyboardVirtual> {
        @Override
        public JsonElement serialize(KeyboardVirtual src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.getValue());
        }
    }
}
