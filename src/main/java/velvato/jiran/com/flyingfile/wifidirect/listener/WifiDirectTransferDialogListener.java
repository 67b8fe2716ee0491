/*
 * Declares the two callbacks a transfer dialog reports: cancel and close.
 */
package velvato.jiran.com.flyingfile.wifidirect.listener;

public interface WifiDirectTransferDialogListener {
	public void onCancel();
	public void onClose();
}
