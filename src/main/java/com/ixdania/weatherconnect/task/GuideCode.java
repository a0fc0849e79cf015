package com.ixdania.weatherconnect.task;

/**
 * The guide code: datagrams of 515, 514, 513 and 512 bytes, which tell the device that datum codes
 * follow. It carries no data bytes.
 */
public class GuideCode implements ICodeData {

	@Override
	public byte[] getBytes() {
		return new byte[0];
	}

	@Override
	public char[] getU8s() {
		return new char[]{515, 514, 513, 512};
	}
}
