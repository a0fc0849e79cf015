package com.ixdania.weatherconnect.common;

public class Constants {
    /**
     * Cast to short and written first in each frame, discovery and TCP alike.
     */
    public final static int HEADER = 0xFFFF;
    
    public final static int TCP_DEFAUL_PORT = 45000; 
    public final static String DEFAULT_IP = "192.168.4.1";
    public final static String BROADCAST_IP = "255.255.255.255";
    public final static String WUNDERGROUND_API = "https://api.wunderground.com";
    public final static String GEOCODE_API = "https://maps.googleapis.com";

    /**
     * Each fixed address is read through here: the system property "weatherconnect.NAME", when
     * set, points it elsewhere (such as a stand-in on this machine).
     */
    public static String address(String name, String fixed) {
        return System.getProperty("weatherconnect." + name, fixed);
    }
    
    /**
     * The same separators parseBody splits on as literals; change both together.
     */
    public final static String KEY_SPERATOR = "&";
    public final static String KEY_VALUE_SPERATOR = "$";
    
    /**
     * Command byte of the discovery broadcast.
     */
    public final static byte CMD_BROADCAST = 0x12;
    
    public final static byte CMD_WRITE_SSID = 0X11;
    public final static byte CMD_READ_SSID_LIST = 0X10;
    
    public final static byte CMD_READ_WUNDERGROUND = 0x20;
    public final static byte CMD_WRITE_WUNDERGROUND = 0x21;
    public final static byte CMD_READ_WEATHERBUG = 0x22;
    public final static byte CMD_WRITE_WEATHERBUG = 0x23;
    public final static byte CMD_READ_WEATHERCLOUD = 0x24;
    public final static byte CMD_WRITE_WEATHERCLOUD = 0x25;
}
