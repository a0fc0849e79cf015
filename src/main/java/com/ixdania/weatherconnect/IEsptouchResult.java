package com.ixdania.weatherconnect;

import java.net.InetAddress;

/**
 * Represent the result for EsptouchTask
 */
public interface IEsptouchResult
{
    /**
     * whether the task execute success
     * 
     * @return true when the task execute success, otherwise false
     */
    boolean isSuc();

    /**
     * get the bssid of the device which is configured success
     */
    String getBssid();

    /**
     * get the InetAddress of the device which is configured success
     */
    InetAddress getInetAddress();

    /**
     * whether the smartconfig task is cancelled before it finishes
     * 
     * @return if task execute success, return false; if task is cancelled by
     *         user, return true
     */
    boolean isCancelled();
}
