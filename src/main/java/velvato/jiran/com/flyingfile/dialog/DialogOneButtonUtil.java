/*
 * Lazily created singleton that builds and shows DialogOneButton alerts. Every public method
 * resolves its strings from resources and goes through the private show, except the list picker,
 * which builds its own dialog. show creates the dialog with an OK label and shows it. On any
 * exception it hands the error to exceptionCallback and still returns the dialog, which is null
 * only if construction failed. Callers get the dialog back so they can dismiss it later.
 */
package velvato.jiran.com.flyingfile.dialog;

import android.content.Context;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import velvato.jiran.com.flyingfile.util.UnitTransfer;
import velvato.jiran.com.velvato.R;

/**
 * 버튼 하나짜리 알림 다이얼로그 모음.
 * 모든 show 는 (버튼을 누르면 부를 callback, 보여주지 못했을 때 부를 exceptionCallback) 을 받는다. 둘 다 null 가능.
 */
public class DialogOneButtonUtil {

	/**
	 * Created by the first getInstance call and then kept as a static.
	 */
	private static DialogOneButtonUtil instance = null;

	public static DialogOneButtonUtil getInstance() {
		if (instance == null) {
			instance = new DialogOneButtonUtil();
		}
		return instance;
	}

	/**
	 * Runs after the dialog's single button has closed it. That button is OK in most dialogs and
	 * Cancel in the list picker.
	 */
	public interface ButtonCallback {
		void onButtonClick();
	}

	/**
	 * Returns the dialog even when show() threw, for example because the context's window is gone.
	 * The caller may therefore hold a dialog that never appeared.
	 */
	private DialogOneButton show(Context context, String strTitle, String strContents, ButtonCallback callback, ExceptionCallback exceptionCallback) {
		DialogOneButton dialog = null;
		try {
			// The button label is always the Ok caption; the title and text come from the caller.
			dialog = new DialogOneButton(context, strTitle, strContents, context.getString(R.string.Caption_Button_Ok), callback);
			dialog.show();
		} catch (Exception e) {
			if (exceptionCallback != null) {
				exceptionCallback.onException(e);
			}
		}
		// The result is null only when the DialogOneButton constructor itself threw.
		return dialog;
	}

	/**
	 * Resource-id shortcut: the title is always the generic notice title, and nContents is looked
	 * up as the body text.
	 */
	private DialogOneButton show(Context context, int nContents, ButtonCallback callback, ExceptionCallback exceptionCallback) {
		// These lookups run before the try in the other show, so a bad resource id throws to the
		// caller instead of reaching exceptionCallback.
		return show(context, context.getString(R.string.dialog_title_notice), context.getString(nContents), callback, exceptionCallback);
	}

	/**
	 * Public entry for a caller-supplied title and text; it behaves exactly like the private show.
	 */
	public DialogOneButton showDialog(Context context, String strTitle, String strContents, ButtonCallback callback, ExceptionCallback exceptionCallback) {
		return show(context, strTitle, strContents, callback, exceptionCallback);
	}

	// 목록에서 고르는 다이얼로그 (PC 선택). 버튼은 고르지 않고 닫기
	public DialogOneButton showDialog(Context context, ArrayAdapter<?> adapter, AdapterView.OnItemClickListener itemClickListener, ButtonCallback callback, ExceptionCallback exceptionCallback) {
		DialogOneButton dialog = null;
		try {
			// There is no body text, so the text view is hidden, and the single button reads
			// Cancel. Picking an item goes to itemClickListener, while callback runs only for the
			// button.
			dialog = new DialogOneButton(context, context.getString(R.string.dialog_title_agent_choice), null, context.getString(R.string.Caption_Button_Cancel), callback);
			// Called before show, while the views do not exist yet, so DialogOneButton stores the
			// adapter and attaches it in onCreate.
			dialog.setAdapter(adapter, itemClickListener);
			dialog.show();
		} catch (Exception e) {
			if (exceptionCallback != null) {
				exceptionCallback.onException(e);
			}
		}
		// As in show, the returned dialog may never have appeared if show() threw.
		return dialog;
	}

	// PC 가 연결되지 않았다
	public DialogOneButton showPCTabError(Context context, ButtonCallback callback, ExceptionCallback exceptionCallback) {
		// Uses the notice title; the message is picked by resource id.
		return show(context, R.string.Dialog_PCTab_Error, callback, exceptionCallback);
	}

	// PC 탭을 열었는데 PC 가 연결되지 않았다
	public DialogOneButton showPCTabError2(Context context, ButtonCallback callback, ExceptionCallback exceptionCallback) {
		return show(context, R.string.Dialog_PCTab_Error2, callback, exceptionCallback);
	}

	// PC 파일 목록을 받는 중
	public DialogOneButton showFilelistSending(Context context, ButtonCallback callback, ExceptionCallback exceptionCallback) {
		// Same form: notice title, resource message, and callbacks passed straight through.
		return show(context, R.string.Dialog_Filelist_Sending, callback, exceptionCallback);
	}

	// PC 저장 공간 부족
	public DialogOneButton showPcStorageFull(Context context) {
		// Both callbacks are null, so the button only closes the dialog and any failure to show is
		// ignored.
		return show(context, R.string.Dialog_PC_Storage_Full, null, null);
	}

	// 이미 파일 전송 중
	public DialogOneButton showAlreadyFileTransfer(Context context, ButtonCallback callback, ExceptionCallback exceptionCallback) {
		// Uses the file send title instead of the notice title, so it goes through the string form
		// of show.
		return show(context, context.getString(R.string.dialog_title_file_send), context.getString(R.string.Dialog_AlreadyFileTransfer), callback, exceptionCallback);
	}

	// 받은 파일 저장 경로를 쓸 수 없어 기본 경로로 바꿨다
	public DialogOneButton showReceivedPathForceChange(Context context, String strDefaultPath, ButtonCallback callback, ExceptionCallback exceptionCallback) {
		// The resource string is a format pattern, and strDefaultPath is substituted into it.
		String strContents = String.format(context.getString(R.string.Dialog_ReceivedPath_ForceChange), strDefaultPath);
		return show(context, context.getString(R.string.dialog_title_notice), strContents, callback, exceptionCallback);
	}

	// 네트워크 연결 없음
	public DialogOneButton showNoNetwork(Context context, ButtonCallback callback, ExceptionCallback exceptionCallback) {
		// Notice title with the no-network message, built by resource id.
		return show(context, R.string.Dialog_No_Network, callback, exceptionCallback);
	}

	// File ID 로 폴더는 보낼 수 없다
	public DialogOneButton showFileIDNoSupportFolder(Context context, ButtonCallback callback, ExceptionCallback exceptionCallback) {
		// Uses the File ID title, so both strings are resolved here before calling show.
		return show(context, context.getString(R.string.dialog_title_fileid), context.getString(R.string.Dialog_FileID_NoSupportFolder), callback, exceptionCallback);
	}

	// 한번에 보낼 수 있는 크기를 넘었다
	public DialogOneButton showLackOfStorageSize(Context context, long nMaxSize, ButtonCallback callback, ExceptionCallback exceptionCallback) {
		// nMaxSize goes through UnitTransfer.memoryConverseToMB, and the result fills the format
		// pattern of the capacity-over message.
		String strContents = String.format(context.getString(R.string.FileDialog_CapacityOver), UnitTransfer.getInstance().memoryConverseToMB(nMaxSize));
		return show(context, context.getString(R.string.dialog_title_file_send), strContents, callback, exceptionCallback);
	}

	// File ID 전송 중 네트워크가 끊겼다
	public DialogOneButton showFileIDNetworkError(Context context, ButtonCallback callback, ExceptionCallback exceptionCallback) {
		// Uses the same File ID title as the folder message above, with a network error message.
		return show(context, context.getString(R.string.dialog_title_fileid), context.getString(R.string.Dialog_FileID_NetworkError), callback, exceptionCallback);
	}

	// 회원가입 입력 확인
	public DialogOneButton showIDNull(Context context, ButtonCallback callback, ExceptionCallback exceptionCallback) {
		// This sign-up check and those below share the join title and differ only in their message
		// resource.
		return show(context, context.getString(R.string.dialog_title_join), context.getString(R.string.Dialog_ID_Null), callback, exceptionCallback);
	}

	public DialogOneButton showIDOver64Character(Context context, ButtonCallback callback, ExceptionCallback exceptionCallback) {
		return show(context, context.getString(R.string.dialog_title_join), context.getString(R.string.Dialog_ID_Over64), callback, exceptionCallback);
	}

	public DialogOneButton showIDNotEmail(Context context, ButtonCallback callback, ExceptionCallback exceptionCallback) {
		return show(context, context.getString(R.string.dialog_title_join), context.getString(R.string.Dialog_ID_NotEmail), callback, exceptionCallback);
	}

	/**
	 * Unlike the other password checks, the title here comes from the caller, so it is not tied to
	 * the join title.
	 */
	public DialogOneButton showPasswordNull(Context context, String strTitle, ButtonCallback callback, ExceptionCallback exceptionCallback) {
		return show(context, strTitle, context.getString(R.string.Dialog_Password_Null), callback, exceptionCallback);
	}

	public DialogOneButton showPasswordOverCharacter(Context context, ButtonCallback callback, ExceptionCallback exceptionCallback) {
		return show(context, context.getString(R.string.dialog_title_join), context.getString(R.string.Dialog_Password_Over), callback, exceptionCallback);
	}

	public DialogOneButton showPasswordRetypeNotMatch(Context context, ButtonCallback callback, ExceptionCallback exceptionCallback) {
		return show(context, context.getString(R.string.dialog_title_join), context.getString(R.string.Dialog_Password_NotMatch), callback, exceptionCallback);
	}

	public DialogOneButton showPasswordRetypeNull(Context context, ButtonCallback callback, ExceptionCallback exceptionCallback) {
		return show(context, context.getString(R.string.dialog_title_join), context.getString(R.string.Dialog_Password_RetypeNull), callback, exceptionCallback);
	}

	public DialogOneButton showJoinNetworkError(Context context, ButtonCallback callback, ExceptionCallback exceptionCallback) {
		return show(context, context.getString(R.string.dialog_title_join), context.getString(R.string.Dialog_Join_NetworkError), callback, exceptionCallback);
	}

	public DialogOneButton showJoinSameIDandPassword(Context context, ButtonCallback callback, ExceptionCallback exceptionCallback) {
		return show(context, context.getString(R.string.dialog_title_join), context.getString(R.string.Dialog_Join_SameIDPassword), callback, exceptionCallback);
	}

	/**
	 * Join outcome dialogs use the same join title as the input checks.
	 */
	public DialogOneButton showJoinFailed(Context context, ButtonCallback callback, ExceptionCallback exceptionCallback) {
		return show(context, context.getString(R.string.dialog_title_join), context.getString(R.string.Dialog_Join_Failed), callback, exceptionCallback);
	}

	public DialogOneButton showJoinSuccess(Context context, ButtonCallback callback, ExceptionCallback exceptionCallback) {
		return show(context, context.getString(R.string.dialog_title_join), context.getString(R.string.Dialog_Join_Success), callback, exceptionCallback);
	}

	public DialogOneButton showJoinExistID(Context context, ButtonCallback callback, ExceptionCallback exceptionCallback) {
		return show(context, context.getString(R.string.dialog_title_join), context.getString(R.string.Dialog_Join_ExistID), callback, exceptionCallback);
	}

	public DialogOneButton showJoinNoAgreePolicy(Context context, ButtonCallback callback, ExceptionCallback exceptionCallback) {
		return show(context, context.getString(R.string.dialog_title_join), context.getString(R.string.Dialog_Join_NoAgreePolicy), callback, exceptionCallback);
	}
}
