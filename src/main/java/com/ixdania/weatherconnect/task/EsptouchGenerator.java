package com.ixdania.weatherconnect.task;

/**
 * Turns the guide and datum codes into datagrams whose lengths carry them; each datum value is
 * sent 40 bytes longer.
 */
public class EsptouchGenerator implements IEsptouchGenerator {
	private static final int DATUM_EXTRA_LENGTH = 40;

	private final byte[][] gcBytes2;
	private final byte[][] dcBytes2;

	public EsptouchGenerator(byte[] ssid, byte[] bssid, byte[] password, byte[] ipAddress) {
		gcBytes2 = toDatagrams(new GuideCode().getU8s(), 0);
		dcBytes2 = toDatagrams(new DatumCode(ssid, bssid, password, ipAddress).getU8s(), DATUM_EXTRA_LENGTH);
	}

	private static byte[][] toDatagrams(char[] u8s, int extraLength) {
		byte[][] datagrams = new byte[u8s.length][];
		for (int i = 0; i < u8s.length; i++) {
			datagrams[i] = new byte[u8s[i] + extraLength];
		}
		return datagrams;
	}

	@Override
	public byte[][] getGCBytes2() {
		return gcBytes2;
	}

	@Override
	public byte[][] getDCBytes2() {
		return dcBytes2;
	}
}
