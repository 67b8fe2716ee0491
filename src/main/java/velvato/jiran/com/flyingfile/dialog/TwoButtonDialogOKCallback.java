/*
 * Callback that receives the DialogTwoButton instance on its OK action.
 */
package velvato.jiran.com.flyingfile.dialog;

public interface TwoButtonDialogOKCallback {
	void onOK(DialogTwoButton dialog);
}
