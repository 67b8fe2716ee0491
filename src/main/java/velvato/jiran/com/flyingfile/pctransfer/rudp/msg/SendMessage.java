/*
 * Outgoing packet plus a mutable type; the type decides how SendMessageQueue handles it, and
 * URGReSendThread switches it to TYPE_URG_RE before queuing the same instance again.
 */
package velvato.jiran.com.flyingfile.pctransfer.rudp.msg;

import velvato.jiran.com.flyingfile.pctransfer.rudp.packet.RUDPPacket;

public class SendMessage implements Message {
		
	private int type;	
	private RUDPPacket data;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	@Override
	public RUDPPacket getData() {
		return data;
	}

	public void setData(RUDPPacket data) {
		this.data = data;
	}

	public SendMessage(int type, RUDPPacket data){
		this.type = type;
		this.data = data;
	}
}
