/*
 * Common shape of queued messages: each carries an RUDPPacket, and SendMessageQueue chooses its
 * handling by one of these type constants, with URG_RE marking a resent URG.
 */
package velvato.jiran.com.flyingfile.pctransfer.rudp.msg;

import velvato.jiran.com.flyingfile.pctransfer.rudp.packet.RUDPPacket;

public interface Message {

    // 메시지 타입	
	public static final int TYPE_DATA = 1;
	public static final int TYPE_ACK = 2;
	public static final int TYPE_SYN = 3;
	public static final int TYPE_SYNACK = 4;
	public static final int TYPE_URG  = 5;
	public static final int TYPE_URG_RE  = 6;			
	public static final int TYPE_FIN  = 7;	
	
    //데이터 가져옴
	public RUDPPacket getData();
}
