/*
 * Builds and shows two-button confirm dialogs for connection, transfer and mobile network prompts.
 * Each public method reads its title and message from string resources and formats a file name or
 * count into the message where needed. It then passes everything to the private show, which
 * creates a DialogTwoButton, adds a checkbox only when checkbox text is given, and shows it. A
 * failure inside that step goes to the exception callback instead of being thrown. One shared
 * instance is handed out lazily by getInstance.
 */
package velvato.jiran.com.flyingfile.dialog;

import android.content.Context;

import velvato.jiran.com.velvato.R;

/**
 * 확인/취소 다이얼로그 모음.
 * 모든 show 는 (확인 callback, 취소 callback, [확인란 callback,] 보여주지 못했을 때 부를 exceptionCallback) 을 받는다. 모두 null 가능.
 */
public class DialogTwoButtonUtil {

	/**
	 * Created on the first getInstance call and never reset, so every caller shares this one
	 * object.
	 */
	private static DialogTwoButtonUtil instance = null;

	public static DialogTwoButtonUtil getInstance() {
		if (instance == null) {
			instance = new DialogTwoButtonUtil();
		}
		return instance;
	}

	/**
	 * Returns the dialog even when show() threw, so a caller can get a built but unshown dialog.
	 * The result is null only when the constructor threw. With strCheckContents null,
	 * checkboxCallback is never used.
	 */
	private DialogTwoButton show(Context context, String strTitle, String strContents, TwoButtonDialogOKCallback okCallback,
			TwoButtonDialogCancelCallback cancelCallback, String strCheckContents, TwoButtonDialogCheckboxCallback checkboxCallback,
			ExceptionCallback exceptionCallback) {
		DialogTwoButton dialog = null;
		try {
			dialog = new DialogTwoButton(context, strTitle, strContents, okCallback, cancelCallback);
			if (strCheckContents != null) {
				dialog.setCheckBox(strCheckContents, checkboxCallback);
			}
			dialog.show();
		} catch (Exception e) {
			if (exceptionCallback != null) {
				exceptionCallback.onException(e);
			}
		}
		return dialog;
	}

	// PC 연결 실패 : 다시 연결할지
	public DialogTwoButton showConnectRetry(Context context, TwoButtonDialogOKCallback okCallback, TwoButtonDialogCancelCallback cancelCallback, ExceptionCallback exceptionCallback) {
		return show(context, context.getString(R.string.dialog_title_notice), context.getString(R.string.Dialog_Connect_Retry), okCallback, cancelCallback, null, null, exceptionCallback);
	}

	// 다른 단말이 PC 에 연결했다 : 다시 연결할지
	public DialogTwoButton showOtherAgentLogin(Context context, TwoButtonDialogOKCallback okCallback, TwoButtonDialogCancelCallback cancelCallback, ExceptionCallback exceptionCallback) {
		return show(context, context.getString(R.string.dialog_title_notice), context.getString(R.string.Dialog_Other_Agent_Login), okCallback, cancelCallback, null, null, exceptionCallback);
	}

	// 파일 전송 중 로그아웃
	public DialogTwoButton showLogoutFileTransferring(Context context, TwoButtonDialogOKCallback okCallback, TwoButtonDialogCancelCallback cancelCallback, ExceptionCallback exceptionCallback) {
		return show(context, context.getString(R.string.dialog_title_notice), context.getString(R.string.Dialog_Logout_FileTransferring), okCallback, cancelCallback, null, null, exceptionCallback);
	}

	// 파일 전송 중 종료
	public DialogTwoButton showExitFileTransferring(Context context, TwoButtonDialogOKCallback okCallback, TwoButtonDialogCancelCallback cancelCallback, ExceptionCallback exceptionCallback) {
		return show(context, context.getString(R.string.dialog_title_notice), context.getString(R.string.Dialog_Exit_FileTransferring), okCallback, cancelCallback, null, null, exceptionCallback);
	}

	// PC 파일 목록 응답 없음 : 다시 받을지
	public DialogTwoButton showFileListTimeout(Context context, TwoButtonDialogOKCallback okCallback, TwoButtonDialogCancelCallback cancelCallback, ExceptionCallback exceptionCallback) {
		return show(context, context.getString(R.string.dialog_title_notice), context.getString(R.string.Dialog_FileList_Timeout), okCallback, cancelCallback, null, null, exceptionCallback);
	}

	// PC 에서 받다 만 파일 : 이어받을지 (확인 : 이어받기, 취소 : 새 이름으로 받기)
	public DialogTwoButton showFileAppendReceive(Context context, String strFileName, TwoButtonDialogOKCallback okCallback, TwoButtonDialogCancelCallback cancelCallback,
			TwoButtonDialogCheckboxCallback checkboxCallback, ExceptionCallback exceptionCallback) {
		// The resource text is a format pattern, and strFileName fills its first placeholder. This
		// runs before show's try block, so a format or resource error reaches the caller directly
		// rather than exceptionCallback.
		String strContents = String.format(context.getString(R.string.Dialog_FileAppend_Receive), strFileName);
		// Unlike the plain prompts, this passes the apply-to-all checkbox text, so the dialog gets
		// a checkbox whose changes go to checkboxCallback.
		return show(context, context.getString(R.string.Dialog_FileDownload_Title), strContents, okCallback, cancelCallback,
				context.getString(R.string.Dialog_FileAppend_ApplyAll), checkboxCallback, exceptionCallback);
	}

	// PC 로 보내다 만 파일 : 이어보낼지 (확인 : 이어보내기, 취소 : 처음부터 보내기)
	public DialogTwoButton showFileAppendSend(Context context, String strFileName, TwoButtonDialogOKCallback okCallback, TwoButtonDialogCancelCallback cancelCallback,
			TwoButtonDialogCheckboxCallback checkboxCallback, ExceptionCallback exceptionCallback) {
		String strContents = String.format(context.getString(R.string.Dialog_FileAppend_Send), strFileName);
		// Same checkbox setup as the receive variant, but under the file send title.
		return show(context, context.getString(R.string.dialog_title_file_send), strContents, okCallback, cancelCallback,
				context.getString(R.string.Dialog_FileAppend_ApplyAll), checkboxCallback, exceptionCallback);
	}

	// File ID 로 받다 만 파일들 : 이어받을지
	public DialogTwoButton showFileAppendFileid(Context context, String strFirstFileName, int nCount, TwoButtonDialogOKCallback okCallback,
			TwoButtonDialogCancelCallback cancelCallback, ExceptionCallback exceptionCallback) {
		// Two format arguments, the first file name and then nCount, so the pattern needs a string
		// placeholder followed by an integer one. A mismatch throws here, outside show's try
		// block.
		String strContents = String.format(context.getString(R.string.Dialog_FileAppend_Fileid), strFirstFileName, nCount);
		return show(context, context.getString(R.string.Dialog_FileDownload_Title), strContents, okCallback, cancelCallback, null, null, exceptionCallback);
	}

	// 모바일 네트워크로 전송할지
	public DialogTwoButton showMobileNetworkFileTransfer(Context context, TwoButtonDialogOKCallback okCallback, TwoButtonDialogCancelCallback cancelCallback, ExceptionCallback exceptionCallback) {
		return show(context, context.getString(R.string.dialog_title_notice), context.getString(R.string.Dialog_MobileNetwork_FileTransfer), okCallback, cancelCallback, null, null, exceptionCallback);
	}
}
