/*
 * Declares two accessors that each return a two-dimensional byte array.
 */
package com.ixdania.weatherconnect.task;

public interface IEsptouchGenerator {
	byte[][] getGCBytes2();

	byte[][] getDCBytes2();
}
