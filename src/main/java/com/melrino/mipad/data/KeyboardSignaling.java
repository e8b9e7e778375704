/*
 * Mutable container pairing a KeyboardVirtual and a KeyboardType with a list of KeyboardInfo
 * entries; all three stay null until their setters run.
 */
package com.melrino.mipad.data;

import com.melrino.mipad.data.type.KeyboardType;
import com.melrino.mipad.data.type.KeyboardVirtual;

import java.util.List;

public class KeyboardSignaling {

    private KeyboardVirtual virtual;
    private KeyboardType type;
    private List<KeyboardInfo> data;

    public KeyboardVirtual getVirtual() {
        return virtual;
    }

    public void setVirtual(KeyboardVirtual virtual) {
        this.virtual = virtual;
    }

    public KeyboardType getType() {
        return type;
    }

    public void setType(KeyboardType type) {
        this.type = type;
    }

    public List<KeyboardInfo> getData() {
        return data;
    }

    public void setData(List<KeyboardInfo> data) {
        // Keeps the caller's list itself, so later changes to that list show through getData.
        this.data = data;
    }

}
