/*
 * Holds a received packet together with the host and port it came from; ReceiveMessageQueue reads
 * all three when passing the packet on to the session.
 */
package velvato.jiran.com.flyingfile.pctransfer.rudp.msg;

import velvato.jiran.com.flyingfile.pctransfer.rudp.packet.RUDPPacket;

public class ReceiveMessage implements Message {
	
	private RUDPPacket data;
	private String host;
	private int port;
	
	public ReceiveMessage(String host, int port, RUDPPacket data) {
		this.host = host;
		this.port = port;
		this.data = data;
	}

	@Override
	public RUDPPacket getData() {
		return data;
	}

	public void setData(RUDPPacket data) {
		this.data = data;
	}
	
	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
}
