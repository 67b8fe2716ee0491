/*
 * Tracks the receive side of a reliable-UDP connection: a range of acceptable sequence numbers
 * over a CircularBuffer, plus a separate byte buffer that collects delivered payload. The window
 * begins at the ring's tail and spans the smaller of its writable space and windowSize, so getTail
 * and isWindowRange both build on getHead and getSize. The last acknowledgement sent is moved
 * together with the ring position by the constructor, initRecvWindow and setPosition.
 */
package velvato.jiran.com.flyingfile.pctransfer.rudp.window;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import velvato.jiran.com.flyingfile.pctransfer.rudp.collection.CircularBuffer;
import velvato.jiran.com.flyingfile.pctransfer.rudp.collection.ICircularBuffer;

public class RUDPRecvWindow implements RUDPWindow
{
    private CircularBuffer buffer = null;

    private ByteBuffer realBuffer = null;

    private final int windowSize;

    private int lastSentACK;

    public RUDPRecvWindow(int bufferSize, int windowSize, int isnNumber)
    {
        this.buffer = new CircularBuffer(bufferSize);
        this.realBuffer = ByteBuffer.allocate(bufferSize);
        this.windowSize = windowSize;
        this.buffer.setPosition(isnNumber);
        this.lastSentACK = isnNumber;
    }

    public void initRecvWindow()
    {
        this.buffer.setPosition(0);
        this.lastSentACK = 0;
        this.buffer.setSize();
    }

    @Override
    public int getHead()
    {
        return this.buffer.getTail();
    }

    @Override
    public int getTail()
    {
        return getHead() + getSize();
    }

    @Override
    public int getSize()
    {
        // The window shrinks when the ring has less free space than windowSize: writable 300 with
        // windowSize 1024 gives size 300.
        return (this.buffer.getWritableCnt() < this.windowSize) ? this.buffer.getWritableCnt() : this.windowSize;
    }

    @Override
    public ICircularBuffer getBuffer()
    {
        return this.buffer;
    }

    @Override
    public boolean isWindowRange(int seq)
    {
        boolean inRange = true;
        int head = getHead();
        int tail = getTail();
        // A tail past Integer.MAX_VALUE wraps negative; a seq is then rejected only when it is
        // both below head and above tail. With head MAX_VALUE-10 and size 20, tail is MIN_VALUE+9,
        // so MIN_VALUE+3 is accepted. Both ends count as inside.
        if (head > 0 && tail < 0)
        {
            if((seq > Integer.MAX_VALUE || seq < head) && (seq < Integer.MIN_VALUE || seq > tail))
                inRange = false;
        }
        else
        {
            if (seq < head || seq > tail)
                inRange = false;
        }
        return inRange;
    }

    public int getLastSentAck()
    {
        return this.lastSentACK;
    }

    public void setLastSentAck(int ack)
    {
        this.lastSentACK = ack;
    }

    public byte[] getRealData()
    {
        synchronized (this.realBuffer)
        {
            int pos = this.realBuffer.position();
            byte[] data = new byte[pos];
            ((Buffer) this.realBuffer).position(0);
            this.realBuffer.get(data, 0, data.length);
            return data;
        }
    }

    public void pushRealData(byte[] data)
    {
        synchronized(this.realBuffer)
        {
            // Appends at the current position; ByteBuffer.put throws BufferOverflowException when
            // data is longer than the space left out of bufferSize.
            this.realBuffer.put(data, 0, data.length);
        }
    }

    @Override
    public void setPosition(int pos)
    {
        // Ring position and lastSentACK are set to the same value, keeping them equal after a
        // reposition.
        this.buffer.setPosition(pos);
        this.lastSentACK = pos;
    }
}
