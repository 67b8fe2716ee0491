/*
 * Shared contract of send and receive windows: a head-to-tail sequence range over a circular
 * buffer, with a range test and repositioning.
 */
package velvato.jiran.com.flyingfile.pctransfer.rudp.window;

import velvato.jiran.com.flyingfile.pctransfer.rudp.collection.ICircularBuffer;

public abstract interface RUDPWindow
{
	public abstract int getHead();
	public abstract int getTail();
	public abstract int getSize();
	public abstract ICircularBuffer getBuffer();
	public abstract boolean isWindowRange(int seq);
	public abstract void setPosition(int pos);
}
