/*
 * Builds the text commands as key$value pairs joined by &, where k0 picks the operation and k6
 * carries the cmd_user value. For example, getDeviceOnCmd("u1") returns "k0$1&k2$1&k6$u1".
 */
package com.ixdania.weatherconnect.net;

public class TcpCmdSet
{
	public static String getDeviceOnCmd(String cmd_user)
	{
		String k0 = "k0$1";
		String k2 = "k2$1";
		// A null cmd_user becomes the text "null" through string concatenation.
		String k6 = "k6$" + cmd_user;
		return k0 + "&" + k2 + "&" + k6;
	}

	public static String getDeviceOffCmd(String cmd_user)
	{
		String k0 = "k0$1";
		// Off shares k0$1 with on and stop, and only k2 differs: 1 for on, 0 for off, 2 for stop.
		String k2 = "k2$0";
		String k6 = "k6$" + cmd_user;
		return k0 + "&" + k2 + "&" + k6;
	}

	public static String getDeviceTimeCmd(String cmd_user, String time, int time_type)
	{
		String k0 = "k0$2";
		// time_type goes in as k3 and time as k4, both inserted as given without escaping.
		String k3 = "k3$" + time_type;
		String k4 = "k4$" + time;
		String k6 = "k6$" + cmd_user;
		return k0 + "&" + k3 + "&" + k4 + "&" + k6;
	}

	public static String getDeviceStateCmd(String cmd_user)
	{
		String k0 = "k0$3";
		String k6 = "k6$" + cmd_user;
		return k0 + "&" + k6;
	}

	public static String getDeviceStopCmd(String cmd_user)
	{
		String k0 = "k0$1";
		String k2 = "k2$2";
		String k6 = "k6$" + cmd_user;
		return k0 + "&" + k2 + "&" + k6;
	}

	public static String getDeviceAccountCmd(String cmd_user)
	{
		String k0 = "k0$4";
		String k6 = "k6$" + cmd_user;
		return k0 + "&" + k6;
	}
	public static String getDeleteAccountCmd(String cmd_user,String k8)
	{
		String k0 = "k0$5";
		String k6 = "k6$" + cmd_user;
		String account = "k8$" + k8;
		return k0 + "&" + k6 + "&" + account;
	}

	public static String getBreathingLightOnOrOffCmd(String cmd_user,boolean isOn)
	{
		String k0 = "k0$7";
		// isOn is sent as k9$1 or k9$0.
		String k9 = "k9$" + (isOn ? 1 : 0);
		String k6 = "k6$" + cmd_user;
		return k0 + "&" + k9 + "&" + k6;
	}
	public static String getFirmwareCheckCmd(String cmd_user)
	{
		String k0 = "k0$8";
		String k6 = "k6$" + cmd_user;
		return k0 + "&" + k6;
	}
	public static String getFirmwareUpgradeCmd(String cmd_user)
	{
		String k0 = "k0$9";
		String k6 = "k6$" + cmd_user;
		return k0 + "&" + k6;
	}
}
