/*
 * Provides reliable, ordered delivery over a connected UDP socket. Outgoing bytes wait in a send
 * window and pushDATA cuts them into data packets of at most 1400 bytes, which go out through the
 * send message queue. onDatagram parses incoming datagrams and adds them to the receive message
 * queue. The onDATA, onACK, onURG and onFIN handlers update both windows, send acknowledgments and
 * resend single chunks. In-order bytes reach subclasses through onData, and freed send space is
 * reported through onSlideWindow. status tracks the close handshake, and the connection counts as
 * open only while it is 100.
 */
package velvato.jiran.com.flyingfile.pctransfer.rudp;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import velvato.jiran.com.flyingfile.pctransfer.rudp.msg.ReceiveMessage;
import velvato.jiran.com.flyingfile.pctransfer.rudp.msg.ReceiveMessageQueue;
import velvato.jiran.com.flyingfile.pctransfer.rudp.msg.SendMessage;
import velvato.jiran.com.flyingfile.pctransfer.rudp.msg.SendMessageQueue;
import velvato.jiran.com.flyingfile.pctransfer.rudp.packet.RUDPPacket;
import velvato.jiran.com.flyingfile.pctransfer.rudp.window.RUDPRecvWindow;
import velvato.jiran.com.flyingfile.pctransfer.rudp.window.RUDPSendWindow;

public abstract class RUDPSession extends UDPSession implements Runnable, IRUDPSession
{
	private RUDPSendWindow sendWindow = null;
	private RUDPRecvWindow recvWindow = null;
	private ReceiveMessageQueue recvMsgQueueThread = null;
	private SendMessageQueue sendMsgQueueThread = null;
	/**
	 * Runs the periodic ACK resend tasks; shutdown cancels it.
	 */
	Timer timer = new Timer();
	
	/**
	 * Received payloads that arrived ahead of the receive head, keyed by their starting sequence;
	 * neighbouring fragments are merged into one entry by onDATA.
	 */
	private HashMap<Integer, byte[]> dataMap = null;
	/**
	 * Maps the sequence of a short trailing chunk to its length, so a resend at that sequence uses
	 * the exact length instead of 1400; onACK removes entries below an acknowledged sequence.
	 */
	private HashMap<Integer, Integer> UrgMap = null;

	// 100 connected, 101 FIN sent, 104 FIN received, 99 closed
	private int status = 0;

	/**
	 * Only the most recently scheduled resend task is kept, so pushACK can cancel it before
	 * scheduling a new one.
	 */
	ACKTask ackTask = null;
	boolean isRunningPushBufferedData = false;

	/**
	 * If the superclass starts the receive thread, datagrams may arrive before init has built the
	 * queues; onDatagram skips them while the queue is still null.
	 */
	public RUDPSession(String host, int port, DatagramSocket listening, boolean isUseRUDP) throws UnknownHostException,
			SocketException
	{
		super(host, port, listening, isUseRUDP);
		init();
	}

	/**
	 * Can also be called again to reset the session. Both windows start at position 0, and status
	 * becomes 100 only after both queues exist.
	 */
	public void init()
	{
		beforeInit();
		dataMap = new HashMap<Integer, byte[]>();
		UrgMap = new HashMap<Integer, Integer>();
		sendWindow = new RUDPSendWindow(524288, 179200, 0);
		recvWindow = new RUDPRecvWindow(524288, 179200, 0);
		sendWindow.setPosition(0);

		recvMsgQueueThread = new ReceiveMessageQueue(this);
		sendMsgQueueThread = new SendMessageQueue(this, getRecvWindow());
		status = 100;
	}

	public void beforeInit()
	{
		if (dataMap != null)
		{
			dataMap = null;
		}

		if (sendWindow != null)
		{
			sendWindow = null;
		}

		if (recvWindow != null)
		{
			recvWindow = null;
		}

		if (recvMsgQueueThread != null)
		{
			recvMsgQueueThread = null;
		}

		if (sendMsgQueueThread != null)
		{
			sendMsgQueueThread = null;
		}
	}

	/**
	 * Builds a control packet whose one-byte payload is its own control bit: type 7 is FIN, 2 is
	 * ACK and 5 is URG, and only URG is CRC-protected. Any other type returns without sending.
	 */
	public void pushRUDPPacket(int seq, int ack, int windowSize, int messageType)
	{
		byte controlBit = 0x00;
		boolean isCRC = false;
		switch (messageType)
		{
		case 7: // FIN
			Log.d("RUDP", "TYPE_FIN");
			controlBit = RUDPPacket.generateControlBit(false, false, false, false, false, true);
			isCRC = false;
			break;
		case 2: // ACK
			controlBit = RUDPPacket.generateControlBit(false, true, false, false, false, false);
			isCRC = false;
			break;
		case 5: // URG
			controlBit = RUDPPacket.generateControlBit(true, false, false, false, false, false);
			isCRC = true;
			break;
		default:
			return;
		}

		RUDPPacket genPacket = RUDPPacket.generateRUDPDataPacket(seq, ack, controlBit, windowSize,
				new byte[]
				{ controlBit }, isCRC);
		SendMessage msg = new SendMessage(messageType, genPacket);
		getSendMessageQueue().addMessage(msg);
	}

	/**
	 * Data packets carry no flag bits, use message type 1 and are always CRC-protected.
	 */
	public void pushRUDPPacket(int seq, int ack, int windowSize, byte[] data)
	{
		byte controlBit = RUDPPacket.generateControlBit(false, false, false, false, false, false);
		RUDPPacket genPacket = RUDPPacket.generateRUDPDataPacket(seq, ack, controlBit, windowSize, data, true);
		SendMessage msg = new SendMessage(1, genPacket);
		getSendMessageQueue().addMessage(msg);
	}

	protected RUDPSendWindow getSendWindow()
	{
		return sendWindow;
	}

	protected RUDPRecvWindow getRecvWindow()
	{
		return recvWindow;
	}

	protected SendMessageQueue getSendMessageQueue()
	{
		return sendMsgQueueThread;
	}

	protected ReceiveMessageQueue getRecvMessageQueue()
	{
		return recvMsgQueueThread;
	}

	@Override
	public int getStatus()
	{
		return status;
	}

	@Override
	public boolean isClosed()
	{
		// Also true during the close handshake (101 or 104), not only after shutdown.
		return getStatus() != 100;
	}

	@Override
	public void onDatagram(DatagramPacket packet)
	{
		// Empty datagrams carry no packet and are dropped before parsing.
		if (packet.getLength() == 0)
			return;
		try
		{
			long start = System.currentTimeMillis();
			RUDPPacket rudpPacket = new RUDPPacket(packet.getData(), packet.getLength());
			ReceiveMessage msg = new ReceiveMessage(packet.getAddress().getHostAddress(), packet.getPort(), rudpPacket);
			ReceiveMessageQueue queue = getRecvMessageQueue();
			// When parsing took over 10 ms the clock restarts, so the delay logged below then
			// covers only the queue insertion.
			if (System.currentTimeMillis() - start > 10)
			{
				start = System.currentTimeMillis();
			}
			if (queue != null)
			{
				queue.addMessage(msg);
			}
			long processtime = System.currentTimeMillis() - start;
			if (processtime > 100L)
			{
				Log.d("addMessage Delay : ", processtime + " ms");			
			}
		} catch (Exception e)
		{
			// A datagram that fails to parse is dropped after printing the error.
			e.printStackTrace();
		}
	}
	
	/**
	 * Records the receive head as the last sent ACK before queuing, so later checks can skip a
	 * duplicate ACK. Each ACKTask calls pushACK again, which cancels the running task and
	 * schedules a fresh one. The same values are therefore resent every 3000 ms until a newer
	 * pushACK replaces them or shutdown cancels the timer. Timer.schedule throws
	 * IllegalStateException after the timer is cancelled, and the catch below absorbs that.
	 */
	public void pushACK(int seq, int ack, int windowRecvSize)
	{
		getRecvWindow().setLastSentAck(getRecvWindow().getHead());
		pushRUDPPacket(seq, ack, windowRecvSize, 2);
		if(ackTask != null)
		try
		{
			ackTask.cancel();
		} catch (Exception ee)
		{
		}
		// resend the ACK periodically until a newer one replaces it
		ackTask = new ACKTask(seq, ack, windowRecvSize);
		try
		{
			timer.schedule(ackTask, 3000, 3000);
		} catch (Exception ee)
		{
		}
	}
	
	/**
	 * Captures seq, ack and window size when scheduled, so every resend repeats those exact
	 * values.
	 */
	class ACKTask extends TimerTask
	{
		int seq;
		int ack;
		int windowSize;
		public ACKTask(int seq, int ack, int windowSize)
		{
			this.seq = seq;
			this.ack = ack;
			this.windowSize = windowSize;
		}
		
		@Override
		public void run()
		{
			pushACK(seq, ack, windowSize);	
		}
		
	}

	@Override
	public void pushDATAChunk(int seq, int ack, int windowRecvSize, byte[] data)
	{
		pushRUDPPacket(seq, ack, windowRecvSize, data);
	}

	/**
	 * Reads up to len bytes of the send buffer starting at sequence startPos and sends them as one
	 * chunk numbered startPos. It is used to resend a single chunk. Nothing is sent when the read
	 * yields no bytes, and a short read is trimmed to the bytes actually read.
	 */
	public void pushDATAPeek(int startPos, int len)
	{
		byte[] dest = new byte[len];
		int nCnt = sendWindow.getBuffer().seek(dest, startPos, dest.length);
		if (nCnt > 0 && startPos >= 0)
		{
			byte[] res = new byte[nCnt];
			System.arraycopy(dest, 0, res, 0, res.length);
			pushDATAChunk(startPos, getRecvWindow().getHead(), getRecvWindow().getSize(), res);
		}
	}
	
	public void pushDATA()
	{
		isRunningPushBufferedData = true;
		byte[] sendableWindow = null;
		int nStartSequence = -1;
		// All sendable bytes are taken and the last-sent sequence advanced while the lock is held,
		// so two callers never send the same range. The chunking below runs outside the lock.
		synchronized (getSendWindow())
		{
			int sendableSize = getSendWindow().getSendableWindowSize();
			if (sendableSize == 0)
			{
				isRunningPushBufferedData = false;
				return;
			}

			int needLen = sendableSize;
			sendableWindow = getSendWindow().getSendableWindow(needLen);

			nStartSequence = getSendWindow().getLastSentSequence();
			try
			{
				getSendWindow().addLastSentSequence(sendableWindow.length);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		if (sendableWindow == null || sendableWindow.length == 0)
		{
			isRunningPushBufferedData = false;
			return;
		}
		
		int chunkSize = 1400;
		// Example: 3000 sendable bytes from sequence 10000 gives nLoopCnt 2 and nRemain 200.
		// Chunks go out at 10000 and 11400 with 1400 bytes each, then 200 bytes at 12800, which is
		// recorded as 12800 to 200 in UrgMap.
		int nLoopCnt = (int) Math.floor((double)sendableWindow.length/chunkSize);
		int nRemain = sendableWindow.length%chunkSize;
		Log.e("RUDP", "nRemain: " + nRemain + " nLoopCnt: " + nLoopCnt);
		int nOffset = 0;
		
		for(int i = 0; i < nLoopCnt; i++)
		{
			byte[] chunk = new byte[ chunkSize ];
			System.arraycopy(sendableWindow, nOffset, chunk, 0, chunk.length);
			int seq = nStartSequence + nOffset;
			int ack = getRecvWindow().getHead();
			int windowSize = getRecvWindow().getSize();
			pushDATAChunk(seq, ack, windowSize, chunk);
			nOffset += chunk.length;
		}
		
		if (nRemain > 0)
		{
			byte[] chunk = new byte[ nRemain ];
			System.arraycopy(sendableWindow, nOffset, chunk, 0, chunk.length);
			int seq = nStartSequence + nOffset;
			int ack = getRecvWindow().getHead();
			int windowSize = getRecvWindow().getSize();
			
			// remember the size of a short trailing chunk for retransmission
			if(UrgMap != null && chunk.length < 1400)
			{
				UrgMap.put(seq, chunk.length);
			}
			
			pushDATAChunk(seq, ack, windowSize, chunk);
			nOffset += chunk.length;
		}
		isRunningPushBufferedData = false;
	}

	/**
	 * Asks the peer to resend; the receiving onURG resends the chunk that starts at the ack value.
	 */
	@Override
	public void pushURG(int seq, int ack, int windowRecvSize)
	{
		pushRUDPPacket(seq, ack, windowRecvSize, 5);
	}

	/**
	 * From 100 this moves to 101 and sends FIN. From 104, where the peer closed first, it answers
	 * with FIN and keeps the status. In 101 or 99 nothing is sent.
	 */
	@Override
	public void pushFIN(int seq, int ack, int windowRecvSize)
	{
		if (getStatus() == 100)
		{
			status = 101;
			pushRUDPPacket(seq, ack, windowRecvSize, 7);
		} 
		else if (getStatus() == 104)
		{
			pushRUDPPacket(seq, ack, windowRecvSize, 7);
		}
	}

	/**
	 * Handled only while connected and when ack falls inside the send window.
	 */
	@Override
	public void onACK(String host, int port, int seq, int ack, int windowRecvSize)
	{
		if (sendWindow.isWindowRange(ack) && getStatus() == 100)
		{
			getSendWindow().setLastRecvAck(ack);
			// Example: head 10000 and ack 12800 slides 2800 bytes; slideWindow returns the length
			// actually slid.
			int len = ack - getSendWindow().getHead();
			int nLen = getSendWindow().slideWindow(len);
			if (nLen > 0)
			{
				onSlideWindow(nLen);
			}
			Log.e("RUDP", "nLen: " + nLen);
			// After a slide, the freed space is reported, stale UrgMap entries are dropped and the
			// next sendable bytes are pushed.
			if (nLen > 0)
			{
				if(UrgMap != null)
				{
					Iterator<Map.Entry<Integer, Integer>> iter = UrgMap.entrySet().iterator();
					while(iter.hasNext())
					{
						Map.Entry<Integer, Integer> val = iter.next();
						int key = val.getKey();
						if(key < ack)
						{
							if(UrgMap.get(key) != null)
								iter.remove();
						}	
					}
				}
				
				
				pushDATA();
				
			}
			else if (ack == getSendWindow().getLastRecvAck())
			{
				int ackChunk_Size = 1400;
				if(UrgMap != null)
				{
					if(UrgMap.get(ack) != null)
						ackChunk_Size = UrgMap.get(ack);
				}
				pushDATAPeek(ack, ackChunk_Size);
			}
			else if (getStatus() == 104)
			{
				status = 99;
				shutdown();
			}
		}
	}

	/**
	 * seq equal to the receive head is delivered at once. seq between head and tail is stored for
	 * later. Anything else is only followed by the cleanup pass at the end.
	 */
	@Override
	public void onDATA(String host, int port, int seq, int ack, int windowRecvSize, byte[] data)
	{
		long start;
		int nHead = getRecvWindow().getHead();
		int nTail = getRecvWindow().getTail();

		if (seq == nHead)
		{
			getRecvWindow().getBuffer().push(data, data.length);
			// Each pass looks up dataMap at the head after the previous push, so stored fragments
			// that continue the delivered bytes are appended in order until a gap remains.
			while (true)
			{
				byte[] tempData = dataMap.remove(getRecvWindow().getHead());
				if (tempData != null)
				{
					getRecvWindow().getBuffer().push(tempData, tempData.length);
				} else
				{
					break;
				}
			}
			
			// All readable bytes are popped and handed to onData in one call; this path sends no
			// ACK itself.
			int readable = getRecvWindow().getBuffer().getReadableCnt();
			byte[] bReadable = new byte[ readable ];
			getRecvWindow().getBuffer().pop(bReadable, bReadable.length);
			
			
			if (bReadable != null)
			{
				try
				{
					// readable data
					onData(bReadable);
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		} 
		else if (seq >= nHead && seq <= nTail)
		{
			start = System.currentTimeMillis();
			// 조각난 데이터 모음으로 정렬해둔다.
			boolean isSuccessSearch = false;
			// A new fragment is appended to a stored entry that ends exactly where it starts.
			// Example: an entry at 2400 holding 1400 bytes plus a fragment at 3800 becomes one
			// 2800-byte entry at 2400.
			Iterator<Map.Entry<Integer, byte[]>> iter = dataMap.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry<Integer, byte[]> val = iter.next();
				int key = val.getKey();
				byte[] tempData = val.getValue();
				int searchIdx = seq - tempData.length;
				if (searchIdx == key)
				{
					byte[] setData = new byte[tempData.length + data.length];
					System.arraycopy(tempData, 0, setData, 0, tempData.length);
					System.arraycopy(data, 0, setData, tempData.length, data.length);
					dataMap.put(searchIdx, setData);
					isSuccessSearch = true;
					break;
				}
			}

			if (!isSuccessSearch)
				dataMap.put(seq, data);

			if(System.currentTimeMillis() - start > 10){}
			
			// The URG carries the receive head, so the peer resends the missing chunk at the start
			// of the gap.
			pushURG(getSendWindow().getHead(), getRecvWindow().getHead(), getRecvWindow().getSize());

			int nSendWindowHead = sendWindow.getHead();
			int nRecvWindowHead = recvWindow.getHead();
			int nRecvWindowSize = recvWindow.getSize();
			
			// An ACK is sent only if the receive head moved since the last one.
			if (getRecvWindow().getLastSentAck() != getRecvWindow().getHead())
			{
				pushACK(nSendWindowHead, nRecvWindowHead, nRecvWindowSize);
			}
		}
		start = System.currentTimeMillis();
		// Drops stored fragments that start below the receive head because their bytes were
		// already delivered; this runs after every segment.
		Iterator<Map.Entry<Integer, byte[]>> iter = dataMap.entrySet().iterator();
		int lastHead = getRecvWindow().getHead();
		while (iter.hasNext())
		{
			Map.Entry<Integer, byte[]> val = iter.next();
			int key = val.getKey();
			if (key < lastHead)
			{
				iter.remove();
			}
		}
		if(System.currentTimeMillis() - start > 10){}
	}

	@Override
	public void onBrokenDATA(String host, int port, int seq, int ack, int windowRecvSize, byte[] data)
	{
	}

	@Override
	public void onURG(String host, int port, int seq, int ack, int windowRecvSize)
	{
		// Unlike onACK, this does not check status.
		if (sendWindow.isWindowRange(ack))
		{
			int MAX_DATA = 1400;
			// The lock keeps pushDATA from taking or advancing the send window while the chunk is
			// read out.
			synchronized (getSendWindow())
			{
				int chunk_Size = MAX_DATA;
				if(UrgMap != null)
				{
					if(UrgMap.get(ack) != null)
					{
						chunk_Size = UrgMap.get(ack);
					}
				}
				
				pushDATAPeek(ack, chunk_Size);
			}
		}
	}

	@Override
	public void onFIN(String host, int port, int seq, int ack, int windowRecvSize)
	{
		// The first FIN received while connected moves to 104 and is answered with FIN. A FIN
		// answering our own (status 101) closes to 99 with a final ACK. Any later FIN is ignored.
		if (status == 100)
		{
			status = 104;
			pushFIN(getSendWindow().getHead(), getRecvWindow().getHead(), getRecvWindow().getSize());
		} 
		else if (status == 101)
		{
			status = 99;
			pushACK(getSendWindow().getHead(), getRecvWindow().getHead(), getRecvWindow().getSize());
		}
	}

	public void onFINMessage()
	{
		// Queues and windows are reset first so the FIN is queued after the clear and carries the
		// reset head positions.
		finish();
		
		pushRUDPPacket(getSendWindow().getHead(), getRecvWindow().getHead(), getRecvWindow().getSize(),
				7);		
	}
	
	/**
	 * Builds the same FIN packet as pushRUDPPacket with type 7 but returns it instead of queuing
	 * it.
	 */
	public RUDPPacket onMessageFIN()
	{
		byte controlBit = RUDPPacket.generateControlBit(false, false, false, false, false, true);
		boolean isCRC = false;
		RUDPPacket genPacket = RUDPPacket.generateRUDPDataPacket(getSendWindow().getHead(), getRecvWindow().getHead(), controlBit, getRecvWindow().getSize(), new byte[]
				{ controlBit }, isCRC);
		return genPacket;
	}
	
	@Override
	public void close()
	{
		// Only starts the close handshake; the socket itself is closed in shutdown.
		pushFIN(getSendWindow().getHead(), getRecvWindow().getHead(), getRecvWindow().getSize());
	}

	public void shutdown()
	{
		getSendMessageQueue().shutdown();
		getRecvMessageQueue().shutdown();
		try
		{
			timer.cancel();
		} catch (Exception e)
		{
			
		}
		// super.close is needed because close in this class sends FIN instead of closing the
		// socket.
		super.close();
		onClose();
	}
	
	/**
	 * Discards pending messages and resets both windows, leaving the socket, status and timer as
	 * they are.
	 */
	public void finish()
	{
		getSendMessageQueue().clearMessage();
		getRecvMessageQueue().clearMessage();
		
		getRecvWindow().initRecvWindow();
		getSendWindow().initSendWindow();
	}
	
	
	@Override
	public void onFlushedRecvMessageQueue()
	{
		// ACKs for in-order data are sent from here once the receive queue drains, so one ACK
		// covers a whole batch of segments.
		int nSendWindowHead = sendWindow.getHead();
		int nRecvWindowHead = recvWindow.getHead();
		int nRecvWindowSize = recvWindow.getSize();
		if (getRecvWindow().getLastSentAck() != getRecvWindow().getHead())
		{
			pushACK(nSendWindowHead, nRecvWindowHead, nRecvWindowSize);
		}
	}

	@Override
	public void onFlushedSendMessageQueue()
	{
	}

	/**
	 * Receives bytes in sequence order, with no gaps or duplicates.
	 */
	public abstract void onData(byte[] data) throws IOException;

	/**
	 * Receives the number of bytes an ACK freed in the send window.
	 */
	public abstract void onSlideWindow(int len);
}
