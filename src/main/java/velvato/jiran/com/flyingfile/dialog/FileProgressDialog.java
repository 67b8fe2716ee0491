/*
 * Shows a dimmed progress dialog for a batch of file transfers and keeps its counters and fail
 * list in step with events from the transfer code. Each public set...Value, addJumpCnt and
 * setTargetPath call packs an event type and its data into a Bundle and posts it to the handler.
 * The counters and views therefore change only while handleMessage runs on the thread that built
 * the dialog. setInitCountValue starts a batch, and per-file start, byte-delta, success, error and
 * jump events follow. A finish event then picks the closing label, may open the last downloaded
 * file and may close the dialog. The static instance points at the live dialog from construction
 * until dismiss.
 */
package velvato.jiran.com.flyingfile.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import velvato.jiran.com.flyingfile.config.FileTransfer;
import velvato.jiran.com.flyingfile.util.SharedPreferenceUtil;
import velvato.jiran.com.flyingfile.util.UnitTransfer;
import velvato.jiran.com.velvato.R;

@SuppressLint({ "DefaultLocale", "HandlerLeak", "NewApi" })
public class FileProgressDialog extends Dialog implements View.OnClickListener {
	// Event type codes that handleMessage reads from the "type" key; a Bundle without that key
	// yields 0, which matches no case and so changes nothing.
	public static final int PROGRESS_TYPE_FILE_START = 100;
	public static final int PROGRESS_TYPE_FILE_DOWNLOADING = 101;
	public static final int PROGRESS_TYPE_FILE_FINISH = 102;
	public static final int PROGRESS_TYPE_FILE_ERROR = 103;
	public static final int PROGRESS_TYPE_FILE_SUCCESS = 104;
	public static final int PROGRESS_TYPE_FILE_INIT = 105;
	public static final int PROGRESS_TYPE_WAIT = 106;
	public static final int PROGRESS_TYPE_PATH = 107;
	public static final int PROGRESS_TYPE_FILE_JUMP = 108;

	// Bundle keys written by the posting methods below and read back in handleMessage.
	public final static String PROGRESS_VALUE_KEY_TYPE = "type";
	public static final String PROGRESS_VALUE_KEY_INFORMATION = "info";
	public static final String PROGRESS_VALUE_KEY_TOTALFILENUMBER = "total";
	public static final String PROGRESS_VALUE_KEY_SIZE = "size";
	public static final String PROGRESS_VALUE_KEY_DOWNLOADPATH = "path";
	public static final String PROGRESS_VALUE_KEY_FILENAME = "filename";
	public static final String PROGRESS_VALUE_KEY_FAILREASON = "failreason";
	public static final String PROGRESS_VALUE_KEY_ISAUTOSENDING = "autosending";

	private LinearLayout ll_MainLayout;
	private ImageButton ib_Check;
	private TextView TextView_Contents;

	private ProgressBar pBar_Progress;

	private ListView lv_ResultList;

	private TextView tv_DefaultPath;
	private TextView tv_CurrentFileName;
	private TextView tv_Percentage;
	private TextView tv_Result;
	private TextView tv_Title;
	private TextView btn_Cancel;

	// Check-box icons decoded once in onCreate and swapped on ib_Check as the auto-close setting
	// flips.
	private Bitmap bitmap_Check;
	private Bitmap bitmap_Uncheck;

	private View.OnClickListener listener;

	// Set by the constructor and cleared by dismiss, so other code can reach the dialog that is
	// open; handleMessage also nulls it after closing the dialog itself.
	public static FileProgressDialog instance = null;

	private boolean isAutoSending;
	private int nTotalFileNumber;
	private long nTotalFileSize;

	// Auto-close setting: loaded from SharedPreferenceUtil in onCreate, toggled and saved by
	// onClick, and checked by the finish event to close the dialog when the fail list has no rows.
	boolean isCheck = false;

	private int nCurrentFileNumber = 0;
	// Bytes received over the whole batch, not per file: the start event does not reset it, and
	// progress is measured against nTotalFileSize.
	private long nCurrentFileSize;
	private String strCurrentFileName;
	private int nSuccessedFileNumber;
	private int nFailedFileNumber;
	private String strDownloadPath;
	// Static values kept by setInitTempCountValue; they outlive any single dialog.
	private static String strTempDownloadPath = null;
	private static int nTempTotalFileNumber = 0;
	private static long nTempTotalFileSize = 0;

	private FileProgressDialogAdapter adapter_DialogAdapter;
	// Absolute paths of files already shown in the fail list, used to keep one row per file even
	// when the same file is reported more than once.
	private ArrayList<String> arr_DialogAdapter = null;

	public View.OnClickListener getListener() {
		return listener;
	}

	public boolean isAutoSending() {
		return isAutoSending;
	}

	public void setAutoSending(boolean isAutoSending) {
		this.isAutoSending = isAutoSending;
	}

	public int getnTotalFileNumber() {
		return nTotalFileNumber;
	}

	public void setnTotalFileNumber(int nTotalFileNumber) {
		this.nTotalFileNumber = nTotalFileNumber;
	}

	public long getnTotalFileSize() {
		return nTotalFileSize;
	}

	public void setnTotalFileSize(long nTotalFileSize) {
		this.nTotalFileSize = nTotalFileSize;
	}

	public int getnCurrentFileNumber() {
		return nCurrentFileNumber;
	}

	public void setnCurrentFileNumber(int nCurrentFileNumber) {
		this.nCurrentFileNumber = nCurrentFileNumber;
	}

	public long getnCurrentFileSize() {
		return nCurrentFileSize;
	}

	public void setnCurrentFileSize(long nCurrentFileSize) {
		this.nCurrentFileSize = nCurrentFileSize;
	}

	public String getStrCurrentFileName() {
		return strCurrentFileName;
	}

	public void setStrCurrentFileName(String strCurrentFileName) {
		this.strCurrentFileName = strCurrentFileName;
	}

	public void setnSuccessedFileNumber(int nSuccessedFileNumber) {
		this.nSuccessedFileNumber = nSuccessedFileNumber;
	}

	public int getnFailedFileNumber() {
		return nFailedFileNumber;
	}

	public void setnFailedFileNumber(int nFailedFileNumber) {
		this.nFailedFileNumber = nFailedFileNumber;
	}

	public String getStrDownloadPath() {
		return strDownloadPath;
	}

	public void setStrDownloadPath(String strDownloadPath) {
		this.strDownloadPath = strDownloadPath;
	}

	public int getnSuccessedFileNumber() {
		return nSuccessedFileNumber;
	}

	// True only once every file has been started and every one succeeded; for example, total 3,
	// started 3 and succeeded 2 gives false.
	public boolean isSuccess() {
		return nCurrentFileNumber == nTotalFileNumber && nSuccessedFileNumber == nTotalFileNumber;
	}

	@Override
	public void dismiss() {
		// Clears the static reference and the current download path before closing, so code
		// reading FileTransfer afterwards finds no pending download path.
		instance = null;
		FileTransfer.setStrCurrentDownloadFilePath(null);
		super.dismiss();
	}

	public String getStrExecuteTarget() {
		return strExecuteTarget;
	}

	public void setStrExecuteTarget(String strExecuteTarget) {
		this.strExecuteTarget = strExecuteTarget;
	}

	@Override
	public void setTitle(final CharSequence title) {
		// Views are changed through the handler so callers on other threads can set the title; the
		// text appears only once the queue reaches this runnable.
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				tv_Title.setText(title);
			}
		});
	}

	public TextView getTv_Title() {
		return tv_Title;
	}

	// Same posting pattern as setTitle, with a fixed string and a fixed highlight colour.
	public void setAutoText(final Context context) {
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				tv_Title.setText(context.getString(R.string.auto_reconnect_dialog_title));
				tv_Title.setTextColor(Color.parseColor("#FAED7D"));
			}
		});
	}

	public void setAutoReady(final Context context) {
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				tv_Title.setText(context.getString(R.string.Cloud_Dialog_Init_Ment2));
				tv_Title.setTextColor(Color.parseColor("#FAED7D"));
			}
		});
	}

	// Keeps the listener for getListener right away, but attaches it to the button only when the
	// posted runnable runs.
	public void setOnCancelListener(final View.OnClickListener click) {
		this.listener = click;
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				btn_Cancel.setOnClickListener(click);
			}
		});
	}

	public View getCancelButton() {
		return btn_Cancel;
	}

	public void setCancelBtnText(final String strCaption) {
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				btn_Cancel.setText(strCaption);
			}
		});
	}

	// The translucent no-title theme lets the dim set in onCreate show the screen behind;
	// registering instance here makes the dialog reachable before it is shown.
	public FileProgressDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		instance = this;
		strExecuteTarget = null;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both icons are decoded and isCheck is loaded before setLayout, because setLayout picks
		// the initial icon from isCheck.
		bitmap_Check = BitmapFactory.decodeResource(getContext().getResources(),R.drawable.ic_check_box_accent);
		bitmap_Uncheck = BitmapFactory.decodeResource(getContext().getResources(),R.drawable.ic_check_box_outline_blank_grey);

		isCheck=SharedPreferenceUtil.getInstance().getFileTransferDialogAutoClose(getContext());


		// A fresh LayoutParams replaces the window's attributes and dims what is behind the dialog
		// to half strength.
		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lpWindow.dimAmount = 0.5f;

		getWindow().setAttributes(lpWindow);
		// setLayout must follow setContentView, since its findViewById lookups need the inflated
		// layout.
		setContentView(R.layout.flyingfile_view_dialog_download_theme);
		setLayout();

	}
	
	// Read by the finish and error events to show the cancel label instead of the fail label.
	private boolean isCancel = false;
	public boolean isCancel(){
		return this.isCancel;
	}
	public void setCancel(boolean bCancel){
		this.isCancel = bCancel;
	}
	
	// Reset by setInitCountValue and set true by the finish event once the last file is done.
	private boolean isCanceled;
	public boolean isCanceled(){
		return this.isCanceled;
	}
	public void setCanceled(boolean bCanceled){
		this.isCanceled = bCanceled;
	}
	
	private boolean isForceJump;
	public boolean isForceJump(){
		return this.isForceJump;
	}
	public void setForceJump(boolean bForceJump){
		this.isForceJump = bForceJump;
	}
	
	
	
	// Sets the counters directly so the getters return the new totals at once, and also posts an
	// init event that reapplies the totals and path from the bundle and resets the views.
	// nCurrentFileNumber is zeroed here, so the first start event brings it to 1.
	public void setInitCountValue(int nTotalFileNumber, long nTotalFileSize, String downloadPath,boolean isAutoSending) {
		this.nTotalFileNumber = nTotalFileNumber;
		this.nTotalFileSize = nTotalFileSize;

		this.nCurrentFileNumber = 0;
		this.nCurrentFileSize = 0;
		this.nSuccessedFileNumber = 0;
		this.nFailedFileNumber = 0;
		this.strDownloadPath = downloadPath;
		this.isAutoSending = isAutoSending;
		this.isCanceled = false;

		Bundle bundle = new Bundle();
		bundle.putInt(PROGRESS_VALUE_KEY_TYPE, PROGRESS_TYPE_FILE_INIT);
		bundle.putInt(PROGRESS_VALUE_KEY_TOTALFILENUMBER, nTotalFileNumber);
		bundle.putLong(PROGRESS_VALUE_KEY_SIZE, nTotalFileSize);
		bundle.putString(PROGRESS_VALUE_KEY_DOWNLOADPATH, downloadPath);
		bundle.putBoolean(PROGRESS_VALUE_KEY_ISAUTOSENDING, isAutoSending);

		Message msg = new Message();
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	// Overwrites each static value only when its argument is non-zero or non-null, so passing 0 or
	// null keeps the value from an earlier call.
	public static void setInitTempCountValue(int nTotalFileNumber, long nTotalFileSize, String downloadPath) {
		if(nTotalFileNumber != 0)
			nTempTotalFileNumber = nTotalFileNumber;
		if(nTotalFileSize != 0)
			nTempTotalFileSize  = nTotalFileSize;
		if(downloadPath != null)
			strTempDownloadPath = downloadPath;
	}

	// Posts a start event; handleMessage counts the file and shows it as "[ n / total ] name".
	public void setStartCountValue(String strFileName) {
		Bundle bundle = new Bundle();
		bundle.putInt(PROGRESS_VALUE_KEY_TYPE, PROGRESS_TYPE_FILE_START);
		bundle.putString(PROGRESS_VALUE_KEY_FILENAME, strFileName);

		Message msg = new Message();
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	public void setTargetPath(String strPath) {
		Bundle bundle = new Bundle();
		bundle.putInt(PROGRESS_VALUE_KEY_TYPE, PROGRESS_TYPE_PATH);
		bundle.putString(PROGRESS_VALUE_KEY_DOWNLOADPATH, strPath);

		Message msg = new Message();
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	public void addJumpCnt(String strFileName) {
		Bundle bundle = new Bundle();
		bundle.putInt(PROGRESS_VALUE_KEY_TYPE, PROGRESS_TYPE_FILE_JUMP);
		bundle.putString(PROGRESS_VALUE_KEY_FILENAME, strFileName);

		Message msg = new Message();
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	// The argument is a byte delta since the previous call, added to the running total in
	// handleMessage, not an absolute position.
	public void setDownLoadingCountValue(long nDownloadedFileSize) {
		Bundle bundle = new Bundle();
		bundle.putInt(PROGRESS_VALUE_KEY_TYPE, PROGRESS_TYPE_FILE_DOWNLOADING);
		bundle.putLong(PROGRESS_VALUE_KEY_SIZE, nDownloadedFileSize);

		Message msg = new Message();
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	// Only the posting is synchronized; the counters change later, on the handler's thread.
	public synchronized void setFailedCountValue(String path, String strFailReason) {
		Bundle bundle = new Bundle();
		bundle.putInt(PROGRESS_VALUE_KEY_TYPE, PROGRESS_TYPE_FILE_ERROR);
		bundle.putString(PROGRESS_VALUE_KEY_FILENAME, path);
		bundle.putString(PROGRESS_VALUE_KEY_FAILREASON, strFailReason);

		Message msg = new Message();
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	public void setSuccessedCountValue(String strFileName) {
		Bundle bundle = new Bundle();
		bundle.putInt(PROGRESS_VALUE_KEY_TYPE, PROGRESS_TYPE_FILE_SUCCESS);
		bundle.putString(PROGRESS_VALUE_KEY_FILENAME, strFileName);

		Message msg = new Message();
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	// Posts a finish event; it ends the batch only if the start count has reached the total.
	public void setFinishCountValue() {
		Bundle bundle = new Bundle();
		bundle.putInt(PROGRESS_VALUE_KEY_TYPE, PROGRESS_TYPE_FILE_FINISH);

		Message msg = new Message();
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	private void setLayout() {
		tv_DefaultPath = (TextView) findViewById(R.id.TextView_DefaultPath);
		tv_CurrentFileName = (TextView) findViewById(R.id.TextView_CurrentFileName);
		tv_Percentage = (TextView) findViewById(R.id.TextView_Percentage);
		tv_Result = (TextView) findViewById(R.id.TextView_Result);
		TextView_Contents = (TextView) findViewById(R.id.TextView_Contents);
		tv_Title = (TextView) findViewById(R.id.TextView_Title);

		pBar_Progress = (ProgressBar) findViewById(R.id.ProgressBar_Progress);
		// The fail list starts hidden and is shown by the first error or jump row.
		lv_ResultList = (ListView) findViewById(R.id.ListView_FailList);
		lv_ResultList.setVisibility(View.GONE);
		btn_Cancel = (TextView) findViewById(R.id.Button_Cancel);

		ib_Check = (ImageButton)findViewById(R.id.ImageButton_Check);
		if(isCheck){
			ib_Check.setImageBitmap(bitmap_Check);
		}else{
			ib_Check.setImageBitmap(bitmap_Uncheck);
		}

		ll_MainLayout = (LinearLayout) findViewById(R.id.LinearLayout_DialogMain);
		ll_MainLayout.setVisibility(View.VISIBLE);

		adapter_DialogAdapter = new FileProgressDialogAdapter(getContext(), R.layout.flyingfile_view_dialog_download_fail_item);
		arr_DialogAdapter = new ArrayList<String>();


		lv_ResultList.setAdapter(adapter_DialogAdapter);

		// Views start blank with a waiting message; the cancel caption is posted, so the button
		// stays empty until the handler runs it.
		tv_DefaultPath.setText(null);
		String iniString = getContext().getString(R.string.FileTransferWait);
		tv_CurrentFileName.setText(iniString);
		tv_Percentage.setText(null);
		tv_Result.setText(null);
		tv_Title.setText(null);
		btn_Cancel.setText(null);

		TextView_Contents.setVisibility(View.GONE);
		setCancelBtnText(getContext().getString(R.string.Caption_Button_Cancel));

		// The per values from UnitTransfer are applied to a bar whose maximum is 100.
		pBar_Progress.setMax(100);
		ib_Check.setOnClickListener(this);
	}



	@Override
	public void onClick(View v) {
		// Tapping the check toggles the auto-close setting, saves it so the next dialog starts
		// with it, and swaps the icon.
		switch(v.getId()){
			case R.id.ImageButton_Check :
				if(isCheck){
					isCheck=false;
					SharedPreferenceUtil.getInstance().setFileTransferDialogAutoClose(getContext(), isCheck);
				}else{
					isCheck=true;
					SharedPreferenceUtil.getInstance().setFileTransferDialogAutoClose(getContext(), isCheck);
				}

				if(isCheck){
					ib_Check.setImageBitmap(bitmap_Check);
				}else{
					ib_Check.setImageBitmap(bitmap_Uncheck);
				}
				break;

		}
	}

	private String strExecuteTarget;
	// Created as a field initializer with no Looper argument, so it is bound to the Looper of the
	// thread that constructs the dialog; every event is handled there, one message at a time.
	private Handler handler = new Handler() {
		public synchronized void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			int type = bundle.getInt(PROGRESS_VALUE_KEY_TYPE);

			switch (type) {

			case PROGRESS_TYPE_FILE_START:

				// Counts the file as started before it is shown, so the first start turns [ 0 / 3
				// ] into [ 1 / 3 ].
				nCurrentFileNumber++;
				String strFilePath = bundle.getString(PROGRESS_VALUE_KEY_FILENAME);

				strCurrentFileName = strFilePath;

				tv_CurrentFileName.setText(String.format("[ %d / %d ] %s", nCurrentFileNumber, nTotalFileNumber, strCurrentFileName));

				break;

			case PROGRESS_TYPE_FILE_DOWNLOADING:


				// Adds the delta and clamps at the batch size: with a total of 1000, deltas of 600
				// and 600 give 1200, which is shown as 1000.
				nCurrentFileSize += bundle.getLong(PROGRESS_VALUE_KEY_SIZE);
				if(nCurrentFileSize > nTotalFileSize){
					nCurrentFileSize = nTotalFileSize;
				}

				UnitTransfer.ProgressStruct progressStruct = UnitTransfer.getInstance().progressConverse(nCurrentFileSize,nTotalFileSize);
			
				tv_Percentage.setText(progressStruct.progress);
				tv_Percentage.invalidate();
				pBar_Progress.setProgress(progressStruct.per);
				
				// Redrawn on every chunk so the counter stays shown together with the current
				// name.
				tv_CurrentFileName.setText(String.format("[ %d / %d ] %s", nCurrentFileNumber, nTotalFileNumber, strCurrentFileName));
				tv_CurrentFileName.invalidate();

				break;

			case PROGRESS_TYPE_FILE_FINISH:

				// The closing labels, the button change and the file opening happen only when the
				// start count equals the total; an earlier finish event runs only the auto-close
				// check below.
				if(nCurrentFileNumber == nTotalFileNumber){
					if(nSuccessedFileNumber == nTotalFileNumber)
					{
						tv_CurrentFileName.setText(String.format("[ %d / %d ] %s", nCurrentFileNumber, nTotalFileNumber,
								getContext().getString(R.string.FileDownloadDialog_FileTransSuccess)));
						tv_CurrentFileName.invalidate();
					}
					else
					{
						// With some files not successful, isCancel decides between the cancel
						// label and the fail label.
						if(isCancel())
						{
							tv_CurrentFileName.setText(String.format("[ %d / %d ] %s", nCurrentFileNumber, nTotalFileNumber,
									getContext().getString(R.string.FileDownloadDialog_FileTransCancel)));
							tv_CurrentFileName.invalidate();
						}
						else
						{
							tv_CurrentFileName.setText(String.format("[ %d / %d ] %s", nCurrentFileNumber, nTotalFileNumber,
									getContext().getString(R.string.FileDownloadDialog_FileTransFail)));
							tv_CurrentFileName.invalidate();		
						}
					}
					
					setCanceled(true);
						
					// The button caption changes to Close; its listener stays as set by
					// setOnCancelListener.
					btn_Cancel.setText(getContext().getString(R.string.Caption_Button_Close));
					btn_Cancel.invalidate();

					// Open the last downloaded file with a matching viewer
					if (FileTransfer.getStrCurrentDownloadFilePath() != null) {
						// The path is read from FileTransfer, where dismiss also clears it.
						String selectFilePath = FileTransfer.getStrCurrentDownloadFilePath();
						File file = new File(selectFilePath);
						MimeTypeMap mtm = MimeTypeMap.getSingleton();
						String fileName = file.getName();

						// Names in decomposed form (NFD) are recomposed to NFC before the
						// extension is taken; an ASCII name counts as normalized in both forms, so
						// it passes through unchanged.
						boolean isNeedNormalize = java.text.Normalizer.isNormalized(fileName, java.text.Normalizer.Form.NFD);
						if (isNeedNormalize) {
							fileName = java.text.Normalizer.normalize(fileName, java.text.Normalizer.Form.NFC);
						}

						// Takes the text after the last dot, lower-cased, so "Report.PDF" gives
						// "pdf"; with no dot, lastIndexOf gives -1 and the whole name is used.
						String extension = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
						String mimeType = mtm.getMimeTypeFromExtension(extension);
						// Opening is skipped when no MIME type is known for the extension, and a
						// missing viewer app is ignored.
						if (mimeType != null) {
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(file), mimeType);
							try {
								getContext().startActivity(intent);
							} catch (ActivityNotFoundException e) {
							}
						}
						// The dialog closes here only when the fail list is empty, whatever the
						// auto-close setting; with listed failures it stays open to show them.
						if (adapter_DialogAdapter.getCount() == 0) {
							instance.dismiss();
							instance = null;
						}
						setStrExecuteTarget(null);
						FileTransfer.setStrCurrentDownloadFilePath(null);
					}
				}
				
				// Auto-close also runs when the start count has not reached the total; the
				// instance check skips it if the block above already closed the dialog.
				if(isCheck && instance != null){
					if(adapter_DialogAdapter.getCount() == 0){
						instance.dismiss();
						instance =null;
					}	
				}

				adapter_DialogAdapter.notifyDataSetChanged();
				break;

			case PROGRESS_TYPE_FILE_ERROR:

				String strFileName = bundle.getString(PROGRESS_VALUE_KEY_FILENAME);
				// The result line below shows failures as total minus successes, so with a total
				// of 5 and 1 success, the first error shows a fail count of 4.
				nFailedFileNumber++;

				if(isCancel(  ))
				{
					tv_CurrentFileName.setText(String.format("[ %d / %d ] %s", nCurrentFileNumber, nTotalFileNumber,
							getContext().getString(R.string.FileDownloadDialog_FileTransCancel)));
					tv_CurrentFileName.invalidate();		
				} 
				else
				{
					tv_CurrentFileName.setText(String.format("[ %d / %d ] %s", nCurrentFileNumber, nTotalFileNumber,
							getContext().getString(R.string.FileDownloadDialog_FileTransFail)));
					tv_CurrentFileName.invalidate();
						
				}
				

				TextView_Contents.setVisibility(View.VISIBLE);

				tv_Result.setVisibility(View.VISIBLE);
				tv_Result.setText(String.format("%s %d ( %s %d / %s %d )", getContext().getString(R.string.FileDownloadDialog_All),
						nTotalFileNumber, getContext().getString(R.string.FileDownloadDialog_Success), nSuccessedFileNumber,
						getContext().getString(R.string.FileDownloadDialog_Fail), nTotalFileNumber - nSuccessedFileNumber));
				tv_Result.invalidate();

				File file = new File(strFileName);
				String fileName = file.getName();
				// File.getName splits only on the platform separator, so a name holding
				// backslash-separated parts is cut to its last part: "dir\a.txt" gives "a.txt".
				String strSplits[] = fileName.split("\\\\");
				if(strSplits.length > 1)
				{
					fileName = strSplits[strSplits.length-1];
				}
				String strItem = String.format("[%s] %s ", getContext().getString(R.string.FileDownloadDialog_Fail), fileName);

				// Keyed by absolute path, so repeated reports of one file add a single row; the
				// list becomes visible with its first row.
				if(!arr_DialogAdapter.contains(file.getAbsolutePath()))
				{
					arr_DialogAdapter.add(file.getAbsolutePath());
					adapter_DialogAdapter.add(strItem);
					if( lv_ResultList != null && lv_ResultList.getVisibility() == View.GONE ) {
						lv_ResultList.setVisibility(View.VISIBLE);
					}
				}

				adapter_DialogAdapter.notifyDataSetChanged();

				break;

			case PROGRESS_TYPE_FILE_SUCCESS:

				nSuccessedFileNumber++;

				// The success figure shown is capped at the total, while the fail figure is the
				// count of error events.
				tv_Result.setText(String.format("%s %d ( %s %d / %s %d )", getContext().getString(R.string.FileDownloadDialog_All),
						nTotalFileNumber, getContext().getString(R.string.FileDownloadDialog_Success),
						nTotalFileNumber<nSuccessedFileNumber ? nTotalFileNumber:nSuccessedFileNumber,
						getContext().getString(R.string.FileDownloadDialog_Fail), nFailedFileNumber));
				tv_Result.invalidate();

				break;

			case PROGRESS_TYPE_FILE_INIT:

				// Totals and path are taken from the bundle rather than the fields, so the values
				// posted with this event are the ones shown.
				nTotalFileNumber = bundle.getInt(PROGRESS_VALUE_KEY_TOTALFILENUMBER);
				nTotalFileSize = bundle.getLong(PROGRESS_VALUE_KEY_SIZE);
				strDownloadPath = bundle.getString(PROGRESS_VALUE_KEY_DOWNLOADPATH);

				tv_Result.setText(String.format("%s %d ( %s %d / %s %d )", getContext().getString(R.string.FileDownloadDialog_All),
						nTotalFileNumber, getContext().getString(R.string.FileDownloadDialog_Success), 0,
						getContext().getString(R.string.FileDownloadDialog_Fail), 0));
				tv_Result.invalidate();

				// Clears both the path set and the adapter rows, so a new batch starts with an
				// empty, hidden fail list.
				if( arr_DialogAdapter != null )
				{
					arr_DialogAdapter.clear();
				}

				if( adapter_DialogAdapter != null )
				{
					adapter_DialogAdapter.clear();
				}

				if( lv_ResultList != null && lv_ResultList.getVisibility() == View.VISIBLE )
				{
					lv_ResultList.setVisibility(View.GONE);
				}

				adapter_DialogAdapter.notifyDataSetChanged();

				// nCurrentFileNumber was zeroed by setInitCountValue, so this shows "[ 0 / total
				// ]" with no name.
				tv_CurrentFileName.setText(String.format("[ %d / %d ] %s", nCurrentFileNumber, nTotalFileNumber, ""));
				tv_CurrentFileName.invalidate();


				tv_DefaultPath.setText(strDownloadPath);
				tv_DefaultPath.invalidate();

				UnitTransfer.ProgressStruct progressStatue = UnitTransfer.getInstance().progressConverse(0,nTotalFileSize);
				tv_Percentage.setText(progressStatue.progress);
				tv_Percentage.invalidate();
				break;

			case PROGRESS_TYPE_WAIT:

				// Shows the free text stored under the info key and blanks the percentage.
				String strInfo = bundle.getString(PROGRESS_VALUE_KEY_INFORMATION);
				tv_CurrentFileName.setText(strInfo);
				tv_Percentage.setText("");
				break;

			case PROGRESS_TYPE_PATH:

				String strPath = bundle.getString(PROGRESS_VALUE_KEY_DOWNLOADPATH);

				tv_DefaultPath.setText(strPath);
				break;

			case PROGRESS_TYPE_FILE_JUMP:

				// Same name trimming and path-keyed de-duplication as the error case, with the
				// jump label instead of the fail label; these rows also keep the finish event from
				// closing the dialog.
				String strJumpFileName = bundle.getString(PROGRESS_VALUE_KEY_FILENAME);
				File file_jump = new File(strJumpFileName);
				String _fileName = file_jump.getName();
				String _strSplits[] = _fileName.split("\\\\");

				if(_strSplits.length > 1){
					_fileName = _strSplits[_strSplits.length-1];
				}else{
					_fileName = file_jump.getName();
				}

				String _strItem = String.format("[%s] %s ", getContext().getString(R.string.file_different_jump), _fileName);

				try{
					if(!arr_DialogAdapter.contains(file_jump.getAbsolutePath())){
						arr_DialogAdapter.add(file_jump.getAbsolutePath());
						adapter_DialogAdapter.add(_strItem);
						if( lv_ResultList != null && lv_ResultList.getVisibility() == View.GONE ) {
							lv_ResultList.setVisibility(View.VISIBLE);
						}
					}
				}catch(Exception e){

				}
				adapter_DialogAdapter.notifyDataSetChanged();

				break;

			}

			// Passes the message on after handling; this runs for unknown types too.
			super.handleMessage(msg);
		}

	};
}
