/*
 * Callback that receives the DialogTwoButton instance when it is cancelled.
 */
package velvato.jiran.com.flyingfile.dialog;

public interface TwoButtonDialogCancelCallback {
	void onCancel(DialogTwoButton dialog);
}
