package velvato.jiran.com.flyingfile.pctransfer.rudp.msg;

import velvato.jiran.com.flyingfile.pctransfer.rudp.collection.RUDPCircularQueue;
import velvato.jiran.com.flyingfile.util.Log;

/**
 * One consumer thread runs run() and holds this monitor throughout. It releases the monitor only
 * inside wait(), so producers can add messages only while it waits.
 */
public abstract class MessageQueueImpl implements MessageQueue, Runnable {
		
	private RUDPCircularQueue msgQueue = null;
	private boolean isShutdown = false;
	private boolean isWaiting = false;
		
	public MessageQueueImpl() {
		msgQueue = new RUDPCircularQueue(50);		
		isShutdown = false;
	}
	
	public abstract void onMessage(Message message);
	public abstract void onFinish();
	
	@Override
	public synchronized void addMessage(Object obj) {		
		msgQueue.add(obj);
		
		// isWaiting is set under the same lock before wait(). A message added before the consumer
		// starts is picked up on its first poll.
		if(isWaiting) {
			this.notify();
		}
	}
	
	/**
	 * Wakes the consumer unconditionally so it polls the queue again.
	 */
	public synchronized void waitLockRelease() {
		this.notify();
	}

	@Override
	public synchronized void clearMessage() {
		msgQueue.clear();
		
		if(isWaiting) {
			this.notify();
		}
	}
	
	@Override
	public synchronized void shutdown() {
		isShutdown = true;
		
		if(isWaiting) {
			this.notify();
		}
	}
	
	@Override
	public synchronized void run() {			
		// The flag is checked only after a message or a wake-up. onFinish runs on the consumer
		// thread.
		while(isShutdown != true) {
			try {
			   
				//큐에서 메세지를 꺼냄
				Message msg = (Message)msgQueue.remove();
				
				//큐에 아무것도 없으면 큐가 플러시 드래고 현재 스레드에 wait 를 걸음 
				if(msg == null ){
					onFlushedQueue();	
					
					try{
						isWaiting = true;
						//스레드 일시정지
						this.wait();
						isWaiting = false;
						// Poll again after waking, since clearMessage and shutdown also notify.
						continue;
					} catch (InterruptedException e){
		            	e.printStackTrace();
			        }					
				}
				
				//큐에서 값을 제대로 뽑으면 이 온메세지가 실행
				long start = System.currentTimeMillis();
				//해당 메세지를 처리한다.
				onMessage(msg);
				// onMessage runs under the lock, so slow handlers also block every producer.
				if((System.currentTimeMillis() - start) > 100L) {
					Log.e("KHY", "Delay");
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		//isShutdown 이 true 로 될 경우 스레드가 종료된다.		
		onFinish();
	}

}
