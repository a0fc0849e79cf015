/*
 * Reads one discovery reply: the constructor wraps the bytes in a stream, parsePacket consumes a
 * 13-byte header through the little-endian helpers and then the body, setting mType and mVersion,
 * and parseBody turns body bytes into a DeviceInfoFromBroadcast. parsePacket must run before body
 * is used, and the stream is read only once, so a second parsePacket reads past the first frame.
 * Each parse step appends its fields to the LogTrackingObject, which therefore must not be null.
 */
package com.ixdania.weatherconnect.link;

import com.ixdania.weatherconnect.utils.BinaryUtils;
import com.ixdania.weatherconnect.utils.LogTrackingObject;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;

/**
 * Parses a UDP packet received in reply to the discovery broadcast.
 */
public class UdpReceivePacket extends BaseReceivePacket {

    public int protocolType; // 2 bytes short
    public int version = 1; // 1 bytes
    public int totalLength; // 4 bytes int
    public String checksum; // 2 bytes
    public int extend = 0; // 4 bytes
    public byte[] body; // body length = length - 13(header fixed length)
    
    /**
     * Sum of the header fields: 2 protocolType + 1 version + 4 totalLength + 2 checksum + 4 extend
     * = 13.
     */
    private static final int HEADER_LENGTH = 13;
    /**
     * Never set to true in this class, so every multi-byte field goes through the LE helpers and
     * BinaryUtils.
     */
    private boolean mIsBigEnd = false;
    private String mTag = UdpReceivePacket.class.getSimpleName();

    private DataInputStream mDataInStream = null;
    private LogTrackingObject logTrackingObject;

    public UdpReceivePacket(byte[] dataStream, LogTrackingObject logObject) {
        ByteArrayInputStream byteDataStream = new ByteArrayInputStream(dataStream);
        mDataInStream = new DataInputStream(byteDataStream);
        this.logTrackingObject = logObject;
    }

    public void parsePacket() throws IOException {
        StringBuffer sb = new StringBuffer(); // collected for the log tracking object
        this.protocolType = readUnsignedShortValue(mDataInStream);
        sb.append("--protocolType=" + this.protocolType);
        // Only 9 and 14 are recognised; any other value leaves mType at TYPE_NONE, and the version
        // detection after the body is then skipped.
        if (this.protocolType == 9) {
            mType = TYPE_SMART_PLUG;
        } else if (this.protocolType == 14) {
            mType = TYPE_GENERAL_DEVICE;
        }

        this.version = readUnsignedByteValue(mDataInStream);
        sb.append("--version=" + this.version);
        
        this.totalLength = readIntValue(mDataInStream);
        sb.append("--totalLength=" + this.totalLength);

        byte[] sumbytes = this.readBytesValue(mDataInStream, 2);
        // Kept as a hex string for logging; it is not checked against the data here.
        this.checksum = BinaryUtils.bytesToHexString(sumbytes);
        sb.append("--checksum=" + this.checksum);

        this.extend = readIntValue(mDataInStream);
        sb.append("--extend=" + this.extend);

        // totalLength counts the header too, so 40 gives a 27-byte body; a value below 13, or one
        // that needs more bytes than remain, ends parsing with an IOException after the header
        // fields are logged.
        int bodyLength = this.totalLength - HEADER_LENGTH;
        sb.append("--bodyLength=" + bodyLength);
        if (bodyLength < 0 || bodyLength > mDataInStream.available()) {
            logTrackingObject.append(sb.toString());
            throw new IOException("Invalid packet length: " + this.totalLength);
        }

        this.body = readBytesValue(mDataInStream, bodyLength);
        // Decoded with the platform default charset for the log only; parseBody decodes as UTF-8.
        String bodyStr = new String(this.body);
        sb.append("--bodyStr=" + bodyStr);
        logTrackingObject.append(sb.toString());
        
        if (mType == TYPE_GENERAL_DEVICE) {
            // For a general device, a body whose first byte is the character t marks the second
            // version; an empty body or any other first byte gives the first.
            if (this.body.length > 0 && this.body[0] == 't') {
                mVersion = VERSION_GENERAL_DEVICE_TWO;
            } else {
                mVersion = VERSION_GENERAL_DEVICE_ONE;
            }
        }
    }

    private int readUnsignedShortValue(DataInputStream is) throws IOException {
        int i = 0;
        if (mIsBigEnd) {
            i = is.readUnsignedShort();
        } else {
            i = readShortValueLE(is);
        }
        return i;
    }

    private short readShortValueLE(DataInputStream is) throws IOException {
        byte[] bytes = new byte[2];
        is.read(bytes);
        return BinaryUtils.byteToShort(bytes);
    }

    private int readIntValue(DataInputStream is) throws IOException {
        int i = 0;
        if (mIsBigEnd) {
            i = is.readInt();
        } else {
            i = readIntValueLE(is);
        }
        return i;
    }

    private int readIntValueLE(DataInputStream is) throws IOException {
        byte[] bytes = new byte[4];
        is.read(bytes);
        return BinaryUtils.byteArray2Int(bytes);
    }

    private byte readByteValue(DataInputStream is) throws IOException {
        return is.readByte();
    }

    private int readUnsignedByteValue(DataInputStream is) throws IOException {
        return is.readUnsignedByte();
    }

    private String readUTFStrValue(DataInputStream is) throws IOException {
        return is.readUTF();
    }

    /**
     * Unfilled positions stay zero; for the body, parsePacket checks available() first, so the
     * read from the byte-array stream fills the whole buffer.
     */
    private byte[] readBytesValue(DataInputStream is, int length) throws IOException {
        byte[] buffer = new byte[length];
        is.read(buffer, 0, length);

        return buffer;
    }

    // body is a list of "key$value" pairs separated by '&'
    public DeviceInfoFromBroadcast parseBody(byte[] bodyBytes) throws IOException {
        StringBuffer sb = new StringBuffer();
        String body = new String(bodyBytes, "utf-8");
        String[] keyValues = body.split("&");
        DeviceInfoFromBroadcast deviceBasicInfo = new DeviceInfoFromBroadcast();
        for (String str : keyValues) {
            String[] keyValueArray = str.split("\\$");
            // Keys are trimmed and matched ignoring case; unknown keys, and keys without a value,
            // are skipped and a repeated key keeps its last value.
            if (keyValueArray.length < 2) {
                continue;
            }
            // The value goes to InetAddress.getByName, which resolves a host name if given one and
            // throws UnknownHostException, an IOException, out of this method for a value it
            // cannot resolve.
            if (keyValueArray[0].trim().equalsIgnoreCase("ip")) {
                sb.append("--ip=" + keyValueArray[1]);
                InetAddress inetAddress = InetAddress.getByName(keyValueArray[1]);
                deviceBasicInfo.setModuleIp(inetAddress);
            } else if (keyValueArray[0].trim().equalsIgnoreCase("mac")) {
                // Values are not trimmed, unlike keys, so spaces around a MAC are kept.
                deviceBasicInfo.setMac(keyValueArray[1]);
                sb.append("--mac=" + keyValueArray[1]);
            } else if (keyValueArray[0].trim().equalsIgnoreCase("k2")) {
                try {
                    // A non-numeric value is caught and printed, leaving state at its previous
                    // value, 0 unless an earlier k2 set it; the raw text is still logged.
                    deviceBasicInfo.setState(Integer.valueOf(keyValueArray[1]));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                sb.append("--state=" + keyValueArray[1]);
            } else if (keyValueArray[0].trim().equalsIgnoreCase("type")) {
                deviceBasicInfo.setType(keyValueArray[1]);
                sb.append("--type=" + keyValueArray[1]);
            }  else if (keyValueArray[0].trim().equalsIgnoreCase("k6")) {
                deviceBasicInfo.setCmdUser(keyValueArray[1]);
                sb.append("--cmdUser=" + keyValueArray[1]);
            } else if (keyValueArray[0].trim().equalsIgnoreCase("k10")) {
                // As with k2, a bad number leaves firmwareResult unchanged while the raw text is
                // still logged.
                try {
                    deviceBasicInfo.setFirmwareResult(Integer.valueOf(keyValueArray[1]));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                
                sb.append("--firmwareResult=" + keyValueArray[1]);
            }
        }
        
        return deviceBasicInfo;
    }
    
    
}
