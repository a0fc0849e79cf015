/*
 * Holds the device type and protocol version that parsing a reply sets; a packet starts as
 * TYPE_NONE and VERSION_NONE until its parser recognises it.
 */
package com.ixdania.weatherconnect.link;

public class BaseReceivePacket {
    public static final int VERSION_NONE = 100;
    public static final int VERSION_GENERAL_DEVICE_ONE = 101;
    public static final int VERSION_GENERAL_DEVICE_TWO = 102;
    
    public static final int TYPE_NONE = 0;
    public static final int TYPE_SMART_PLUG = 1;
    public static final int TYPE_GENERAL_DEVICE = 2;
    
    public int mType = TYPE_NONE;
    public int mVersion = VERSION_NONE;
    
}
