/*
 * Pairs each control kind with a lower-camel-case string. parseCounterControlType maps that string
 * back to a constant, and the nested serializer writes it to JSON, so both directions use the same
 * text.
 */
package com.melrino.mipad.data.type;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Arrays;

public enum CounterControlType {
    TOUCH("touch"),
    MOUSE("mouse"),
    KEYBOARD("keyboard"),
    ANDROID("android"),
    TowTouch("towTouch"),
    PEN("pen"),
    TOUCH_SCREEN("touchScreen"),
    TOUCH_PAD("touchPad");
    public final String value;

    public String getValue() {
        return value;
    }

    CounterControlType(String value) {
        this.value = value;
    }
    /**
     * A linear scan comparing with equals, which is case-sensitive: "touchPad" gives TOUCH_PAD,
     * while "TouchPad", an unknown string or null gives null.
     */
    public static CounterControlType parseCounterControlType(String type) {
        return Arrays.stream(CounterControlType.values()).filter(t -> t.getValue().equals(type)).findAny().orElse(null);
    }
    public static class CounterControlTypeSerializer implements JsonSerializer<CounterControlType> {
        @Override
        public JsonElement serialize(CounterControlType src, Type typeOfSrc, JsonSerializationContext context) {
            // Writes the string rather than the constant name, so TowTouch becomes "towTouch".
            return new JsonPrimitive(src.getValue());
        }

    }
}
