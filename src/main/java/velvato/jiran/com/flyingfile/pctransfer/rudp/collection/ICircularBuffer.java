/*
 * Contract of the byte ring in CircularBuffer: push adds bytes, pop consumes from the head, seek
 * copies from a given position without consuming, plus counts and reset calls.
 */
package velvato.jiran.com.flyingfile.pctransfer.rudp.collection;

public interface ICircularBuffer {
	public int getHead();

	public int getTail();

	public int getSize();

	public void setPosition(int pos);
	public void setSize();
	public int getReadableCnt();
	public int getWritableCnt();
	public boolean isBufferPull();
	public boolean isBufferEmpty();
	public byte[] array();
	public int seek(byte[] dest, int startPos, int len);
	public int pop(byte[] dest, int len);
	public int push(byte[] src, int len);
	public void setInitBuffer();

}
