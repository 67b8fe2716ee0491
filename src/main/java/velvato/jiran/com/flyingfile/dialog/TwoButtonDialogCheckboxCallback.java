/*
 * Callback that receives the DialogTwoButton and its new checkbox state.
 */
package velvato.jiran.com.flyingfile.dialog;

public interface TwoButtonDialogCheckboxCallback {
	void onCheck(DialogTwoButton dialog, boolean isChecked);
}
