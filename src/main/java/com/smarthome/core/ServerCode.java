/*
 * Pairs each of four server constants with a fixed short string that getValue returns.
 */
package com.smarthome.core;

public enum ServerCode {
    PV("p1"),
    AT("at"),
    ST("st"),
    CN("cn");
    
    private String mValue;

    private ServerCode(String value) {
        this.mValue = value;
    }

    public String getValue() {
        return mValue;
    }
}
