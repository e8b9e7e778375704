package com.melrino.mipad.data;

import com.melrino.mipad.data.type.CounterControlType;

/**
 * Envelope of one input event sent to the PC as the "data" of a touchInfo/hidInfo command, e.g.
 * {"type":"mouse","data":{...}}. The type is written by CounterControlType's serializer.
 */
public class CounterControl<T> {

    private CounterControlType type;
    private T data;

    public CounterControlType getType() {
        return type;
    }

    public void setType(CounterControlType type) {
        this.type = type;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
