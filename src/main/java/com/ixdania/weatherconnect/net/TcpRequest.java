/*
 * Carries one request from start to finish. run opens a socket, writes the bytes, reads one reply
 * and closes everything, storing either the reply or an error code in fields. handleResult, called
 * later on another thread, reports that outcome to the listener. run must finish before
 * handleResult is called, and TcpClient ensures this by queueing the request only after run
 * returns.
 */
package com.ixdania.weatherconnect.net;

import com.ixdania.weatherconnect.utils.Debugger;
import com.ixdania.weatherconnect.utils.LogTrackingObject;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

public class TcpRequest implements Runnable
{
	/**
	 * Thirty seconds, used both for the connect and for each read.
	 */
	public static final int TIME_OUT = 1000 * 30;
	private static final String TAG = TcpRequest.class.getSimpleName();

	private Socket mSock;
	private InputStream is;
	private DataOutputStream out;
	private InetSocketAddress dstAddr;
	
	private String ip;
	private int port;
	private byte[] data;
	public TcpClient.SendListener mListener;
	

	
	private boolean hasError = false;
	private int errorCode;
	private String errorMsg;
	private byte[] receiveMsg = null;
	
	private LogTrackingObject logTrackingObject = new LogTrackingObject(TAG);
	
	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int dstPort)
	{
		this.port = dstPort;
	}

	public TcpRequest(String dstIp, int dstPort, byte[] data,TcpClient.SendListener listener)
	{
		this.ip = dstIp;
		this.port = dstPort;
		this.data = data;
		this.mListener = listener;
		
		logTrackingObject.append("" + hashCode());
	}
	
	@Override
	public void run()
	{
		try
		{
			logTrackingObject.append("run");
			
			dstAddr = new InetSocketAddress(ip, port);
			mSock = new Socket();
			mSock.connect(dstAddr, TIME_OUT);
			mSock.setSoTimeout(TIME_OUT);
			is = mSock.getInputStream();
			out = new DataOutputStream(mSock.getOutputStream());
		}
		catch (Throwable e)
		{
			logTrackingObject.append("Exception connect : " + e.toString());

			hasError = true;
			errorMsg = e.toString();
			errorCode = TcpError.OTHER;

			// Only a refused connection gives CONNECTED_FAILED; a connect timeout or an unresolved
			// host stays OTHER.
			if (e instanceof ConnectException)
			{
				errorCode = TcpError.CONNECTED_FAILED;
			}

			release();
			return;
		}
		
		try
		{
			out.write(data);// 命令包
			out.flush();
			String str = new String(data, 0, data.length);
			logTrackingObject.append("Send Data : " + str);
			
			byte[] buffer = new byte[1024 * 2];
			// A single read returns whatever has arrived, up to 2048 bytes, and only that first
			// chunk is kept. At end of stream count is -1, so copyOfRange throws and the request
			// is recorded as OTHER.
			int count = is.read(buffer, 0, buffer.length);
			receiveMsg = Arrays.copyOfRange(buffer, 0, count);
			
			logTrackingObject.append("Receive Data : " + new String(receiveMsg));
		}
		catch (Throwable e)
		{
			hasError = true;
			errorMsg = e.toString();
			errorCode = TcpError.OTHER;

			logTrackingObject.append("Exception receive : " + e.toString());
		}
		
		release();
		
	}

	private void release()
	{
		try
		{
			// Closing the socket also closes its streams, so the later closes run on streams that
			// are already closed.
			if (mSock != null)
			{
				mSock.close();
				mSock = null;
			}
			if (is != null)
			{
				is.close();
				is = null;
			}
			if (out != null)
			{
				out.close();
				out = null;
			}
			
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}
	
	public void handleResult()
	{
		if (hasError)	//请求出现错误
		{
			// With a null listener, the outcome is only logged.
			if (mListener != null)
			{
				mListener.onSendError(errorCode);
			}
		}
		else	//请求处理成功
		{
			Debugger.logD("Tcp <-", new String(receiveMsg));
			if (mListener != null)
				mListener.onReceiveData(receiveMsg);
		}
		
		logTrackingObject.append("handleResult");
		logTrackingObject.toLogString();
		
	}
	
	
}
