/*
 * Runs one smart-config session over UDP. The constructor packs the Wi-Fi's SSID, BSSID and
 * password and the phone's IPv4 into an EsptouchGenerator. executeForResults then sends its
 * datagrams from the calling thread while a second thread collects device answers. The two threads
 * share the volatile done flag, which the end of the send window, enough results or interrupt()
 * sets, and the results list with its BSSID set, guarded by synchronizing on results. Set a
 * listener before executing to hear of each result as it arrives.
 */
package com.ixdania.weatherconnect;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.ixdania.weatherconnect.common.Constants;
import com.ixdania.weatherconnect.task.DatumCode;
import com.ixdania.weatherconnect.task.EsptouchGenerator;
import com.ixdania.weatherconnect.task.EsptouchResult;
import com.ixdania.weatherconnect.task.IEsptouchGenerator;
import com.ixdania.weatherconnect.task.__IEsptouchTask;
import com.ixdania.weatherconnect.utils.BinaryUtils;
import com.ixdania.weatherconnect.utils.Debugger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Smart config: sends the guide and datum codes to port 7001 of the broadcast address, in turns,
 * and takes each device's answer on port 18266 as one result. The SSID is always in the datum
 * code, so a hidden network is reached the same way.
 */
public class EsptouchTask implements IEsptouchTask, __IEsptouchTask {
	private static final String TAG = EsptouchTask.class.getSimpleName();
	private static final int TARGET_PORT = 7001;
	private static final int LISTEN_PORT = 18266;
	private static final long GUIDE_MILLIS = 2000;
	private static final long DATUM_MILLIS = 4000;
	private static final long WAIT_MILLIS = 58000;
	private static final long INTERVAL_MILLIS = 8;
	private static final int ANSWER_LENGTH = 11;

	private final IEsptouchGenerator generator;
	private final int totalLength;
	private final List<IEsptouchResult> results = new ArrayList<>();
	private final Set<String> bssids = new HashSet<>();
	private IEsptouchListener listener;
	private volatile boolean cancelled = false;
	private volatile boolean done = false;

	public EsptouchTask(String apSsid, String apBssid, String apPassword, boolean isSsidHidden, Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		int ip = wifiManager.getConnectionInfo().getIpAddress();
		// getIpAddress packs the address lowest byte first, e.g. 0x0100A8C0 gives {0xC0, 0xA8,
		// 0x00, 0x01}, that is 192.168.0.1.
		byte[] ipAddress = {(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)};
		byte[] ssid = apSsid.getBytes(StandardCharsets.UTF_8);
		byte[] password = apPassword == null ? new byte[0] : apPassword.getBytes(StandardCharsets.UTF_8);
		byte[] bssid = new byte[6];
		// apBssid must hold at least six colon-separated hex parts, e.g. "a0:20:a6:01:02:03";
		// fewer throw ArrayIndexOutOfBoundsException and a non-hex part throws
		// NumberFormatException.
		String[] parts = apBssid.split(":");
		for (int i = 0; i < bssid.length; i++) {
			bssid[i] = (byte) Integer.parseInt(parts[i], 16);
		}
		// Kept so receive() can match answers: e.g. a 4-byte SSID and an 8-byte password give 21,
		// and only answers whose first byte is 21 count.
		totalLength = DatumCode.totalLength(ssid, password);
		generator = new EsptouchGenerator(ssid, bssid, password, ipAddress);
	}

	@Override
	public void setEsptouchListener(IEsptouchListener listener) {
		this.listener = listener;
	}

	@Override
	public void interrupt() {
		cancelled = true;
		done = true;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public IEsptouchResult executeForResult() throws RuntimeException {
		// Index 0 always exists, since executeForResults returns at least one entry.
		return executeForResults(1).get(0);
	}

	/**
	 * Returns when expectTaskResultCount results have come (0 or less: no limit), when the wait
	 * runs out, or on interrupt(); with no result, a single failed one.
	 */
	@Override
	public List<IEsptouchResult> executeForResults(final int expectTaskResultCount) throws RuntimeException {
		try (DatagramSocket sender = new DatagramSocket();
			 final DatagramSocket receiver = new DatagramSocket(null)) {
			sender.setBroadcast(true);
			// Address reuse must be set before bind to take effect, which is why the socket is
			// created unbound.
			receiver.setReuseAddress(true);
			receiver.bind(new InetSocketAddress(LISTEN_PORT));
			Thread receiveThread = new Thread("Esptouch-Receive") {
				@Override
				public void run() {
					receive(receiver, expectTaskResultCount);
				}
			};
			receiveThread.start();
			try {
				send(sender, InetAddress.getByName(Constants.address("broadcast", Constants.BROADCAST_IP)));
			} finally {
				// Setting done before the sockets close lets the receive loop stop: closing the
				// receiver makes its blocked receive() throw, the exception is logged, and the
				// loop then sees done.
				done = true;
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// With nothing received, the caller still gets one failed result whose cancelled flag
		// tells an interrupt apart from a timeout; otherwise it gets a copy of the list.
		synchronized (results) {
			if (results.isEmpty()) {
				return Arrays.<IEsptouchResult>asList(new EsptouchResult(false, null, null, cancelled));
			}
			return new ArrayList<>(results);
		}
	}

	private void send(DatagramSocket sender, InetAddress target) throws Exception {
		// Phases alternate, guide for two seconds then datum for four, until 58 seconds in all
		// have passed or done is set.
		long end = System.currentTimeMillis() + WAIT_MILLIS;
		boolean guide = true;
		while (!done && System.currentTimeMillis() < end) {
			byte[][] datagrams = guide ? generator.getGCBytes2() : generator.getDCBytes2();
			long phaseEnd = System.currentTimeMillis() + (guide ? GUIDE_MILLIS : DATUM_MILLIS);
			// Each phase restarts at the first datagram and cycles through them one every 8 ms or
			// more, so a two-second guide phase sends at most about 250 datagrams; a phase is cut
			// short at the overall end.
			for (int i = 0; !done && System.currentTimeMillis() < Math.min(phaseEnd, end); i = (i + 1) % datagrams.length) {
				sender.send(new DatagramPacket(datagrams[i], datagrams[i].length, target, TARGET_PORT));
				Thread.sleep(INTERVAL_MILLIS);
			}
			guide = !guide;
		}
	}

	private void receive(DatagramSocket receiver, int expectTaskResultCount) {
		// One buffer serves every packet; the BSSID and address are copied out before the next
		// receive overwrites it.
		byte[] buffer = new byte[64];
		while (!done) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				receiver.receive(packet);
				// An answer needs 11 bytes: the total length, six BSSID bytes and a four-byte
				// IPv4; anything shorter, or carrying another total length, is skipped.
				if (packet.getLength() < ANSWER_LENGTH || (buffer[0] & 0xFF) != totalLength) {
					continue;
				}
				String bssid = BinaryUtils.bytesToHexString(Arrays.copyOfRange(buffer, 1, 7));
				EsptouchResult result = new EsptouchResult(true, bssid,
						InetAddress.getByAddress(Arrays.copyOfRange(buffer, 7, 11)), false);
				synchronized (results) {
					// A BSSID already seen is skipped, so each device counts once however often it
					// answers.
					if (!bssids.add(bssid)) {
						continue;
					}
					results.add(result);
					// A count of zero or less never sets done here, so collection then runs until
					// the send window ends.
					if (expectTaskResultCount > 0 && results.size() >= expectTaskResultCount) {
						done = true;
					}
				}
				// Called on the receive thread, outside the lock.
				if (listener != null) {
					listener.onEsptouchResultAdded(result);
				}
			} catch (Exception e) {
				Debugger.logD(TAG, "Receive ended: " + e);
			}
		}
	}
}
