/*
 * Declares the callbacks a receive thread reports through: events carrying file info, a handler
 * and transfer status; errors with a command and direction flag; an append request keyed by id and
 * mode; and exit.
 */
package velvato.jiran.com.flyingfile.wifidirect.listener;

import velvato.jiran.com.flyingfile.wifidirect.model.WifiDirectFileSendDomain;
import velvato.jiran.com.flyingfile.wifidirect.model.WifiDirectFileTransferStatus;

public interface WifiDirectReceiveThreadCallback {
	public void onEvent( int eventID, int eventCode, WifiDirectFileSendDomain fileInfo, WifiDirectFileExplorerHandler recvHandler ,WifiDirectFileTransferStatus cur);
	public void onError( int command, boolean isReceive);
	public void onNeedFileAppend( long uniqueID, int ftpMode);
	public void onExit();
}
