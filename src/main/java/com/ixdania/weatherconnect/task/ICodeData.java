package com.ixdania.weatherconnect.task;

/**
 * Holds one encoded unit as raw bytes and as u8 chars.
 */
public interface ICodeData {

	/** get original bytes(not u8 bytes) */
	public byte[] getBytes();

	/**
	 * get u8s
	 */
	public char[] getU8s();

}
