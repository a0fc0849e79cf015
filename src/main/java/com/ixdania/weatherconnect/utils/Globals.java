package com.ixdania.weatherconnect.utils;

/**
 * Process-wide holder of the station id and password and of the account password.
 */
public class Globals {
    private static final Globals instance = new Globals();

    private String sid;
    private String pwd;
    private String accpw;

    public static Globals getInstance() {
        return instance;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public void setAccpw(String accpw) {
        this.accpw = accpw;
    }
}
