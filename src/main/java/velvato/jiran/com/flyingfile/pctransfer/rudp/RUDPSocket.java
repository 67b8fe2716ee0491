/*
 * Exposes the session as a pair of streams. In-order bytes from onData are put into the input
 * stream. After an ACK frees send-window space, threads waiting on the output stream's monitor are
 * woken, and onClose closes both streams.
 */
package velvato.jiran.com.flyingfile.pctransfer.rudp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;

import velvato.jiran.com.flyingfile.util.Log;

public class RUDPSocket extends RUDPSession
{
	int nSendCnt = 0;
	int nACKCnt = 0;
	private RUDPInputStream inputStream = null;
	private RUDPOutputStream outputStream = null;

	public RUDPSocket(String host, int port, DatagramSocket listening, boolean isUseRUDP) throws IOException
	{
		super(host, port, listening, isUseRUDP);
		inputStream = new RUDPInputStream();
		outputStream = new RUDPOutputStream(this);
	}

	/**
	 * Replaces both streams with new ones; the previous stream objects are not closed here.
	 */
	public void initStream()
	{
		Log.e("RUDP", "RUDP initStream()");
		if (inputStream != null)
		{
			inputStream = null;
		}

		if (outputStream != null)
		{
			outputStream = null;
		}
		inputStream = new RUDPInputStream();
		outputStream = new RUDPOutputStream(this);
	}

	public OutputStream getOutputStream()
	{
		return outputStream;
	}

	public InputStream getInputStream()
	{
		return inputStream;
	}

	@Override
	public void onData(byte[] data) throws IOException
	{
		inputStream.putData(data);
	}

	@Override
	public void onSlideWindow(int len)
	{
		// notifyAll requires holding the monitor of outputStream, otherwise it throws
		// IllegalMonitorStateException.
		synchronized (outputStream)
		{
			outputStream.notifyAll();
		}
	}

	@Override
	public void onClose()
	{
		try
		{
			inputStream.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		try
		{
			outputStream.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
