/*
 * Mutable holder for two untyped values in public fields A and B.
 */
package com.xiaomi.miot.centralclientsdk;

public class ObjectPair {
    public Object A;
    public Object B;

    public ObjectPair(final Object a, final Object b) {
        A = a;
        B = b;
    }
}
