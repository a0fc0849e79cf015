/*
 * Builds one outgoing binary frame from a command byte and an optional payload. WrapPacketData
 * writes the header, command, size, payload and checksum into a fresh byte stream through the
 * append helpers. Along the way it collects every byte after the header into a list, which is used
 * for the checksum.
 */
package com.ixdania.weatherconnect.net;

import android.util.Log;

import com.ixdania.weatherconnect.common.Constants;
import com.ixdania.weatherconnect.utils.BinaryUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TcpPacket
{
	private final String TAG = this.getClass().getSimpleName();
	
	private final int PACKET_HEADER_FIXED_LENGTH = 13;
	public short mProtocolType = 0x01;
	public byte[] mHeaderBytes = null;
	public byte[] mBodyBytes = null;

	public int mVersion = 1;
	public int mExtend = 0;
	
	/**
	 * Both streams are replaced on each WrapPacketData call, so one instance must not wrap two
	 * packets at the same time.
	 */
	private DataOutputStream mMessage;
	private ByteArrayOutputStream mBaos;
	
	public TcpPacket()
	{
	}
	
   
    /**
     * Frame layout: two header bytes from Constants.HEADER, cmd, size (1 byte, or 2 when bigSize), data,
     * checksum. The checksum covers cmd, size and data, not the header. If an exception occurs,
     * the bytes written so far are returned.
     */
    public byte[] WrapPacketData(byte cmd,byte[] data,boolean bigSize)
	{
		try 
		{
	    	mBaos = new ByteArrayOutputStream();
			mMessage = new DataOutputStream(mBaos);
			
			appendPacketHeader();
			List<Byte> checkdata = new ArrayList<>();
			appendCmd(cmd);
			checkdata.add(cmd);
			int dataSize = data==null?0:data.length;
			// size counts cmd, the size field itself and the checksum
			if (bigSize){
				// The data length counts too: with 3 data bytes the big size is 1+2+1+3 = 7, and
				// the whole frame is 2+1+2+3+1 = 9 bytes.
				dataSize = 1+2+1+dataSize;
				appendShortSize((short) dataSize);
				byte[] bss = BinaryUtils.shortToByte((short) dataSize);
				for (byte bs:bss) {
					checkdata.add(bs);
				}
			} else {
				// With 3 data bytes the size is 6 and the frame is 8 bytes. The byte cast wraps
				// above 255, so this form fits at most 252 data bytes.
				dataSize = 1+1+1+dataSize;
				appendByteSize((byte) dataSize);
				checkdata.add((byte) dataSize);
			}

			if (data!=null){
				appendData(data);
				for (byte b:data) {
					checkdata.add(b);
				}
			}

			byte[] cd = new byte[checkdata.size()];
			for (int i=0;i<cd.length;i++){
				cd[i] = checkdata.get(i);
			}
			// The checksum is computed from the hex text of the collected bytes, not from the
			// bytes directly.
			byte checksum = BinaryUtils.byteCheckSum(BinaryUtils.bytesToHexString(cd));
			appendChecksum(checksum);
		}
		catch (Exception exception)
		{
			Log.d(TAG, "WrapPacketData Error : " + exception.toString());
		}
		return mBaos.toByteArray();
	}
	
	private void appendPacketHeader() throws Exception 
	{
		mMessage.write(BinaryUtils.shortToByte((short) Constants.HEADER));
	}

	private void appendCmd(byte cmd) throws IOException{
		mMessage.writeByte(cmd);
	}

	private void appendByteSize(byte size)throws IOException{
		mMessage.writeByte(size);
	}

	private void appendShortSize(short size)throws IOException  {
		mMessage.write(BinaryUtils.shortToByte(size));
	}
	
	private void appendData(byte[] data) throws IOException  {
		mMessage.write(data);
	}
	
	private void appendChecksum(byte checksum) throws IOException  {
		mMessage.writeByte(checksum);
	}
	

}
