/*
 * Callback that reports whether a file transfer is currently in progress.
 */
package velvato.jiran.com.flyingfile.pctransfer.service.backgroundservice;

public interface FileTransferMonitor {

	public void onFileTransferring(boolean isFileTransferring);
	
}
