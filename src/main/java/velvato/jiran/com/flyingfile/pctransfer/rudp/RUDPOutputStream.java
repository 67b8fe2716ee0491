/*
 * Feeds written bytes into the socket's send-window buffer and then asks the socket to send. write
 * pushes as much as the buffer accepts and waits on this stream's monitor while the buffer reports
 * full. It then retries with the unsent remainder until every byte is taken or close is called.
 * Single-byte writes are ignored.
 */
package velvato.jiran.com.flyingfile.pctransfer.rudp;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import velvato.jiran.com.flyingfile.util.Log;

public class RUDPOutputStream extends OutputStream {

	private RUDPSocket socket = null;
	private boolean isClosed = false;
	
	public RUDPOutputStream(RUDPSocket session) {
		super();
		socket = session;
	}

	@Override
	public void write(int b) throws IOException {
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {

		byte[] tmpBuf = null;
		int totalPushCnt = 0;
		int nPushCnt = 0;
		
		do {
			if(tmpBuf != null) {
				nPushCnt = socket.getSendWindow().getBuffer().push(tmpBuf, tmpBuf.length);
				
				totalPushCnt += nPushCnt;
				
				Log.e("KHY", "OutPutStream Write() Buffer: " + socket.getSendWindow().getBuffer().getSize() + " isBufferPull: " + socket.getSendWindow().getBuffer().isBufferPull() + " totalPushCnt: " + totalPushCnt + " len: " + len + " off: " + off + " b.length: " + b.length + " tmpBuf.length: " + tmpBuf.length);
			} else {
				// The first push passes the caller's array directly when off is 0, and otherwise a
				// copy of the requested range; push returns how many of the len bytes the buffer
				// accepted.
				nPushCnt = socket.getSendWindow().getBuffer().push(off == 0 ? b : Arrays.copyOfRange(b, off, off + len), len);
				
				totalPushCnt += nPushCnt;
				
				Log.e("KHY", "OutPutStream Write() Buffer: " + socket.getSendWindow().getBuffer().getSize() + " isBufferPull: " + socket.getSendWindow().getBuffer().isBufferPull() + " totalPushCnt: " + totalPushCnt + " len: " + len + " off: " + off + " b.length: " + b.length);
			}
			

			// The wait has no timeout, so the writer resumes only when something calls notify or
			// notifyAll on this stream, close among them.
			if(socket.getSendWindow().getBuffer().isBufferPull() && !isClosed) {
				synchronized(this){
					try {
						wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
				
			if(isClosed) throw new IOException("socket is closed!!");
			
			// For example, with len 5000 and 3000 accepted, the remaining 2000 bytes are copied
			// from b[off+3000] for the next push.
			if(totalPushCnt < len) {
				tmpBuf = new byte[len-totalPushCnt];
				
				System.arraycopy(b, off + totalPushCnt, tmpBuf, 0, tmpBuf.length);
			}
		} while(totalPushCnt < len && !isClosed);

		// pushDATA runs once, after the whole range is buffered; a close during the loop throws
		// before this point.
		socket.pushDATA();
	}

	@Override
	public void close() throws IOException {
		super.close();
		isClosed = true;
		synchronized (this) {
			notifyAll();
		}
	}
}
