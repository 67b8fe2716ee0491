/*
 * Callbacks from RUDPRecvJob: onRecv for each decoded frame, and onFinishListen once reading
 * stops.
 */
package velvato.jiran.com.flyingfile.pctransfer.rudp;

public interface RUDPRecvtaskListener {
	public void onFinishListen();
	public void onRecv(RUDPRecvTaskProgress p);
}
