/*
 * Fixed-size byte ring whose methods are all synchronized except setSize and setInitBuffer: push
 * appends after the readable bytes, pop copies from the head and advances it, and seek copies from
 * a given position without consuming anything. The head pos is never reduced modulo capacity; it
 * is read as an unsigned 32-bit value modulo capacity, so int overflow of pos or pos + size is
 * tolerated. size counts readable bytes, so push accepts at most buffsize - size bytes and pop
 * returns at most size.
 */
package velvato.jiran.com.flyingfile.pctransfer.rudp.collection;

import velvato.jiran.com.flyingfile.util.Log;

public class CircularBuffer implements ICircularBuffer {
    private int pos = 0;
    private int size = 0;

    private final byte[] buffer;
    private final int buffsize;

    public CircularBuffer(int size) {
        buffer = new byte[size];
        buffsize = size;
    }

    private synchronized int getPosition() {
        long realHead = pos;
        // A negative head is reinterpreted as unsigned, e.g. -1 becomes 4294967295, before taking
        // the remainder.
        if(realHead < 0) realHead += 0x100000000L;
        return (int)(realHead % getSize());
    }

    public synchronized int getHead() {
        return pos;
    }

    public synchronized int getTail() {
        // Logical index one past the last readable byte; it may overflow int, which getBufferTail
        // maps back the same way getPosition does.
        return pos + size;
    }

    private synchronized int getBufferTail() {
        int nResult = getTail();
        long realTail = nResult;
        if(realTail < 0) realTail += 0x100000000L;
        return (int)(realTail % getSize());
    }

    public synchronized int getSize() {
        return buffsize;
    }

    public synchronized void setPosition(int pos) {
        this.pos = pos;
    }

    public synchronized int getReadableCnt() {
        return size;
    }

    public synchronized int getWritableCnt() {
        return buffsize - size;
    }

    public synchronized boolean isBufferPull() {
        return size == buffsize;
    }

    public synchronized boolean isBufferEmpty() {
        return size == 0;
    }

    /**
     * Returns the backing array itself, so callers see later push and pop changes.
     */
    public synchronized byte[] array() {
        return buffer;
    }

    public synchronized int seek(byte[] dest, int startPos, int len) {
        int nLength = 0;
        long realHead = startPos;
        if(realHead < 0) realHead += 0x100000000L;
        int nPosition = (int)(realHead % getSize());

        if(isBufferEmpty()) return nLength;

        // Bytes available from startPos up to the tail: with capacity 8, pos 2, size 5 the tail
        // index is 7, and startPos 4 gives (7 + 8 - 4) % 8 = 3.
        int bufferTail = (getBufferTail() + (getSize() - nPosition)) % getSize();
        // A zero distance on a full buffer means the whole capacity is readable, not none.
        if(bufferTail == 0 && isBufferPull()) bufferTail = getSize();

        if(bufferTail < len) {
            nLength = bufferTail;
        } else {
            nLength = len;
        }

        if(nPosition + nLength <= buffsize)
            System.arraycopy(buffer, nPosition, dest, 0, nLength);
        else {
            int rem = buffsize - nPosition;
            int rem2 = nLength - rem;

            System.arraycopy(buffer, nPosition, dest, 0, rem);
            System.arraycopy(buffer, 0, dest, rem, rem2);
        }

        return nLength;
   }

   public synchronized int pop(byte[] dest, int len) {
           int nResult = 0, nLength = 0;
           int nsize = size - len;
           int nPosition = getPosition();

           if(isBufferEmpty()) return nResult;

           if(size < len) {
               nLength = size;
           } else {
               nLength = len;
           }

           // Wrapping copy: with capacity 8, position 6 and 4 bytes, rem is 2 so indices 6 and 7
           // are copied, then 0 and 1.
           if(nPosition + nLength <= buffsize) {
               System.arraycopy(buffer, nPosition, dest, 0, nLength);
               nResult = nLength;
           }
           else {
               int rem = buffsize - nPosition;
               int rem2 = nLength - rem;

               System.arraycopy(buffer, nPosition, dest, 0, rem);
               System.arraycopy(buffer, 0, dest, rem, rem2);

               nResult = nLength;
           }

           // Consuming advances the head by what was copied; the clamp keeps size at zero when len
           // exceeded the readable count.
           pos += nLength;
           size = (nsize >= 0) ? nsize : 0;

           if(len != nResult)
        	   Log.print("diff pop Cnt("+len+","+nResult+")false");

           return nResult;
   }

   public synchronized int push(byte[] src, int len) {
          int nLength = 0;
          int nPosition = getPosition();
          // Write index just past the readable bytes: capacity 8, position 6, size 3 gives (3 + 6)
          // % 8 = 1.
          int putpos = (size + nPosition) % buffsize;

          if(size + len <= buffsize) {
              nLength = len;
          } else {
              // Only the free space is written, and the returned count tells the caller how much
              // was taken.
              nLength = buffsize - size;
          }

          int nResult = nLength;

          if(putpos + nLength <= buffsize)
              System.arraycopy(src, 0, buffer, putpos, nLength);
          else {
              int rem = buffsize - putpos;
              int rem2 = nLength - rem;
              System.arraycopy(src, 0, buffer, putpos, rem);
              System.arraycopy(src, rem, buffer, 0, rem2);
          }

          size += nResult;
          return nResult;
      }

    @Override
    public void setSize() {
        this.size = 0;
    }

    @Override
    public void setInitBuffer() {
        // Overwrites the contents with zeros from a fresh array; head and size are left unchanged.
        if(buffer != null && buffer.length > 0) {
            byte[] tempBuffer = new byte[buffer.length];
            System.arraycopy(tempBuffer, 0, buffer, 0, buffer.length);
        }
    }
}
