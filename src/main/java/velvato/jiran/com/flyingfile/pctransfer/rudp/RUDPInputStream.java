/*
 * Blocking byte buffer between the session's receive side and a reader. putData appends incoming
 * chunks and the read methods drain them, all synchronized on the stream and waking one another
 * with notifyAll. Unread bytes sit in buffer[pos, pos+size), and close sets isClosed so that
 * blocked callers return.
 */
package velvato.jiran.com.flyingfile.pctransfer.rudp;

import java.io.IOException;
import java.io.InputStream;

public class RUDPInputStream extends InputStream {

	private boolean isClosed = false;

	byte[] buffer = new byte[IRUDPSession.MAX_WINDOW_SIZE*2];
	int pos = 0;
	int size = 0;

	public void initRUDPInputStream() {
		if(buffer != null) {
			buffer = null;
		}
		buffer = new byte[IRUDPSession.MAX_WINDOW_SIZE*2];
		pos = 0;
		size = 0;
	}

	@Override
	public synchronized int read() throws IOException {
		while(size == 0 && !isClosed) {
			try {
				wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// A closed stream still hands out any buffered bytes here before returning -1.
		if(size == 0) return -1;
		pos++;
		size--;
		notifyAll();
		return buffer[pos-1] & 0xFF;
	}
	
	@Override
	public synchronized int read(byte[] b, int off, int len) throws IOException {
		
		// time wait를 하다가 데이터가 들어오면 무시하고 넘어간다.
		while(size == 0 && !isClosed) {
			try {
				wait(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// Unlike read(), this returns -1 as soon as the stream is closed, even if bytes remain
		// buffered.
		if (isClosed) return -1;
		// Returns at most what is buffered now: a request for 8192 bytes with 300 buffered returns
		// 300.
		if (size <= len) len = size;

		System.arraycopy(buffer, pos, b, off, len);
		pos += len;
		size -= len;
		notifyAll();
		
		if(len < 0) System.out.println("error");
		return len;
	}

	public synchronized void putData(byte b[]) {
		// Waits until at least 2800 bytes are free and the whole chunk fits; with the 358,400-byte
		// buffer, size must be at most 355,600 before any chunk is added.
		while((size > buffer.length-2800) || (size + b.length) > buffer.length) {
			if(isClosed) break;
			try {
				wait(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Moves the unread bytes to the front so that new data can be appended at index size.
		System.arraycopy(buffer, pos, buffer, 0, buffer.length - pos);
		pos = 0;

		try {
			System.arraycopy(b, 0, buffer, size, b.length);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		size += b.length;

		notifyAll();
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
