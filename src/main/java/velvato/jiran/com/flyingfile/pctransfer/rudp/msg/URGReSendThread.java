/*
 * Resends URG messages that saw no progress: add queues an entry and starts a worker thread when
 * none is running. The worker waits three seconds and reads the receive window head once. It then
 * drains the queue, queuing again as TYPE_URG_RE each message whose ack still equals that head.
 */
package velvato.jiran.com.flyingfile.pctransfer.rudp.msg;

import java.util.LinkedList;
import java.util.Queue;

import velvato.jiran.com.flyingfile.pctransfer.rudp.RUDPSession;
import velvato.jiran.com.flyingfile.pctransfer.rudp.window.RUDPRecvWindow;

public class URGReSendThread implements Runnable {

	Thread thread = null;
	RUDPSession session = null;
	RUDPRecvWindow recvWindow = null;
	Queue<URGReSendDomain> waitQueue = null;
	SendMessageQueue sendMessageQueue = null;


	public URGReSendThread(RUDPSession session, SendMessageQueue sendMessageQueue, RUDPRecvWindow recvWindow)
	{
		this.session = session;
		this.sendMessageQueue = sendMessageQueue;
		this.waitQueue = new LinkedList<>();
		this.recvWindow = recvWindow;
	}
	
	public synchronized void add(URGReSendDomain domain)
	{		
		waitQueue.add(domain);
		if (thread == null || isDestroy())
		{
			thread = new Thread(this);
			thread.start();
		}
	}
	
	public synchronized boolean isDestroy()
	{
		return !thread.isAlive();
	}
	
	@Override
	public void run() 
	{
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
            e.printStackTrace();
		}

		int nRecvHead = recvWindow.getHead();
		while(true)
		{
			URGReSendDomain domain;
			synchronized (this)
			{
				if (waitQueue.isEmpty())
				{
					// Clearing thread under the same lock that add holds lets the next add start a
					// fresh worker instead of relying on one that is ending.
					thread = null;
					break;
				}
				domain = waitQueue.poll();
			}
			SendMessage msg = domain.getMsg();
			int ack = domain.getAck();
			// 대기 후에도 수신 헤드가 그대로면 URG 를 재전송한다
			if (ack == nRecvHead)
			{
				msg.setType(Message.TYPE_URG_RE);
				sendMessageQueue.addMessage(msg);
			}
		}

	}
}
