/*
 * Turns events from the account-join flow into UI on the handler's thread. Each sendMsg method
 * packs an int under the bundle key "flag", plus "id" or "msg" where needed, and posts it.
 * handleMessage later switches on that flag to show a one-button dialog, or to show or dismiss the
 * joining progress dialog. The progress dialog field is the only state kept between messages,
 * shared by the show and dismiss cases. The context must be an Activity for the success case,
 * which casts it to finish the screen.
 */
package velvato.jiran.com.flyingfile.handler;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import velvato.jiran.com.flyingfile.dialog.DialogOneButtonUtil;
import velvato.jiran.com.velvato.R;

public class JoinActivityHandler extends Handler{

	private Context context = null;
	/**
	 * The progress dialog currently on screen, or null when none is tracked; written only by the
	 * show and dismiss cases.
	 */
	private ProgressDialog pDlg_Joining = null;
	/**
	 * These values are sent under the bundle key "flag" and must stay distinct, because
	 * handleMessage picks its case by them.
	 */
	private static final int FLAG_EMAIL_IS_NULL = 1;
	private static final int FLAG_EMAIL_IS_OVER = 2;
	private static final int FLAG_EMAIL_IS_INVALID = 3;
	private static final int FLAG_PASSWORD_IS_NULL = 4;
	private static final int FLAG_PASSWORD_IS_OVER = 5;
	private static final int FLAG_PASSWORD_IS_NOT_MATCH = 6;
	private static final int FLAG_PASSWORD2_IS_NULL = 7;
	private static final int FLAG_NETWORK_ERROR = 9;
	private static final int FLAG_PASSWORD_IS_SAMEID = 10;
	private static final int FLAG_JOINING_SHOW = 11;
	private static final int FLAG_JOINING_DISMISS = 12;
	private static final int FLAG_JOIN_FAIL = 13;
	private static final int FLAG_JOIN_SUCCESS = 14;
	private static final int FLAG_JOIN_EXIST = 15;
	private static final int FLAG_NO_AGREE = 16;
	private static final int FLAG_NO_LICENSE_KEY = 17;
	private static final int FLAG_JOIN_FAIL_MESSAGE = 18;
	
	
	public JoinActivityHandler(Context context) {
		// The no-argument Handler constructor binds to the looper of the constructing thread, so
		// this must be built on a thread with a looper. That is normally the UI thread, where the
		// dialogs must be created.
		super();
		this.context = context;
	}

	@Override
	public void handleMessage(Message msg) {
		
		Bundle data = msg.getData();
		// getInt yields 0 when the key is absent; no case matches 0, so such a message shows
		// nothing.
		final int nFlag = data.getInt("flag");
		
		switch(nFlag){
		
		case FLAG_EMAIL_IS_NULL:
			DialogOneButtonUtil.getInstance().showIDNull(context, null, null);
			break;
			
		case FLAG_EMAIL_IS_OVER:
			DialogOneButtonUtil.getInstance().showIDOver64Character(context, null, null);
			break;
			
		case FLAG_EMAIL_IS_INVALID:
			DialogOneButtonUtil.getInstance().showIDNotEmail(context, null, null);
			break;
			
		case FLAG_PASSWORD_IS_NULL:
			// Unlike the other dialogs, this one is given the join title explicitly.
			String strTitle = context.getString(R.string.dialog_title_join);
			DialogOneButtonUtil.getInstance().showPasswordNull(context, strTitle, null, null);
			break;
			
		case FLAG_PASSWORD_IS_OVER:
			DialogOneButtonUtil.getInstance().showPasswordOverCharacter(context, null, null);
			break;
			
		case FLAG_PASSWORD_IS_NOT_MATCH:
			DialogOneButtonUtil.getInstance().showPasswordRetypeNotMatch(context, null, null);
			break;
			
		case FLAG_PASSWORD2_IS_NULL:
			DialogOneButtonUtil.getInstance().showPasswordRetypeNull(context, null, null);
			break;
			
		case FLAG_NETWORK_ERROR:
			DialogOneButtonUtil.getInstance().showJoinNetworkError(context, null, null);
			break;
			
		case FLAG_PASSWORD_IS_SAMEID:	// Password must not be the same as the ID.
			DialogOneButtonUtil.getInstance().showJoinSameIDandPassword(context, null, null);
			break;
			
		case FLAG_JOINING_SHOW:
			// A dialog still on screen is dismissed before a new one replaces the field, so
			// repeated show requests leave only one dialog visible.
			if(pDlg_Joining!=null){
				if(pDlg_Joining.isShowing()){
					pDlg_Joining.dismiss();
					pDlg_Joining = null;
				}
			}
			// ProgressDialog.show needs a context that can host a window, which is another reason
			// the context must be an Activity.
			pDlg_Joining = ProgressDialog.show(context, null,context.getString(R.string.MtoM_Invited));
			break;
			
		case FLAG_JOINING_DISMISS:
			// The field is cleared only when the dialog was showing. A dialog already closed some
			// other way stays referenced until the next show.
			if(pDlg_Joining!=null){
				if(pDlg_Joining.isShowing()){
					pDlg_Joining.dismiss();
					pDlg_Joining = null;
				}
			}
			break;
			
		case FLAG_JOIN_FAIL:
			DialogOneButtonUtil.getInstance().showJoinFailed(context, null, null);
			break;
			
		case FLAG_JOIN_SUCCESS:

			// Captured as final so the button callback, which runs later, can return the same id.
			final String strEmail = data.getString("id");
			DialogOneButtonUtil.ButtonCallback btnCallback = new DialogOneButtonUtil.ButtonCallback() {

				@Override
				public void onButtonClick() {
					Intent result = new Intent();
					
					// Return the joined ID to the caller.
					result.putExtra("id", strEmail);
					((Activity)context).setResult(Activity.RESULT_OK, result);
					((Activity)context).finish();
				}
			};
			DialogOneButtonUtil.getInstance().showJoinSuccess(context, btnCallback, null);
			break;
			
		case FLAG_JOIN_EXIST:
			DialogOneButtonUtil.getInstance().showJoinExistID(context, null, null);
			break;
			
		case FLAG_NO_AGREE:
			DialogOneButtonUtil.getInstance().showJoinNoAgreePolicy(context, null, null);
			break;
			
		case FLAG_NO_LICENSE_KEY:
			// This flag is accepted but produces no UI.
			break;
			
		case FLAG_JOIN_FAIL_MESSAGE:
			String _strTitle = context.getString(R.string.dialog_title_join);
			// Shows the server-supplied text from "msg" under the join title, rather than the
			// stock failure dialog of FLAG_JOIN_FAIL.
			String strMessage = data.getString("msg");
			DialogOneButtonUtil.getInstance().showDialog(context, _strTitle, strMessage, null, null);
			break;
		}
		
		super.handleMessage(msg);
	}
	
	/**
	 * Like every sender below, this builds a fresh Bundle and Message and only enqueues it. It can
	 * be called from a worker thread, and the dialog appears when the looper delivers the message.
	 */
	public void sendMsgEmailIsNull(){
		Bundle data = new Bundle();
		data.putInt("flag", FLAG_EMAIL_IS_NULL);
		Message msg = new Message();
		msg.setData(data);
		sendMessage(msg);
	}
	
	public void sendMsgEmailIsOver(){
		Bundle data = new Bundle();
		data.putInt("flag", FLAG_EMAIL_IS_OVER);
		Message msg = new Message();
		msg.setData(data);
		sendMessage(msg);
	}
	
	public void sendMsgEmailIsInvalid(){
		Bundle data = new Bundle();
		data.putInt("flag", FLAG_EMAIL_IS_INVALID);
		Message msg = new Message();
		msg.setData(data);
		sendMessage(msg);
	}
	
	public void sendMsgPasswordIsNull(){
		Bundle data = new Bundle();
		data.putInt("flag", FLAG_PASSWORD_IS_NULL);
		Message msg = new Message();
		msg.setData(data);
		sendMessage(msg);
	}
	
	public void sendMsgPasswordIsOver(){
		Bundle data = new Bundle();
		data.putInt("flag", FLAG_PASSWORD_IS_OVER);
		Message msg = new Message();
		msg.setData(data);
		sendMessage(msg);
	}
	
	public void sendMsgPasswordIsNotMatch(){
		Bundle data = new Bundle();
		data.putInt("flag", FLAG_PASSWORD_IS_NOT_MATCH);
		Message msg = new Message();
		msg.setData(data);
		sendMessage(msg);
	}
	
	public void sendMsgPassword2Null(){
		Bundle data = new Bundle();
		data.putInt("flag", FLAG_PASSWORD2_IS_NULL);
		Message msg = new Message();
		msg.setData(data);
		sendMessage(msg);
	}
	
	public void sendMsgNoLicenseKey(){
		Bundle data = new Bundle();
		data.putInt("flag", FLAG_NO_LICENSE_KEY);
		Message msg = new Message();
		msg.setData(data);
		sendMessage(msg);
	}
	
	public void sendMsgNetworError(){
		Bundle data = new Bundle();
		data.putInt("flag", FLAG_NETWORK_ERROR);
		Message msg = new Message();
		msg.setData(data);
		sendMessage(msg);
	}
	
	public void sendMsgPasswordIsSameID(){
		Bundle data = new Bundle();
		data.putInt("flag", FLAG_PASSWORD_IS_SAMEID);
		Message msg = new Message();
		msg.setData(data);
		sendMessage(msg);
	}
	
	public void sendMsgShowProgress(){
		Bundle data = new Bundle();
		data.putInt("flag", FLAG_JOINING_SHOW);
		Message msg = new Message();
		msg.setData(data);
		sendMessage(msg);
	}
	
	public void sendMsgDismissProgress(){
		Bundle data = new Bundle();
		data.putInt("flag", FLAG_JOINING_DISMISS);
		Message msg = new Message();
		msg.setData(data);
		sendMessage(msg);
	}
	
	public void sendMsgJoinFail(){
		Bundle data = new Bundle();
		data.putInt("flag", FLAG_JOIN_FAIL);
		Message msg = new Message();
		msg.setData(data);
		sendMessage(msg);
	}
	
	/**
	 * This overload uses its own flag, so the caller's text is shown instead of the generic
	 * failure message.
	 */
	public void sendMsgJoinFail(String message){
		Bundle data = new Bundle();
		data.putInt("flag", FLAG_JOIN_FAIL_MESSAGE);
		data.putString("msg", message);
		Message msg = new Message();
		msg.setData(data);
		sendMessage(msg);
	}
	
	/**
	 * The email travels under "id", the key the success case reads back.
	 */
	public void sendMsgJoinSuccess(String strEmail){
		Bundle data = new Bundle();
		data.putInt("flag", FLAG_JOIN_SUCCESS);
		data.putString("id", strEmail);
		Message msg = new Message();
		msg.setData(data);
		sendMessage(msg);
	}
	
	public void sendMsgExistID(){
		Bundle data = new Bundle();
		data.putInt("flag", FLAG_JOIN_EXIST);
		Message msg = new Message();
		msg.setData(data);
		sendMessage(msg);
	}
	
	public void sendMsgNoAgree(){
		Bundle data = new Bundle();
		data.putInt("flag", FLAG_NO_AGREE);
		Message msg = new Message();
		msg.setData(data);
		sendMessage(msg);
	}
}
