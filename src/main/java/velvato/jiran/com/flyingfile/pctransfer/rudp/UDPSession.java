/*
 * Wraps a datagram socket connected to one peer. Its receive loop runs on a separate thread and
 * passes every datagram to onDatagram, and send writes a packet's bytes to the connected peer.
 * When a datagram comes from a different address or port, the socket reconnects to that sender.
 */
package velvato.jiran.com.flyingfile.pctransfer.rudp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import velvato.jiran.com.flyingfile.pctransfer.rudp.packet.RUDPPacket;
import velvato.jiran.com.flyingfile.util.Log;

public abstract class UDPSession implements Runnable
{
	public final static int UDP_DATAGRAM_SIZE = 65535;
	public final static int UDP_BUFFER_SIZE = 262144;

	private DatagramSocket m_Socket = null;

	private int m_ListenPort = 0;

	private InetAddress tempHostAddr = null;
	private int tempHostPort = -1;

	/**
	 * Sets both socket buffers to 256 KiB. With isUseRUDP the receive thread starts before any
	 * subclass constructor body runs, so onDatagram may be called early.
	 */
	protected UDPSession(String host, int port, DatagramSocket listening, boolean isUseRUDP) throws UnknownHostException,
			SocketException
	{
		m_Socket = listening;
		setHost(host, port);
		m_Socket.setReceiveBufferSize(UDP_BUFFER_SIZE);
		m_Socket.setSendBufferSize(UDP_BUFFER_SIZE);
		if (isUseRUDP == true)
		{
			new Thread(this).start();
		}
	}

	public DatagramSocket getDatagramSocket()
	{
		return m_Socket;
	}

	protected void setLocalPort(int port)
	{
		m_ListenPort = port;
	}

	protected void listen()
	{
		new Thread(this).start();
	}

	protected void setHost(String host, int port) throws UnknownHostException
	{
		tempHostAddr = InetAddress.getByName(host);
		tempHostPort = port;
		// [2] Client Socket open
		m_Socket.connect(tempHostAddr, tempHostPort);
	}

	@Override
	public void run()
	{
		// A single 65535-byte buffer is reused for every datagram.
		byte[] buf = new byte[UDP_DATAGRAM_SIZE];
		DatagramPacket packet = new DatagramPacket(buf, buf.length);

		while (true)
		{
			// receive shrinks the packet length to the last datagram's size, so the length must be
			// restored before each call.
			packet.setLength(UDP_DATAGRAM_SIZE);
			try
			{
				m_Socket.receive(packet);
				String host = packet.getAddress().getHostAddress();
				int port = packet.getPort();

				// follow the peer if it answers from a different address or port
				if (!tempHostAddr.getHostAddress().equals(host) || tempHostPort != port)
				{
					tempHostAddr = InetAddress.getByName(host);
					tempHostPort = port;
					m_Socket.connect(tempHostAddr, tempHostPort);
				}

				onDatagram(packet);
			} catch (IOException e)
			{
				e.printStackTrace();
				Log.print(e.getMessage() + true);
				// Any IOException, including the one raised when close() closes the socket, ends
				// the receive loop for good.
				break;
			}
		}
	}

	public void send(RUDPPacket packet) throws IOException
	{
		byte[] data = packet.getRUDPData();
		DatagramPacket dPacket = new DatagramPacket(data, data.length);
		// No destination address is needed because the socket is connected to the peer.
		m_Socket.send(dPacket);
	}

	public void close()
	{
		m_Socket.close();
	}

	public boolean isClosed()
	{
		return m_Socket.isClosed();
	}

	public abstract void onClose();

	public abstract void onDatagram(DatagramPacket packet);
}
