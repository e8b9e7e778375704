/*
 * Decodes the service data of a BLE advertisement record into a MiotBleAdvPacket. parse accepts
 * only type-22 records whose leading short is 0xFE95. It then tries the full layout in tryParse,
 * and if that throws, it falls back to parseZimiPower on the same reader, which takes just a
 * product id from the last short. tryParse reads fields in a fixed order, and the flags in the
 * frame-control byte decide which optional blocks follow. The order of the reads must match the
 * packet layout, because every read advances the shared PacketReader.
 */
package com.xiaomi.smarthome.core.server.internal.bluetooth.recognizer.beacon;

import com.xiaomi.smarthome.library.common.util.StringUtil;
import com.xiaomi.smarthome.library.crypto.HexUtil;

public class MiotPacketParser {

    public static MiotBleAdvPacket parse(BleAdvertiseItem item) {
        if (item.type != 22) {
            return null;
        }
        PacketReader packetReader = new PacketReader(item);
        // 读取miot id
        int miotId = packetReader.getShort();
        if (miotId != 0xFE95) {
            return null;
        }
        try {
            return tryParse(packetReader);
        } catch (Exception e) {
        }
        // Only exceptions raised before tryParse's inner try block reach this fallback. Failures
        // in the event, counter or mesh parts are caught inside tryParse, which returns a partly
        // filled packet instead.
        return parseZimiPower(packetReader);
    }

    private static MiotBleAdvPacket parseZimiPower(PacketReader reader) {
        MiotBleAdvPacket packet = new MiotBleAdvPacket();
        try {
            int productId = reader.getLastShort();
            packet.productId = productId;
        } catch (Exception e) {
            e.printStackTrace();
            // A null here means the record matched neither layout.
            return null;
        }
        return packet;
    }

    /**
     * Bit positions are counted from the right, as the Chinese comments note, so bit 0 is the
     * lowest-order bit given to getBit.
     */
    private static MiotBleAdvPacket tryParse(PacketReader reader) {
        MiotBleAdvPacket packet = new MiotBleAdvPacket();
        packet.frameControl = new MiotBleAdvPacket.FrameControl();
        // 读取帧控制字
        int frameControlByte = reader.getByte();
        // 注意：这个部分从右向左读取
        packet.frameControl.encrypted = reader.getBit(frameControlByte, 3);
        packet.frameControl.withMac = reader.getBit(frameControlByte, 4);
        packet.frameControl.withCapability = reader.getBit(frameControlByte, 5);
        packet.frameControl.withEvent = reader.getBit(frameControlByte, 6);
        packet.frameControl.withMesh = reader.getBit(frameControlByte, 7);
        // 读取协议具体版本
        int versionByte = reader.getByte();
        // 注意：这个部分从右向左读取
        packet.frameControl.registered = reader.getBit(versionByte, 0);
        packet.frameControl.bindingCfm = reader.getBit(versionByte, 1);
        // The two-bit and four-bit ranges are passed to getInt by their first and last bit
        // positions.
        packet.frameControl.authMode = reader.getInt(versionByte, 2, 3);
        packet.frameControl.version = reader.getInt(versionByte, 4, 7);
        // 读取设备id
        packet.productId = reader.getShort();
        // 读取广播帧计数
        packet.frameCounter = reader.getByte();
        // 读取mac地址
        if (packet.frameControl.withMac) {
            packet.mac = reader.getMac();
        }
        // 读取设备能力字
        if (packet.frameControl.withCapability) {
            int capabilityByte = reader.getByte();

            packet.capability = new MiotBleAdvPacket.Capability();
            // 注意：这个部分从右向左读取
            packet.capability.connectable = reader.getBit(capabilityByte, 0);
            packet.capability.centralable = reader.getBit(capabilityByte, 1);
            packet.capability.encryptable = reader.getBit(capabilityByte, 2);
            packet.capability.bindable = reader.getInt(capabilityByte, 3, 4);
            packet.capability.ioCapabilityable = reader.getBit(capabilityByte, 5);
            packet.capability.netStatus = reader.getInt(capabilityByte, 6, 7);
        }
        // 读取组合字段
        if (packet.isComboPacket()) {
            packet.comboKey = reader.getShortString();
        }
        // 读取IO capability
        if (packet.frameControl.withCapability && packet.capability.ioCapabilityable) {
            int ioCapabilityByte = reader.getByte();

            packet.ioCapability = new MiotBleAdvPacket.IoCapability();
            packet.ioCapability.inputCapability = reader.getInt(ioCapabilityByte, 0, 3);
            packet.ioCapability.outputCapability = reader.getInt(ioCapabilityByte, 4, 7);
            // 跳过一个字节
            reader.getByte();
        }
        try {
            // 读取事件类型
            if (packet.frameControl.withEvent) {
                packet.event = new MiotBleAdvPacket.Event();
                packet.event.eventId = reader.getShort();
                packet.event.eventLength = reader.getByte();
                if (packet.event.eventLength > 0) {
                    // The loop fills the array from the last slot backwards, so the bytes appear
                    // in reverse order of arrival. For two bytes 0x01 then 0x02, slot 0 holds "02"
                    // and slot 1 holds "01". The joined hex is then converted to a decimal string.
                    String[] strArray = new String[packet.event.eventLength];
                    for (int i = packet.event.eventLength - 1; i >= 0; i--) {
                        strArray[i] = String.format("%02x", reader.getByte());
                    }
                    packet.event.eventStr = String.valueOf(HexUtil.hexToDecimal(StringUtil.join(strArray)));
                }
            }

            // 读取加密帧计数器
            if (packet.frameControl.encrypted) {
                packet.extendedFrameCounter = new int[3];
                packet.extendedFrameCounter[0] = reader.getByte();
                packet.extendedFrameCounter[1] = reader.getByte();
                packet.extendedFrameCounter[2] = reader.getByte();
                // Version 4 and above carry a four-byte integrity check, while older versions
                // carry one byte.
                if (packet.frameControl.version >= 4) {
                    packet.messageIntegrityCheck = new int[4];
                    packet.messageIntegrityCheck[0] = reader.getByte();
                    packet.messageIntegrityCheck[1] = reader.getByte();
                    packet.messageIntegrityCheck[2] = reader.getByte();
                    packet.messageIntegrityCheck[3] = reader.getByte();
                } else {
                    packet.messageIntegrityCheck = new int[1];
                    packet.messageIntegrityCheck[0] = reader.getByte();
                }
            }
            // 读取MESH字段
            if (packet.frameControl.withMesh) {
                packet.mesh = new MiotBleAdvPacket.Mesh();
                // 注意：这个部分从低向高读取
                int meshByte = reader.getByte();

                packet.mesh.pbType = reader.getInt(meshByte, 0, 1);
                packet.mesh.state = reader.getInt(meshByte, 2, 3);
                packet.mesh.version = reader.getInt(meshByte, 4, 7);
                // 读取剩余部分
                reader.getByte();
            }
        } catch (Exception e) {

        }
        // The returned packet may lack later fields if a read in the try block failed, since that
        // exception is ignored.
        return packet;
    }
}
