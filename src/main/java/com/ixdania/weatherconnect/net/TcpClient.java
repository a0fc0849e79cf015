/*
 * Sends framed commands to a host over short-lived TCP connections and hands each reply or error
 * back to a SendListener. A send call wraps the request in a TcpRequest and puts it on a 30-slot
 * send queue. TcpSendThread takes requests in order and runs each one synchronously, so only one
 * connection is open at a time. It then moves the request to the receive queue, where
 * TcpReceiveThread calls handleResult. Listener callbacks therefore run on TcpReceiveThread, not
 * on the caller's thread.
 */
package com.ixdania.weatherconnect.net;

import com.ixdania.weatherconnect.common.Constants;
import com.ixdania.weatherconnect.utils.BinaryUtils;
import com.ixdania.weatherconnect.utils.Debugger;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class TcpClient
{
	private static volatile TcpClient mInstance;
	private static final String TAG = TcpClient.class.getSimpleName();
	
	private static ConcurrentMap<String, TcpQueue> mTcpQueueMap = new ConcurrentHashMap<String, TcpQueue>();
	
	private ArrayBlockingQueue<TcpRequest> mTcpSendRequestQueue = new ArrayBlockingQueue<TcpRequest>(30);
	private ArrayBlockingQueue<TcpRequest> mTcpReceiveRequestQueue = new ArrayBlockingQueue<TcpRequest>(30);
	private TcpReceiveThread mTcpReceiveThread;
	private TcpSendThread mTcpSendThread;
	
	private TcpClient(int port)
	{
		mTcpSendThread = new TcpSendThread();
		mTcpSendThread.start();
		mTcpReceiveThread = new TcpReceiveThread();
		mTcpReceiveThread.start();
	}
	
	/**
	 * Double-checked locking on the volatile field creates one instance. The first call also
	 * starts both worker threads, and they loop for the life of the process.
	 */
	public static TcpClient getInstance()
	{
		if (mInstance == null)
		{
			synchronized (TcpClient.class)
			{
				if (mInstance == null)
				{
					mInstance = new TcpClient(Constants.TCP_DEFAUL_PORT);
				}
			}
		}
		
		return mInstance;
	}
	
	/**
	 * Wraps cmd and data into a framed packet first. Any failure here, including a full send
	 * queue, is printed and reported to the listener as TcpError.OTHER.
	 */
	public void send(String ip, int port,byte cmd, byte[] data,boolean bigSize,SendListener listener)
	{
		try
		{
			TcpPacket tcpPacket = new TcpPacket();
			byte[] tcpData = tcpPacket.WrapPacketData(cmd,data,bigSize);
			
			String netDataString = BinaryUtils.bytesToHexString(tcpData);
			Debugger.logD("发送命令包：", netDataString);
			
			send(ip,port, tcpData, listener);
			
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			if (listener != null)
			{
				listener.onSendError(TcpError.OTHER);
			}
		}
		
	}
	
	/**
	 * This overload does not catch anything, so a full send queue makes add throw
	 * IllegalStateException straight to the caller.
	 */
	public void send(String ip,int port, byte[] data,SendListener listener)
	{
		TcpRequest request = new TcpRequest(ip,port,data,listener);
		addTcpSendRequest(request);
	}
	
	private void addTcpSendRequest(TcpRequest tcpRequest)
	{
		synchronized(mTcpSendRequestQueue)
		{
			mTcpSendRequestQueue.add(tcpRequest);
			
			Debugger.logD(TAG, "addTcpSendRequest: " + tcpRequest.hashCode() + ", remain: " + mTcpSendRequestQueue.size());
		}
	}
	
	private void addTcpReceiveRequest(TcpRequest tcpRequest)
	{
		synchronized(mTcpReceiveRequestQueue)
		{
			// This runs on TcpSendThread. If 30 results are already waiting, add throws, the send
			// loop prints the exception, and that request's listener gets no callback.
			mTcpReceiveRequestQueue.add(tcpRequest);
			
			Debugger.logD(TAG, "addTcpReceiveRequest: " + tcpRequest.hashCode() + ", remain: " + mTcpReceiveRequestQueue.size());
		}
	}

	public interface SendListener
	{
		void onSendError(int errorCode);
		void onReceiveData(byte[] data);
	}

	/**
	 * Runs requests one at a time, each on its own new thread. While one is running, later ones
	 * wait in requestList, and only a call to onCompleteRequest starts the next. isSending is read
	 * and written only under the requestList lock.
	 */
	class TcpQueue 
	{
		private boolean isSending = false;
		private ArrayList<TcpRequest> requestList = new ArrayList<TcpRequest>();
		
		public void addTcpRequest(TcpRequest request)
		{
			synchronized (requestList)
			{
				if (!isSending)
				{
					isSending = true;
					execute(request);
				}
				else
				{
					requestList.add(request);
				}
				Debugger.logD(TAG, "addTcpRequest: " + request.hashCode() + ", remain: " + requestList.size());
			}
		}

		public void onCompleteRequest()
		{
			synchronized (requestList)
			{
				isSending = false;
				if (requestList.size() > 0)
				{
					TcpRequest nextRequest = requestList.remove(0);
					isSending = true;
					execute(nextRequest);
				}
			}
		}
		
		private void execute(TcpRequest request)
		{
			new Thread(request).start();
		}
	}

	private class TcpSendThread extends Thread
	{
		public TcpSendThread()
		{
			setName("TcpSendThread");
		}

		@Override
		public void run()
		{
			TcpRequest tcpRequest;

			while (true)
			{
				try
				{
					tcpRequest = mTcpSendRequestQueue.take();
					// run catches its own failures and records them in the request, so the request
					// reaches the receive queue whether it succeeded or failed.
					tcpRequest.run();
					addTcpReceiveRequest(tcpRequest);
				}
				catch (Throwable e)
				{
					// Catching Throwable keeps the loop alive after any failure.
					e.printStackTrace();
				}
			}
		}
	}
	
	private class TcpReceiveThread extends Thread
	{
		public TcpReceiveThread()
		{
			setName("TcpReceiveThread");
		}
		
		@Override
		public void run()
		{
			TcpRequest tcpRequest;
			
			while (true)
			{
				try
				{
					tcpRequest = mTcpReceiveRequestQueue.take();
					// handleResult calls the listener here, so a slow listener delays every later
					// result.
					tcpRequest.handleResult();
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
			}
		}
	}
}
