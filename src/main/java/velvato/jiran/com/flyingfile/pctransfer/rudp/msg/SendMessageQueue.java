/*
 * Sends outgoing packets through the session on a worker thread, choosing the handling by message
 * type. A URG is deduplicated on entry by its ack number, and after each URG or URG_RE send the
 * message is registered with URGReSendThread, which queues it again as URG_RE if the receive head
 * has not moved after a wait. DATA, ACK and FIN are each sent once with their own error logging,
 * and an ACK also shuts the session down when its status is 99.
 */
package velvato.jiran.com.flyingfile.pctransfer.rudp.msg;

import java.io.IOException;

import velvato.jiran.com.flyingfile.pctransfer.rudp.RUDPSession;
import velvato.jiran.com.flyingfile.pctransfer.rudp.packet.RUDPPacket;
import velvato.jiran.com.flyingfile.pctransfer.rudp.window.RUDPRecvWindow;
import velvato.jiran.com.flyingfile.util.Log;
import velvato.jiran.com.flyingfile.util.LogCallback;

public class SendMessageQueue extends MessageQueueImpl implements MessageQueue {
	
	private RUDPSession session = null;	
	private Thread thread = null;
	private int nLastURG = 0;

	private URGReSendThread urgReSendThread = null;
	
	public SendMessageQueue(RUDPSession session, RUDPRecvWindow recvWindow) {
		this.session = session;
		thread = new Thread(this);
		thread.start();

		urgReSendThread = new URGReSendThread(session, this, recvWindow);
	}

	@Override
	public void onMessage(Message msg) {
		SendMessage sendMessage = (SendMessage) msg;
		int type = sendMessage.getType();
		RUDPPacket data = msg.getData();

		switch(type) {
			case Message.TYPE_DATA : {
				try {
					//데이터 타입일 경우 send 를 호출한다.
					session.send(data);
				} catch(IOException e) {
					e.printStackTrace();
				}
				
				break;
			}
			
			case Message.TYPE_ACK : {
				try {
					session.send(data);
				} catch(Exception e) {
					e.printStackTrace();
				}
				
				// Checked after the send, so the ACK still goes out before the session shuts down.
				if(session.getStatus() == 99) {
					session.shutdown();
				}
				
				break;
			}
			
			case Message.TYPE_URG :
			case Message.TYPE_URG_RE : {
				try
				{
					session.send(data);
				} 
				catch(Exception e) 
				{					
					e.printStackTrace();
					Log.print("--->URG Send Exception (seq : " + data.getSeq() + ", ack : " + data.getAck() + ")false");
				}
								
				// 재전송 확인을 위해서 URG 정보를 따로 저장해 놓는다.
				synchronized(urgReSendThread)
				{
					URGReSendDomain domain = new URGReSendDomain(data.getAck(),sendMessage);
					urgReSendThread.add(domain);
				}
				
				LogCallback callback = Log.getInstance().getLogInstance();
		    	if ( callback != null )
		    		callback.onURG(data.getAck());
				
				break;
			}
			
			case Message.TYPE_FIN : {			
				try {
					session.send(data);
					Log.print("--->FIN (seq : " + data.getSeq() + ", ack : " + data.getAck() + ")false");
				} catch(Exception e) {					
					e.printStackTrace();
					Log.print("--->FIN Send Exception (seq : " + data.getSeq() + ", ack : " + data.getAck() + ")false");
				}
				
				break;
			}
		}				
	}	
	
	@Override
	public void onFinish() {
	}
	
	@Override
	public void onFlushedQueue() {
		session.onFlushedSendMessageQueue();
	}
	
	@Override
	public synchronized void addMessage(Object obj)
	{
		SendMessage msg = (SendMessage)obj;
		// Only a URG whose ack differs from the last accepted URG is queued; a repeat with the
		// same ack is dropped, while TYPE_URG_RE skips this check because its type differs.
		if ( msg.getType() == Message.TYPE_URG ) // 같은 ack 의 URG 는 한 번만 큐에 넣는다
		{
			RUDPPacket packet = msg.getData();
			if (nLastURG != packet.getAck())
			{
				nLastURG =  packet.getAck();
				super.addMessage(obj);
			}
		}
		else
			super.addMessage(obj);
	}
	
	
}
