/*
 * Pairs each country constant with a fixed string that getValue returns; letter case differs
 * between them.
 */
package com.smarthome.core;

public enum CountryCode {
    CN("CN"),
    ST("st");

    private String mValue;

    private CountryCode(String value) {
        this.mValue = value;
    }

    public String getValue() {
        return mValue;
    }
}
