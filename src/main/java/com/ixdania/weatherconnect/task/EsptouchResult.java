/*
 * Immutable outcome of a smart-config run, as EsptouchTask builds it. A success carries the
 * device's BSSID as lower-case hex and its IPv4, with cancelled false. The failed entry has both
 * null and takes cancelled from the interrupt flag.
 */
package com.ixdania.weatherconnect.task;

import com.ixdania.weatherconnect.IEsptouchResult;

import java.net.InetAddress;

public class EsptouchResult implements IEsptouchResult {
	private final boolean suc;
	private final String bssid;
	private final InetAddress inetAddress;
	private final boolean cancelled;

	public EsptouchResult(boolean suc, String bssid, InetAddress inetAddress, boolean cancelled) {
		this.suc = suc;
		this.bssid = bssid;
		this.inetAddress = inetAddress;
		this.cancelled = cancelled;
	}

	@Override
	public boolean isSuc() {
		return suc;
	}

	@Override
	public String getBssid() {
		return bssid;
	}

	@Override
	public InetAddress getInetAddress() {
		return inetAddress;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}
}
