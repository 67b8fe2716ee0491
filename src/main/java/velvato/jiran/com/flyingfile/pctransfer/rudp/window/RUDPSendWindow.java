/*
 * Keeps the send side of a reliable-UDP connection: outgoing bytes sit in a CircularBuffer, and
 * the window covers its readable data from the head, capped at windowSize. lastSentSequence marks
 * how far into that window data has been handed out: getSendableWindow reads from it,
 * addLastSentSequence advances it, setLastSentSequence clamps it into head..tail, and
 * getSendableWindowSize measures from it to the tail. slideWindow discards bytes through pop,
 * while reads go through seek at a given sequence. The sequence and read methods are synchronized
 * on the window object, so they serialize with one another.
 */
package velvato.jiran.com.flyingfile.pctransfer.rudp.window;

import velvato.jiran.com.flyingfile.pctransfer.rudp.collection.CircularBuffer;
import velvato.jiran.com.flyingfile.pctransfer.rudp.collection.ICircularBuffer;

public class RUDPSendWindow implements RUDPWindow
{
	private ICircularBuffer buffer = null;
	private final int windowSize;
	
	/**
	 * Next sequence to hand out; starts at the ISN given to the constructor.
	 */
	private int lastSentSequence = 0;
	private int lastRecvAck = 0;

	public RUDPSendWindow(int bufferSize, int windowSize, int isnNumber)
	{
		this.buffer = new CircularBuffer(bufferSize);
		this.windowSize = windowSize;
		this.lastSentSequence = isnNumber;
		this.buffer.setPosition(isnNumber);
	}

	public void initSendWindow()
	{
		this.lastSentSequence = 0;
		this.buffer.setPosition(0);
        this.buffer.setSize();
	}
	
	@Override
	public int getHead()
	{
		return this.buffer.getHead();
	}
	
	@Override
	public int getTail()
	{
		return getHead() + getSize();
	}
	
	@Override
	public ICircularBuffer getBuffer()
	{
		return this.buffer;
	}

	@Override
	public int getSize()
	{
        // Capped at windowSize: 5000 readable bytes with windowSize 4096 give size 4096.
        int nReadableCnt = (getBuffer()).getReadableCnt();
        if (nReadableCnt >= this.windowSize) {
            nReadableCnt = this.windowSize;
        }
        return nReadableCnt;
	}

	@Override
	public boolean isWindowRange(int seq)
	{
		boolean inRange = true;
		int head = getHead();
		int tail = getTail();
		// Same wraparound test as the receive window: once head plus size overflows to a negative
		// tail, a seq passes if it is at or above head or at or below tail.
		if (head > 0 && tail < 0)
		{
			if((seq > Integer.MAX_VALUE || seq < head) && (seq < Integer.MIN_VALUE || seq > tail))
				inRange = false;
		}
		else
		{
			if(seq < head || seq > tail)
				inRange = false;
		}
		return inRange;
	}

	public synchronized int slideWindow(int nCnt)
	{
		// Popped bytes land in a throwaway array; only the count actually popped is returned.
		byte[] dummy = new byte[nCnt];
		int nRes = this.buffer.pop(dummy, dummy.length);
		return nRes;
	}

	public synchronized int getLastSentSequence()
	{
		return this.lastSentSequence;
	}

	public synchronized void addLastSentSequence(int datalen) throws Exception
	{
		this.lastSentSequence = this.lastSentSequence + datalen;
	}

	public synchronized void setLastSentSequence(int pos)
	{
		// Clamped into head..tail: with head 100 and size 50, 200 becomes 150 and 90 becomes 100.
		if (pos < getHead())
			this.lastSentSequence = getHead();
		else if (pos > getTail())
			this.lastSentSequence = getTail();
		else
			this.lastSentSequence = pos;
	}

	public int getLastRecvAck()
	{
		return this.lastRecvAck;
	}

	public void setLastRecvAck(int ack)
	{
		this.lastRecvAck = ack;
	}

	public synchronized int getSendableWindowSize()
	{
		// With head 100, size 50 and lastSentSequence 120, 30 bytes remain sendable.
		return getTail() - getLastSentSequence();
	}

    public synchronized byte[] getSendableWindow(int nLen)
    {
        byte[] data = new byte[nLen];

        // seek can fill fewer than nLen bytes, so the result is cut to the count it returns.
        int len = this.buffer.seek(data, getLastSentSequence(), data.length);

        byte[] result = new byte[len];
        System.arraycopy(data, 0, result, 0, len);
        return result;
    }

	public synchronized byte[] getTotalWindow()
	{
		byte[] data = new byte[getSize()];

		int len = this.buffer.seek(data, getHead(), data.length);

		byte[] result = new byte[len];
		System.arraycopy(data, 0, result, 0, len);
		return result;
	}

	@Override
	public void setPosition(int pos)
	{
		this.lastSentSequence = pos;
		this.buffer.setPosition(pos);
	}
}
