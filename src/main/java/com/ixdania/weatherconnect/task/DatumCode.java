package com.ixdania.weatherconnect.task;

/**
 * The datum code: total length, password length, CRC-8 of the SSID, CRC-8 of the BSSID, the xor of
 * the other bytes, the phone's IPv4, the password and the SSID, then the six BSSID bytes. Each byte
 * b at index i is three values: (crcHigh << 4 | bHigh), (0x100 | i), (crcLow << 4 | bLow), where crc
 * is the CRC-8 of b and i.
 */
public class DatumCode implements ICodeData {
	private final byte[] bytes;

	public DatumCode(byte[] ssid, byte[] bssid, byte[] password, byte[] ipAddress) {
		int totalLength = totalLength(ssid, password);
		bytes = new byte[totalLength + bssid.length];
		bytes[0] = (byte) totalLength;
		bytes[1] = (byte) password.length;
		bytes[2] = crc8(ssid);
		bytes[3] = crc8(bssid);
		System.arraycopy(ipAddress, 0, bytes, 5, 4);
		System.arraycopy(password, 0, bytes, 9, password.length);
		System.arraycopy(ssid, 0, bytes, 9 + password.length, ssid.length);
		System.arraycopy(bssid, 0, bytes, totalLength, bssid.length);
		byte xor = 0;
		for (int i = 0; i < totalLength; i++) {
			xor ^= bytes[i];
		}
		bytes[4] = xor;
	}

	/**
	 * The first datum byte: the nine fixed bytes, the password and the SSID. A device's answer
	 * starts with it.
	 */
	public static int totalLength(byte[] ssid, byte[] password) {
		return ssid.length + password.length + 9;
	}

	@Override
	public byte[] getBytes() {
		return bytes;
	}

	@Override
	public char[] getU8s() {
		char[] u8s = new char[bytes.length * 3];
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xFF;
			int crc = crc8(new byte[]{bytes[i], (byte) i}) & 0xFF;
			u8s[i * 3] = (char) ((crc & 0xF0) | (b >> 4));
			u8s[i * 3 + 1] = (char) (0x100 | i);
			u8s[i * 3 + 2] = (char) ((crc & 0x0F) << 4 | (b & 0x0F));
		}
		return u8s;
	}

	/**
	 * CRC-8 of Dallas/Maxim: polynomial 0x31 reflected, initial value 0.
	 */
	public static byte crc8(byte[] data) {
		int crc = 0;
		for (byte b : data) {
			crc ^= b & 0xFF;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 1) != 0 ? (crc >> 1) ^ 0x8C : crc >> 1;
			}
		}
		return (byte) crc;
	}
}
