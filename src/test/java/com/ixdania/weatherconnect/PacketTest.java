/*
 * Checks three pieces of the link and net code. UdpReceivePacket reads a 13-byte little-endian
 * header and a key$value&key$value body into DeviceInfoFromBroadcast. TcpCmdSet builds k-keyed
 * command strings, and TcpPacket.WrapPacketData frames data as FF FF, command, size, data and
 * checksum. packet() builds the raw datagram by hand, so a test can declare a total length that
 * differs from the real byte count.
 */
package com.ixdania.weatherconnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ixdania.weatherconnect.link.BaseReceivePacket;
import com.ixdania.weatherconnect.link.DeviceInfoFromBroadcast;
import com.ixdania.weatherconnect.link.UdpReceivePacket;
import com.ixdania.weatherconnect.net.TcpCmdSet;
import com.ixdania.weatherconnect.net.TcpPacket;
import com.ixdania.weatherconnect.utils.LogTrackingObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reply parsing for other devices, the smart-plug command strings and the console's frames. */
@RunWith(RobolectricTestRunner.class)
public class PacketTest {

    /** protocolType(2), version(1), totalLength(4), checksum(2), extend(4), little-endian, then the body. */
    private static UdpReceivePacket packet(int protocolType, int totalLength, String body) {
        byte[] bodyBytes = body.getBytes(StandardCharsets.UTF_8);
        // 13 is the header's 2 + 1 + 4 + 2 + 4 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(13 + bodyBytes.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort((short) protocolType).put((byte) 1).putInt(totalLength).putShort((short) 0xABCD).putInt(7).put(bodyBytes);
        return new UdpReceivePacket(buffer.array(), new LogTrackingObject("test"));
    }

    @Test
    public void smartPlugReplyFillsTheDeviceInfo() throws IOException {
        // The body starts with a space, spells IP and K2 in capitals and k6 in lower case, and
        // ends with keys no getter reads; the asserts below show that all of these still parse.
        String body = " IP$192.168.1.5&mac$5ccf7f000001&type$plug1&K2$1&k6$user1&k10$x&other$1";
        // The body is ASCII, so its character count equals its byte count and this length covers
        // exactly header plus body.
        UdpReceivePacket packet = packet(9, 13 + body.length(), body);
        packet.parsePacket();
        assertEquals(BaseReceivePacket.TYPE_SMART_PLUG, packet.mType);
        assertEquals(BaseReceivePacket.VERSION_NONE, packet.mVersion);
        assertEquals(13 + body.length(), packet.totalLength);
        assertEquals(7, packet.extend);
        // 0xABCD was written little-endian as CD AB, and the checksum comes back as those two
        // bytes in hex in wire order, not as the number.
        assertEquals("cdab", packet.checksum);

        DeviceInfoFromBroadcast info = packet.parseBody(packet.body);
        assertEquals("192.168.1.5", info.getModuleIp().getHostAddress());
        assertEquals("5ccf7f000001", info.getMac());
        // For this smart-plug packet "plug1" yields type "1", while in the second test the same
        // key in a TYPE_NONE packet keeps "plug2".
        assertEquals("1", info.getType());
        assertEquals(1, info.getState());
        assertEquals("user1", info.getCmdUser());
        // Neither k10$x nor other$1 sets a firmware result, so it stays at 0.
        assertEquals(0, info.getFirmwareResult());
    }

    @Test
    public void generalDeviceVersionAndOtherTypes() throws IOException {
        // With protocol type 14, a declared length of 15 (header plus "t1") gives version two, and
        // 13, a bare header, gives version one.
        UdpReceivePacket two = packet(14, 15, "t1");
        two.parsePacket();
        assertEquals(BaseReceivePacket.TYPE_GENERAL_DEVICE, two.mType);
        assertEquals(BaseReceivePacket.VERSION_GENERAL_DEVICE_TWO, two.mVersion);
        UdpReceivePacket one = packet(14, 13, "");
        one.parsePacket();
        assertEquals(BaseReceivePacket.VERSION_GENERAL_DEVICE_ONE, one.mVersion);
        // Protocol type 3 is neither 9 nor 14, and it gives TYPE_NONE.
        UdpReceivePacket other = packet(3, 13, "");
        other.parsePacket();
        assertEquals(BaseReceivePacket.TYPE_NONE, other.mType);

        // keys without a value are skipped
        DeviceInfoFromBroadcast info = other.parseBody("type$plug2&k2$on&mac$&ip".getBytes(StandardCharsets.UTF_8));
        assertEquals("plug2", info.getType());
        // "k2$on" is not a number, and the state stays 0; "mac$" has an empty value and "ip" has
        // no $, so both leave their fields null.
        assertEquals(0, info.getState());
        assertNull(info.getMac());
        assertNull(info.getModuleIp());
    }

    @Test
    public void aLengthPastTheDataOrBelowTheHeaderIsRejected() {
        // 18 declares one byte more than the 17 real bytes (13 + "abcd"), and 12 is shorter than
        // the header; each must throw an IOException that names the length.
        for (int totalLength : new int[]{13 + 5, 12}) {
            try {
                packet(9, totalLength, "abcd").parsePacket();
                fail("length " + totalLength + " accepted");
            } catch (IOException expected) {
                assertEquals("Invalid packet length: " + totalLength, expected.getMessage());
            }
        }
    }

    @Test
    public void smartPlugCommandStrings() {
        // k0 selects the command (1 switch, 2 timer, 3 state, 4 account, 5 delete, 7 breathing
        // light, 8 firmware check, 9 upgrade), and k6 carries the user in each string.
        assertEquals("k0$1&k2$1&k6$u1", TcpCmdSet.getDeviceOnCmd("u1"));
        assertEquals("k0$1&k2$0&k6$u1", TcpCmdSet.getDeviceOffCmd("u1"));
        assertEquals("k0$1&k2$2&k6$u1", TcpCmdSet.getDeviceStopCmd("u1"));
        // In the timer string the int argument goes under k3 and the time text under k4, ahead of
        // k6.
        assertEquals("k0$2&k3$1&k4$0830&k6$u1", TcpCmdSet.getDeviceTimeCmd("u1", "0830", 1));
        assertEquals("k0$3&k6$u1", TcpCmdSet.getDeviceStateCmd("u1"));
        assertEquals("k0$4&k6$u1", TcpCmdSet.getDeviceAccountCmd("u1"));
        assertEquals("k0$5&k6$u1&k8$u2", TcpCmdSet.getDeleteAccountCmd("u1", "u2"));
        assertEquals("k0$7&k9$1&k6$u1", TcpCmdSet.getBreathingLightOnOrOffCmd("u1", true));
        assertEquals("k0$7&k9$0&k6$u1", TcpCmdSet.getBreathingLightOnOrOffCmd("u1", false));
        assertEquals("k0$8&k6$u1", TcpCmdSet.getFirmwareCheckCmd("u1"));
        assertEquals("k0$9&k6$u1", TcpCmdSet.getFirmwareUpgradeCmd("u1"));
    }

    @Test
    public void framesCarryTheirSizeAndChecksum() {
        TcpPacket packet = new TcpPacket();
        // The size counts the command, size and checksum bytes plus the data: 3 with no data, so
        // the checksum is 0x20 + 3 = 0x23; with {1, 2} the size is 5 and the sum is 0x21 + 5 + 1 +
        // 2 = 0x29.
        assertArrayEquals(new byte[]{-1, -1, 0x20, 3, 0x23}, packet.WrapPacketData((byte) 0x20, null, false));
        assertArrayEquals(new byte[]{-1, -1, 0x21, 5, 1, 2, 0x29}, packet.WrapPacketData((byte) 0x21, new byte[]{1, 2}, false));
        // With big set, the size takes two bytes, so it is 4 and its high byte is 0, and the
        // checksum is 0x12 + 4 + 0 = 0x16.
        assertArrayEquals(new byte[]{-1, -1, 0x12, 4, 0, 0x16}, packet.WrapPacketData((byte) 0x12, null, true));
        ByteArrayOutputStream big = new ByteArrayOutputStream();
        big.write(-1);
        big.write(-1);
        big.write(0x11);
        big.write(0x05);
        big.write(0x01);
        // With 257 data bytes the size is 1 + 2 + 257 + 1 = 261 = 0x0105, written low byte first
        // as 05 01. The checksum is (0x11 + 0x05 + 0x01 + 0xF0) & 0xFF = 0x07, because the zero
        // bytes add nothing.
        byte[] data = new byte[257];
        data[0] = (byte) 0xF0;
        big.write(data, 0, data.length);
        big.write((0x11 + 0x01 + 0x05 + 0xF0) & 0xFF);
        assertArrayEquals(big.toByteArray(), packet.WrapPacketData((byte) 0x11, data, true));
    }
}
