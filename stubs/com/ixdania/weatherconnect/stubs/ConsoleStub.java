package com.ixdania.weatherconnect.stubs;

import com.ixdania.weatherconnect.task.DatumCode;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the weather console's Wi-Fi module, a device that can't be had here. It runs on
 * 127.0.0.1 in the caller's process: discovery on UDP 46000, commands on TCP 45000 (0x10 networks
 * seen, 0x11 join a router, 0x20 read and 0x21 write the upload account) and smart config on UDP
 * 7001, answering to UDP 18266. It keeps what it is told and answers from that.
 */
public class ConsoleStub implements Closeable {
    public static final int DISCOVERY_PORT = 46000;
    public static final int TCP_PORT = 45000;
    public static final int SMART_CONFIG_PORT = 7001;
    public static final int SMART_CONFIG_ANSWER_PORT = 18266;
    private static final int DATUM_EXTRA_LENGTH = 40;

    public final String apSsid;
    public final byte[] mac;
    /** The networks that the console sees, by SSID, with their signal strength. */
    public final Map<String, Integer> networks = new LinkedHashMap<>();
    public volatile String routerSsid;
    public volatile String routerPassword;
    public volatile String uploadId = "";
    public volatile String uploadPassword = "";
    public volatile int autoUpload = 0;

    private final InetAddress address = InetAddress.getLoopbackAddress();
    private final DatagramSocket discoverySocket;
    private final DatagramSocket smartConfigSocket;
    private final ServerSocket commandSocket;
    private final Map<Integer, Integer> datum = new HashMap<>();
    private final int[] window = new int[3];
    private int windowSize = 0;

    public ConsoleStub(String apSsid, byte[] mac) throws IOException {
        this.apSsid = apSsid;
        this.mac = mac;
        networks.put(apSsid, -30);
        discoverySocket = new DatagramSocket(null);
        smartConfigSocket = new DatagramSocket(null);
        commandSocket = new ServerSocket();
        discoverySocket.setReuseAddress(true);
        smartConfigSocket.setReuseAddress(true);
        commandSocket.setReuseAddress(true);
        discoverySocket.bind(new InetSocketAddress(address, DISCOVERY_PORT));
        smartConfigSocket.bind(new InetSocketAddress(address, SMART_CONFIG_PORT));
        commandSocket.bind(new InetSocketAddress(address, TCP_PORT));
        start("Console-Discovery", this::serveDiscovery);
        start("Console-SmartConfig", this::serveSmartConfig);
        start("Console-Commands", this::serveCommands);
    }

    public String macHex() {
        StringBuilder sb = new StringBuilder();
        for (byte b : mac) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    @Override
    public void close() throws IOException {
        discoverySocket.close();
        smartConfigSocket.close();
        commandSocket.close();
    }

    private interface Loop {
        void once() throws IOException;
    }

    private void start(String name, Loop loop) {
        Thread thread = new Thread(() -> {
            while (!commandSocket.isClosed()) {
                try {
                    loop.once();
                } catch (IOException e) {
                    // a closed socket ends the loop; a bad frame is dropped
                }
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
    }

    /** FF FF, command, size (two bytes, low first, when big), data, checksum. */
    static byte[] frame(int cmd, byte[] data, boolean big) {
        int size = 1 + (big ? 2 : 1) + data.length + 1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xFF);
        out.write(0xFF);
        out.write(cmd);
        out.write(size);
        if (big) {
            out.write(size >> 8);
        }
        out.write(data, 0, data.length);
        byte[] bytes = out.toByteArray();
        int sum = 0;
        for (int i = 2; i < bytes.length; i++) {
            sum += bytes[i] & 0xFF;
        }
        out.write(sum);
        return out.toByteArray();
    }

    private static boolean checksumHolds(byte[] frame) {
        int sum = 0;
        for (int i = 2; i < frame.length - 1; i++) {
            sum += frame[i] & 0xFF;
        }
        return (byte) sum == frame[frame.length - 1];
    }

    private static boolean isBig(int cmd) {
        return cmd == 0x10 || cmd == 0x11 || cmd == 0x12;
    }

    private void serveDiscovery() throws IOException {
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        discoverySocket.receive(packet);
        byte[] request = Arrays.copyOf(packet.getData(), packet.getLength());
        if (request.length < 6 || (request[2] & 0xFF) != 0x12 || !checksumHolds(request)) {
            return;
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] ssid = apSsid.getBytes(StandardCharsets.UTF_8);
        data.write(mac);
        data.write(address.getAddress());
        data.write(TCP_PORT >> 8);
        data.write(TCP_PORT);
        data.write(ssid.length);
        data.write(ssid);
        byte[] answer = frame(0x12, data.toByteArray(), true);
        discoverySocket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
    }

    private void serveCommands() throws IOException {
        try (Socket socket = commandSocket.accept()) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] head = new byte[3];
            in.readFully(head);
            int cmd = head[2] & 0xFF;
            int size = in.readUnsignedByte();
            if (isBig(cmd)) {
                size |= in.readUnsignedByte() << 8;
            }
            byte[] rest = new byte[size - (isBig(cmd) ? 3 : 2)];
            in.readFully(rest);
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            request.write(head);
            request.write(size);
            if (isBig(cmd)) {
                request.write(size >> 8);
            }
            request.write(rest);
            if (!checksumHolds(request.toByteArray())) {
                return;
            }
            byte[] answer = answer(cmd, Arrays.copyOf(rest, rest.length - 1));
            if (answer != null) {
                OutputStream out = socket.getOutputStream();
                out.write(answer);
                out.flush();
            }
        }
    }

    private byte[] answer(int cmd, byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        switch (cmd) {
            case 0x10:
                for (Map.Entry<String, Integer> network : networks.entrySet()) {
                    byte[] ssid = network.getKey().getBytes(StandardCharsets.UTF_8);
                    out.write(ssid.length);
                    out.write(ssid);
                    out.write(network.getValue());
                }
                return frame(cmd, out.toByteArray(), true);
            case 0x11: {
                String[] fields = lengthPrefixed(data, 2);
                routerSsid = fields[0];
                routerPassword = fields[1];
                return frame(cmd, new byte[]{0}, true);
            }
            case 0x20:
                writeLengthPrefixed(out, uploadId);
                writeLengthPrefixed(out, uploadPassword);
                out.write(autoUpload);
                out.write(0);
                return frame(cmd, out.toByteArray(), false);
            case 0x21: {
                String[] fields = lengthPrefixed(data, 2);
                uploadId = fields[0];
                uploadPassword = fields[1];
                autoUpload = data[data.length - 1];
                return frame(cmd, new byte[]{0}, false);
            }
            default:
                return null;
        }
    }

    private static void writeLengthPrefixed(ByteArrayOutputStream out, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.write(bytes.length);
        out.write(bytes);
    }

    private static String[] lengthPrefixed(byte[] data, int count) {
        String[] fields = new String[count];
        int index = 0;
        for (int i = 0; i < count; i++) {
            int length = data[index++] & 0xFF;
            fields[i] = new String(data, index, length, StandardCharsets.UTF_8);
            index += length;
        }
        return fields;
    }

    /**
     * Each datagram's length less 40 is one datum value; a value of 0x100 | i between two lower
     * ones makes byte i with its CRC. The guide code (512 to 515) only restarts the window.
     */
    private void serveSmartConfig() throws IOException {
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        smartConfigSocket.receive(packet);
        int length = packet.getLength();
        if (length >= 512 && length <= 515) {
            windowSize = 0;
            return;
        }
        if (windowSize == 3) {
            System.arraycopy(window, 1, window, 0, 2);
            windowSize = 2;
        }
        window[windowSize++] = length - DATUM_EXTRA_LENGTH;
        if (windowSize < 3 || window[0] >= 0x100 || window[1] < 0x100 || window[2] >= 0x100) {
            return;
        }
        int index = window[1] & 0xFF;
        int b = (window[0] & 0x0F) << 4 | (window[2] & 0x0F);
        int crc = (window[0] & 0xF0) | (window[2] >> 4);
        windowSize = 0;
        if ((DatumCode.crc8(new byte[]{(byte) b, (byte) index}) & 0xFF) != crc) {
            return;
        }
        datum.put(index, b);
        byte[] bytes = decoded();
        if (bytes == null) {
            return;
        }
        datum.clear();
        int total = bytes[0] & 0xFF;
        int passwordLength = bytes[1] & 0xFF;
        byte[] ssid = Arrays.copyOfRange(bytes, 9 + passwordLength, total);
        if (DatumCode.crc8(ssid) != bytes[2]) {
            return;
        }
        routerPassword = new String(bytes, 9, passwordLength, StandardCharsets.UTF_8);
        routerSsid = new String(ssid, StandardCharsets.UTF_8);
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        answer.write(total);
        answer.write(mac);
        answer.write(address.getAddress());
        smartConfigSocket.send(new DatagramPacket(answer.toByteArray(), answer.size(),
                packet.getAddress(), SMART_CONFIG_ANSWER_PORT));
    }

    /** All bytes, the six BSSID bytes after the total included, once each of them has come. */
    private byte[] decoded() {
        Integer total = datum.get(0);
        if (total == null || total < 9) {
            return null;
        }
        byte[] bytes = new byte[total + 6];
        for (int i = 0; i < bytes.length; i++) {
            Integer b = datum.get(i);
            if (b == null) {
                return null;
            }
            bytes[i] = (byte) (int) b;
        }
        return bytes;
    }
}
