package com.xiaomi.miot.centralclientsdk;

public final class R {
    private R() {}
}
