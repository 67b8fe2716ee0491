/*
 * Hands incoming packets to the session on a worker thread that the constructor starts and that
 * runs the inherited drain loop. Each queued ReceiveMessage is routed by its packet flags to the
 * session's ACK, URG, finish or DATA handler, and an empty queue is reported to the session before
 * the thread waits.
 */
package velvato.jiran.com.flyingfile.pctransfer.rudp.msg;

import velvato.jiran.com.flyingfile.pctransfer.rudp.RUDPSession;
import velvato.jiran.com.flyingfile.pctransfer.rudp.packet.RUDPPacket;

public class ReceiveMessageQueue extends MessageQueueImpl {
			
	//RUDPSession 추적
	private RUDPSession session = null;	
	//메시지 처리 쓰레드
	private Thread thread = null;	
	private int Cnt = 0;
	
	//ReceiveMessageQueue 생성자
	public ReceiveMessageQueue(RUDPSession session) {
		//세션 저장
		this.session = session;
		thread = new Thread(this);
		//쓰레드 실행
		thread.start();
	}
	
	@Override
	public void onMessage(Message msg) {
		ReceiveMessage recvMsg = (ReceiveMessage) msg;
		RUDPPacket rudpPacket = recvMsg.getData();
		
		String host = recvMsg.getHost();
		int port = recvMsg.getPort();
        int sequence = rudpPacket.getSeq();
        int ack = rudpPacket.getAck();
        int recvWindowSize = rudpPacket.getWindowSize();
        // Flags are tested in this order, so a packet with several flags set is handled only by
        // the first match: ACK before URG, then FIN, then data.
        if (rudpPacket.isACK()) {		//오는 메시지가 ack 인경우
        	Cnt++;
            Long acktime = System.currentTimeMillis();
        	session.onACK(host, port, sequence, ack, recvWindowSize);//.onACK ack 받을때 발생하는 함수 .
        }else if (rudpPacket.isURG()) {	
            session.onURG(host, port, sequence, ack, recvWindowSize);
        }else if (rudpPacket.isFIN()) {	
        	session.finish();
    	    
        }else if (rudpPacket.isData()) {
			byte[] data = rudpPacket.getData();		
			session.onDATA(host, port, sequence, ack, recvWindowSize, data);
        }else if (rudpPacket.isFIN()){
    	    
        }
	}
	
	public void onFinish() {
	}

	@Override
	public void onFlushedQueue() {
		session.onFlushedRecvMessageQueue();
	}

}
