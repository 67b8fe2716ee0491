/*
 * Contract for message queues: add, clear, react when drained, and stop processing.
 */
package velvato.jiran.com.flyingfile.pctransfer.rudp.msg;

public interface MessageQueue {
    //메시지 큐에 넣음
	public void addMessage(Object message);
	public void clearMessage();
	public void onFlushedQueue();
	public void shutdown();
}
