/*
 * Error codes that TcpRequest hands to SendListener.onSendError.
 */
package com.ixdania.weatherconnect.net;

public class TcpError
{
	public static final int CONNECTED_FAILED = 256;
	public static final int OTHER = CONNECTED_FAILED + 1;//257
}
