/*
 * Builds one fixed discovery frame at construction and, once started, broadcasts it over UDP every
 * 400 ms while a second thread hands each reply to a BroadcastListener. initPacketData writes the
 * frame into mBaos through mMessage; the send thread copies those bytes when it starts, and both
 * threads share mDatagramSocket. startConnectDevice must follow construction, and
 * stopConnectDevice sets both stop flags, closes the socket and drops the threads, after which the
 * instance cannot be started again.
 */
package com.ixdania.weatherconnect.link;

import com.ixdania.weatherconnect.common.Constants;
import com.ixdania.weatherconnect.utils.BinaryUtils;
import com.ixdania.weatherconnect.utils.Debugger;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Periodically broadcasts a discovery packet over UDP and reports the replies.
 */
public class DeviceConnectBroadcast {
    public static final String KEY_SPERATOR = "&";
    public static final String KEY_VALUE_SPERATOR = "$";

    private final String TAG = DeviceConnectBroadcast.class.getSimpleName();
    private BroadcastListener listener = null;

    /**
     * Replies are read on the same socket the broadcast leaves from, so only the destination port
     * is fixed; the local port is whatever the system picks for new DatagramSocket().
     */
    private final int BROADCAST_INT_PORT = 46000;
    private final int PACKET_SEND_PERIOD = 400;
    private final int PACKET_HEADER_FIXED_LENGTH = 13;

    private InetAddress mBroadAddress;
    private DatagramSocket mDatagramSocket;
    private PacketReceiveThread mPacketReceiveThread;
    private PacketSendThread mPacketSendThread;

    // use ByteArrayOutputStream to make the Byte array
    private ByteArrayOutputStream mBaos;
    private DataOutputStream mMessage;

    // packet data
    private int mExtend;
    private int mVersion;
    private short mProtocolType;

    /**
     * Any failure here is only logged, leaving every field after the failing step null;
     * startConnectDevice and stopConnectDevice check for null, so a half-built instance does
     * nothing instead of throwing.
     */
    public DeviceConnectBroadcast(BroadcastListener listener) {
        mProtocolType = 1;
        mVersion = 1;
        mExtend = 0;

        try {
            this.listener = listener;
            // The stream must exist before initPacketData runs, since the frame is written through
            // mMessage.
            mBaos = new ByteArrayOutputStream();
            mMessage = new DataOutputStream(mBaos);
            // Uses the system property weatherconnect.broadcast when it is set, otherwise the
            // limited broadcast address.
            mBroadAddress = InetAddress.getByName(Constants.address("broadcast", Constants.BROADCAST_IP));
            initPacketData();
            mDatagramSocket = new DatagramSocket();
            mPacketReceiveThread = new PacketReceiveThread();
            mPacketSendThread = new PacketSendThread();
        } catch (Exception e) {
            Debugger.logD(TAG, "Init Error");
        }
    }

    /**
     * Frame order is header, command, size, checksum; the checksum covers the command byte and the
     * size bytes only, not the header. A write error is logged and leaves whatever was already
     * written in mBaos, and that is what the send thread broadcasts.
     */
    private void initPacketData() {
        try {
            appendPacketHeader();

            List<Byte> checkdata = new ArrayList<Byte>();

            // Encode Command
            byte cmd = Constants.CMD_BROADCAST;
            appendCmd(cmd);
            checkdata.add(cmd);

            // Encode Packet size body
            int size = 4;
            appendShortSize((short) size);
            byte[] szb = BinaryUtils.shortToByte((short) size);
            for (byte b : szb) {
                checkdata.add(b);
            }

            // Encode Packet Check sum
            byte[] checkBytes = new byte[checkdata.size()];
            for (int i = 0; i < checkBytes.length; i++) {
                checkBytes[i] = checkdata.get(i);
            }
            // The checked bytes are passed to byteCheckSum as a hex string, not as raw bytes.
            byte checksum = BinaryUtils.byteCheckSum(BinaryUtils.bytesToHexString(checkBytes));
            appendChecksum(checksum);
        } catch (Exception e) {
            Debugger.logD(TAG, "Init PacketData Error");
        }
    }

    private void appendPacketHeader() throws Exception {
        mMessage.write(BinaryUtils.shortToByte((short) Constants.HEADER));
    }

    private void appendCmd(byte cmd) throws IOException {
        mMessage.writeByte(cmd);
    }

    private void appendByteSize(byte size) throws IOException {
        mMessage.writeByte(size);
    }

    private void appendShortSize(short size) throws IOException {
        mMessage.write(BinaryUtils.shortToByte(size));
    }

    private void appendData(byte[] data) throws IOException {
        mMessage.write(data);
    }

    private void appendChecksum(byte checksum) throws IOException {
        mMessage.writeByte(checksum);
    }

    /**
     * Threads are started only from the NEW state, because Thread.start on a started or finished
     * thread throws; a second call is harmless, and after stopConnectDevice has nulled the threads
     * it does nothing.
     */
    public void startConnectDevice() {
        if (mPacketSendThread != null) {
            try {
                if (mPacketSendThread.getState() == Thread.State.NEW) {
                    mPacketSendThread.start();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        if (mPacketReceiveThread != null) {
            try {
                if (mPacketReceiveThread.getState() == Thread.State.NEW) {
                    mPacketReceiveThread.start();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stop flags are set before the socket is closed, so the receive thread, woken by the
     * exception from the closed socket, sees its flag and leaves the loop instead of receiving
     * again.
     */
    public void stopConnectDevice() {
        if (mPacketReceiveThread != null) {
            mPacketReceiveThread.stopReceive();
        }
        if (mPacketSendThread != null) {
            mPacketSendThread.stopReceive(); 
        }
        if (mDatagramSocket != null) {
            mDatagramSocket.close();
        }
        
        // Nulling the threads makes the instance single-use: a later startConnectDevice skips
        // both.
        mPacketReceiveThread = null;
        mPacketSendThread = null;
        mDatagramSocket = null;
    }

    class PacketSendThread extends Thread {
        private volatile boolean mStop = false;

        public PacketSendThread() {
            this.setName("DeviceConnect-SendThread");
        }

        public void stopReceive() {
            mStop = true;
        }

        @Override
        public void run() {
            // The frame is copied once, so later writes to mBaos are not sent by this thread.
            byte[] b = mBaos.toByteArray();

            while (!mStop) {
                try {
                    DatagramPacket packet = new DatagramPacket(b, b.length, mBroadAddress, BROADCAST_INT_PORT);
                    mDatagramSocket.send(packet);
                    Debugger.logD(TAG, "Send Packet OK, data length is " + b.length);
                    // The sleep sets the 400 ms period; an interrupt or a send error is only
                    // logged and the loop carries on until mStop is set.
                    Thread.sleep(PACKET_SEND_PERIOD);
                } catch (Exception e) {
                    Debugger.logD(TAG, "Send Packet Error ");
                }
            }
        }
    }

    class PacketReceiveThread extends Thread {
        private volatile boolean mStop = false;

        public PacketReceiveThread() {
            this.setName("DeviceConnect-ReceiveThread");
        }

        public void stopReceive() {
            mStop = true;
        }

        @Override
        public void run() {
            while (!mStop) {
                try {
                    // A fresh 1024-byte buffer per datagram, so the array handed to the listener
                    // is not overwritten by the next receive.
                    DatagramPacket inPacket = new DatagramPacket(new byte[1024], 1024);
                    mDatagramSocket.receive(inPacket);
                    // Rechecked after the blocking receive so a reply that arrives after
                    // stopReceive is dropped.
                    if (!mStop) {
                        // getData returns the whole 1024-byte buffer, not trimmed to the received
                        // length; bytes past the reply stay zero, so a parser has to rely on the
                        // length field inside the frame.
                        byte[] receiveData = inPacket.getData();
                        if (listener != null) {
                            // The listener runs on the receive thread, so any work it does there
                            // delays the next receive.
                            listener.onReceiveBroadcast(receiveData);
                        }
                    }
                } catch (Exception e) {
                    Debugger.logD(TAG, "DeviceConnect Packet Reciver Error : " + e.toString());
                }
            }
        }
    }

    public interface BroadcastListener {
        public void onReceiveBroadcast(byte[] receiveData);
    }
}
