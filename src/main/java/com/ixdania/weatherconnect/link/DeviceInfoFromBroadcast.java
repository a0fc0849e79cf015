/*
 * Holds the fields UdpReceivePacket.parseBody reads from a reply body: type, module address, MAC,
 * state, command user and firmware result. Setters store values as given except setType, which
 * renames one type value; state and firmwareResult stay 0 when their keys are absent or
 * unparsable.
 */
package com.ixdania.weatherconnect.link;

import android.text.TextUtils;

import java.net.InetAddress;

/**
 * Device information carried in the body of a UDP broadcast reply.
 */
public class DeviceInfoFromBroadcast {
    private String type;
    private InetAddress moduleIp;
    private String mac;
    private int state = 0;
    private String cmdUser;
    private int firmwareResult = 0;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        // A null or empty type is stored as given; only the exact, case-sensitive value plug1 is
        // replaced by 1.
        this.type = type;
        if (!TextUtils.isEmpty(type)) {
            if (type.equals("plug1")) {
                this.type = "1";
            }
        }
    }

    public InetAddress getModuleIp() {
        return moduleIp;
    }

    public void setModuleIp(InetAddress moduleIp) {
        this.moduleIp = moduleIp;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getCmdUser() {
        return cmdUser;
    }

    public void setCmdUser(String cmdUser) {
        this.cmdUser = cmdUser;
    }

    public int getFirmwareResult() {
        return this.firmwareResult;
    }

    public void setFirmwareResult(int firmwareResult) {
        this.firmwareResult = firmwareResult;
    }

}
