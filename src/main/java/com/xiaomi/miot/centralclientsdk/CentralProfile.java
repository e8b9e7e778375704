/*
 * Parses a Base64-encoded binary central profile, as read from the mDNS "profile" attribute, into
 * public fields. The constructor decodes the input, requires at least 23 bytes, and unpacks bit
 * flags, a device id, group id, priority, link type, role, signal strength and capability flags
 * from fixed offsets. toString renders them for logging.
 */
package com.xiaomi.miot.centralclientsdk;

import android.util.Base64;

import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.util.Arrays;

public class CentralProfile {
    public boolean fixedRole;
    public boolean isOnline;
    public int version;
    public String did;
    public byte[] groupId;
    public byte[] priority;
    public int linkType;
    public int role;
    public int rssi;
    public boolean suitIDM;
    public boolean suitMQTT;

    public static class LinkTypeOptions {
        public static int eth = 0;
        public static int wifi_5G = 1;
        public static int wifi_2_4G = 2;
    }

    public static class RoleOptions {
        public static int unkown = 0;
        public static int primary = 1;
        public static int secondary = 2;
        public static int limited = 3;
        public static int controller = 4;
    }

    public CentralProfile(byte[] profile) {
        profile = Base64.decode(profile, Base64.DEFAULT);
        // Bytes beyond 23 are ignored; malformed Base64 makes Base64.decode throw before this
        // check.
        if (profile.length < 23) {
            throw new InvalidParameterException();
        }

        fixedRole = (profile[0] & 1) != 0;
        isOnline = (profile[0] & 4) != 0;
        // Upper nibble of byte 0, e.g. 0x31 gives version 3 with fixedRole true and isOnline
        // false.
        version = (profile[0] & 0xf0) >>> 4;

        // Bytes 1 to 8 read as a big-endian signed two's-complement number, e.g. 00 00 00 00 00 00
        // 01 0A gives "266".
        did = (new BigInteger(Arrays.copyOfRange(profile, 1, 9))).toString();

        // group id is stored in reverse byte order at offsets 9..16
        groupId = new byte[8];
        for (int i = 0; i < groupId.length; i++) {
            // i = 0 takes byte 16 and i = 7 takes byte 9.
            groupId[i] = profile[16 - i];
        }

        priority = Arrays.copyOfRange(profile, 17, 20);
        // Low nibble is the link type, high nibble the role, e.g. 0x12 gives wifi_2_4G and
        // primary.
        linkType = profile[20] & 0xf;
        role = (profile[20] & 0xf0) >>> 4;

        // Stored as a signed byte, so values range from -128 to 127.
        rssi = profile[21];

        suitIDM = (profile[22] & 1) != 0;
        suitMQTT = (profile[22] & 2) != 0;
    }

    @Override
    public String toString() {
        return "IDMAppsdata{" +
                "fixedRole=" + fixedRole +
                ", isOnline=" + isOnline +
                ", version=" + version +
                ", did='" + did + '\'' +
                ", groupId=" + Arrays.toString(groupId) +
                ", priority=" + Arrays.toString(priority) +
                ", linkType=" + linkType +
                ", role=" + role +
                ", rssi=" + rssi +
                ", suitIDM=" + suitIDM +
                ", suitMQTT=" + suitMQTT +
                '}';
    }
}
