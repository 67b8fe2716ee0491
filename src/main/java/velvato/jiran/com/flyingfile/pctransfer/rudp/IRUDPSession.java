/*
 * Contract for a reliable-UDP session. The on* methods receive decoded ACK, DATA, broken DATA, FIN
 * and URG segments with sender address, port, sequence, acknowledgement and window. The push*
 * methods queue the same segment kinds for sending, and the flush callbacks report drained receive
 * and send queues.
 */
package velvato.jiran.com.flyingfile.pctransfer.rudp;

public interface IRUDPSession {
	static final int SOCK_STATUS_CLOSED = 99;
	static final int SOCK_STATUS_ESTABLISHED = 100;
	static final int SOCK_STATUS_FIN_WAIT = 101;
	static final int SOCK_STATUS_CLOSE_WAIT = 104;

	static final int MAX_CHUNK_SIZE = 1400;
	/**
	 * 1400 × 128 = 179,200 bytes, and RUDPInputStream sizes its buffer at twice this.
	 */
	static final int MAX_WINDOW_SIZE = MAX_CHUNK_SIZE * 128;
	
	static final int MAX_BUFFER_SIZE = 512 * 1024;

	void onACK(String address, int port, int seq, int ack, int window);
	void onDATA(String address, int port, int seq, int ack, int window, byte[] chunk);
	void onBrokenDATA(String address, int port, int seq, int ack, int window, byte[] chunk);
	void onFIN(String address, int port, int seq, int ack, int window);
	void onURG(String address, int port, int seq, int ack, int window);

	void pushACK(int seq, int ack, int window);
	void pushDATAChunk(int seq, int ack, int window, byte[] chunk);
	void pushFIN(int seq, int ack, int window);
	void pushURG(int seq, int ack, int window);

	void onFlushedRecvMessageQueue();
	void onFlushedSendMessageQueue();

	int getStatus();

}
