/*
 * Carries the transport for a receive job: each constructor sets either the RUDPSocket or the TCP
 * Socket, and the other field stays null unless a setter fills it.
 */
package velvato.jiran.com.flyingfile.pctransfer.rudp;

import java.net.Socket;

public class RUDPRecvParam {
	private RUDPSocket socket;
	private Socket tcp;
	
	public RUDPRecvParam(RUDPSocket socket) {
		this.socket = socket;
	}
	
	public RUDPRecvParam(Socket tcp) {
		this.tcp = tcp;
	}

	public RUDPSocket getSocket() {
		return socket;
	}

	public void setSocket(RUDPSocket socket) {
		this.socket = socket;
	}

	public Socket getTcp() {
		return tcp;
	}

	public void setTcp(Socket tcp) {
		this.tcp = tcp;
	}
}
