/*
 * Splits a raw BLE advertisement into its length-type-data records and looks up the device name
 * among them. The constructor keeps the bytes and runs parseAdvertisement, which calls parse at
 * each record start and moves the offset past the record until the data runs out or a record is
 * rejected. Any exception during parsing is swallowed, so mItems keeps whatever was added and is
 * otherwise left empty.
 */
package com.xiaomi.smarthome.core.server.internal.bluetooth.recognizer.beacon;

import com.xiaomi.smarthome.library.common.util.ByteUtils;
import com.xiaomi.smarthome.library.common.util.ListUtils;

import java.util.ArrayList;
import java.util.List;

public class BleAdvertisement {

    private byte[] mBytes;
    /**
     * Holds the parsed records in advertisement order; getItems hands out this same list rather
     * than a copy.
     */
    private List<BleAdvertiseItem> mItems = new ArrayList<>();

    public BleAdvertisement(byte[] advByte) {
        if (!ByteUtils.isEmpty(advByte)) {
            mBytes = advByte;
            try {
                List<BleAdvertiseItem> items = parseAdvertisement(advByte);
                if (!ListUtils.isEmpty(items)) {
                    mItems.addAll(items);
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Stops at the first record parse rejects, so records after a malformed one are dropped while
     * earlier ones are kept.
     */
    private List<BleAdvertiseItem> parseAdvertisement(byte[] advByte) {
        List<BleAdvertiseItem> items = new ArrayList<>();
        // 循环解析
        int offset = 0;
        while (true) {
            if (offset >= advByte.length) {
                // 已经结束
                break;
            }
            BleAdvertiseItem item = parse(advByte, offset);
            if (item == null) {
                // 提前结束
                break;
            } else {
                items.add(item);
                // Skips the length byte plus len bytes. For example, a record starting at offset 0
                // with length 2 moves the next start to offset 3.
                offset += item.len + 1;
            }
        }
        return items;
    }

    private BleAdvertiseItem parse(byte[] advByte, int offset) {
        // 至少要有2个字节
        if (advByte.length - offset < 2) {
            return null;
        }
        // 读取长度（有符号字节）
        byte lonByte = advByte[offset];
        // The byte is signed, so lengths 0x80 to 0xff become negative and, like zero, end the
        // parse.
        int len = lonByte;
        if (len <= 0) {
            return null;
        }
        // 读取类型
        byte typeByte = advByte[offset + 1];
        // 计算开始和结束位置
        int startIndex = offset + 2;
        if (startIndex >= advByte.length) {
            return null;
        }
        // The length counts the type byte as well as the data. For len 2 at offset 0, startIndex
        // and endIndex are both 2. A length that runs past the array is clipped to the final
        // index.
        int endIndex = startIndex + len - 2;
        // 接续位置不能超过最后一个字节
        if (endIndex >= advByte.length) {
            endIndex = advByte.length - 1;
        }
        // 构建Item
        BleAdvertiseItem item = new BleAdvertiseItem();
        // The mask keeps type values above 127 positive.
        item.type = typeByte & 0xff;
        item.len = len;
        item.bytes = ByteUtils.getBytes(advByte, startIndex, endIndex);
        return item;
    }

    public String parseBeaconName() {
        if (ListUtils.isEmpty(mItems)) {
            return "";
        }
        for (BleAdvertiseItem item : mItems) {
            // Only the first type-9 record is checked. If its data is empty the loop stops and ""
            // is returned instead of searching further.
            if (item.type == 9) {
                if (!ByteUtils.isEmpty(item.bytes)) {
                    // Decodes with the platform default charset.
                    return new String(item.bytes);
                }
                break;
            }
        }
        return "";
    }

    public List<BleAdvertiseItem> getItems() {
        return mItems;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        for (BleAdvertiseItem item : mItems) {
            // Writes one record per line using the record's own toString.
            stringBuilder.append(item.toString()).append("\n");
        }
        return stringBuilder.toString();
    }
}
