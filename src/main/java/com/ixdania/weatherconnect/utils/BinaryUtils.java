package com.ixdania.weatherconnect.utils;

/**
 * Byte helpers for the console's frames. shortToByte writes the low byte first, as byteToShort and
 * byteArray2Int read it.
 */
public class BinaryUtils {

    /**
     * Two lower-case hex digits a byte, e.g. {0x0A, (byte) 0xFF} gives "0aff".
     */
    public static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * The low byte of the sum of the bytes that the hex text holds.
     */
    public static byte byteCheckSum(String hex) {
        int sum = 0;
        for (int i = 0; i + 1 < hex.length(); i += 2) {
            sum += Integer.parseInt(hex.substring(i, i + 2), 16);
        }
        return (byte) sum;
    }

    public static byte[] shortToByte(short value) {
        return new byte[]{(byte) value, (byte) (value >> 8)};
    }

    public static short byteToShort(byte[] bytes) {
        return (short) ((bytes[0] & 0xFF) | (bytes[1] & 0xFF) << 8);
    }

    public static int byteArray2Int(byte[] bytes) {
        int value = 0;
        for (int i = bytes.length - 1; i >= 0; i--) {
            value = value << 8 | (bytes[i] & 0xFF);
        }
        return value;
    }
}
