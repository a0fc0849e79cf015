package com.ixdania.weatherconnect.task;

/**
 * Holds one encoded unit as raw bytes and as 8-U1 chars.
 */
public interface ICodeData {

	/** get original bytes(not 8-U1 bytes) */
	public byte[] getBytes();

	/**
	 * get 8-U1s
	 */
	public char[] getU8s();

}
