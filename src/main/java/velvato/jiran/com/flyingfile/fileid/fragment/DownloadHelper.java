/*
 * Runs a multi-file download for a file id and drives its progress dialog, as a single shared
 * instance whose fields keep the current download's activity, fragment, file list, host and
 * socket. startDownload shows the dialog, builds the download URL and NFC-normalizes file names.
 * It looks for local copies it can resume or skip, asks the user when any are resumable, then
 * starts a MultidownloadTask. The dialog's Close, Cancel and Continue buttons come back through
 * onClick. onClick reads the fields the last startDownload stored, and Continue calls
 * startDownload again with them.
 */
package velvato.jiran.com.flyingfile.fileid.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.net.Socket;
import java.text.Normalizer;
import java.util.List;

import velvato.jiran.com.flyingfile.FlyingFileConst;
import velvato.jiran.com.flyingfile.dialog.DialogTwoButton;
import velvato.jiran.com.flyingfile.dialog.DialogTwoButtonUtil;
import velvato.jiran.com.flyingfile.dialog.FileTransferDialog;
import velvato.jiran.com.flyingfile.dialog.TwoButtonDialogCancelCallback;
import velvato.jiran.com.flyingfile.dialog.TwoButtonDialogOKCallback;
import velvato.jiran.com.flyingfile.fileid.task.CancelTask;
import velvato.jiran.com.flyingfile.fileid.task.MultidownloadTask;
import velvato.jiran.com.flyingfile.model.CancelTaskParams;
import velvato.jiran.com.flyingfile.model.ExistFileItemParam;
import velvato.jiran.com.flyingfile.model.FileListTaskItem;
import velvato.jiran.com.flyingfile.model.MultidownloadTaskParams;
import velvato.jiran.com.flyingfile.util.FileManager;
import velvato.jiran.com.flyingfile.util.LanguageUtil;
import velvato.jiran.com.flyingfile.util.ProcessExitUtil;
import velvato.jiran.com.flyingfile.util.SharedPreferenceUtil;
import velvato.jiran.com.velvato.MyApplication;
import velvato.jiran.com.velvato.R;

import org.json.simple.JSONObject;

@SuppressLint("NewApi")
class DownloadHelper implements View.OnClickListener  {

	/**
	 * Lazily created by getInstance without synchronization, so it is meant to be reached from one
	 * thread; each startDownload overwrites the fields below.
	 */
	private static DownloadHelper instance = null;
	private MultidownloadTask task = null;
	FileTransferDialog dialog = null;
	private Activity mActivity;
	private List<FileListTaskItem> selectedFileList = null;
	private int nTotalFileCnt;
	private String strFileid;
	private String strHost;
	private FileIDDownloadFragment fragment = null;
	private Socket socket;
	
	public static DownloadHelper getInstance() {
		if(instance == null) {
			instance = new DownloadHelper();
		}
		
		return instance;
	}
	
	public MultidownloadTask getTask() {
		return task;
	}

	public FileTransferDialog getDialog() {
		return dialog;
	}	
	/**
	 * The offset argument is not read here; isRealtime false adds a Continue button to the dialog.
	 */
	public void startDownload( Activity mActivity, FileIDDownloadFragment fragment, int nTotalFileCnt, String strFileid, List<FileListTaskItem> selectedFileList, long offset, boolean isRealtime, String strHost, Socket socket){
		
		Log.e("KHY", "startDownload isServerConn: "+FileIDDownloadFragment.isServerConn);
		
		this.mActivity = mActivity;
		this.selectedFileList = selectedFileList;
		this.fragment = fragment;
		this.nTotalFileCnt = nTotalFileCnt;
		this.strFileid = strFileid;
		this.strHost = strHost;
		this.socket = socket;
		
		String strUrl = null;
		// The dialog is created and shown before the task starts, and the screen stays on until
		// the dismiss listener below clears the flag.
		dialog = new FileTransferDialog(mActivity, nTotalFileCnt, true, isRealtime);
		dialog.show();
		mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
	    
	    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);				
			}
		});
	    
	    if(dialog != null) {
	    	// The title depends only on the static isServerConn flag of FileIDDownloadFragment.
	    	if(FileIDDownloadFragment.isServerConn)
	    		dialog.setTitle(mActivity.getString(R.string.HomeView_ConnectingMode_Direct_TransferMode));
	    	else
	    		dialog.setTitle(mActivity.getString(R.string.HomeView_ConnectingMode_Server_TransferMode));
		}	             
	               
		String strLoginAccount = SharedPreferenceUtil.getInstance().getAccount(mActivity);
		if(strHost != null) {
			strUrl = String.format("http://%s/%s/%s", strHost, "multifiledownload", strFileid);
		} else {
			strUrl = FlyingFileConst.URL_SSL_DOMAIN + "multifiledownload/" + strFileid;
		}		
		
		int jumpCnt = 0;	// number of partially downloaded files that can be resumed
		// Names that pass the NFD check are rewritten to NFC in place, so the shared list itself
		// changes; a plain ASCII name is both, so it stays the same.
		for(int i = 0; i < this.selectedFileList.size(); i++) {
			boolean isNeedNormalize = Normalizer.isNormalized(selectedFileList.get(i).getName(), Normalizer.Form.NFD);
			if(isNeedNormalize) {
				selectedFileList.get(i).setName(Normalizer.normalize(selectedFileList.get(i).getName(), Normalizer.Form.NFC));
			}
		}
		
		final String f_strUrl = strUrl;
		final String f_strLoginAccount = strLoginAccount;
		
		// existFiles holds resumable partial files plus fully present files to skip, while
		// skipFiles holds only the fully present ones.
		ExistFileItemParam existFiles = new ExistFileItemParam();
		ExistFileItemParam skipFiles = new ExistFileItemParam();
		
		String firstJumpFile = null;
		// Local files are checked only when the fragment allows appending for the sender's device
		// type; otherwise both sets stay empty.
		if(fragment.isAbleFileAppend(fragment.getnSenderDeviceType())) {
			String strReceivedPath = MyApplication.getInstance().getReceivedStorage(mActivity);		
			for(int i = 0; i < this.selectedFileList.size(); i++){
				FileListTaskItem item = this.selectedFileList.get(i);			        
				String strTargetPath = "%s/%s";
				strTargetPath = String.format(strTargetPath,  strReceivedPath, item.getName());
				boolean isNeedNormalize = Normalizer.isNormalized(strTargetPath, Normalizer.Form.NFD);
				if(isNeedNormalize) {
					strTargetPath = Normalizer.normalize(strTargetPath, Normalizer.Form.NFC);
				}
				File targetFile = new File(strTargetPath);
			    // A local file shorter than the listed size is resumable, and its current length
			    // is recorded as the file pointer for that list index.
			    if(targetFile.exists() && targetFile.length() < item.getSize()) {
			    	// Partially downloaded file; can be resumed
			    	existFiles.addFilePointer(item.getName(), i, targetFile.length());
			    	existFiles.setResumDownload(true);
			    	
			    	jumpCnt++;
			    	
			    	if(firstJumpFile == null)
			    		firstJumpFile = item.getName();
			    	
			    } else if(targetFile.exists() && targetFile.length() == item.getSize()) {
			    	// An equal-length file is only recorded when the duplicate setting is JUMP,
			    	// and it goes into both sets so either choice skips it.
			    	if(SharedPreferenceUtil.getInstance().getDuplication(mActivity) == SharedPreferenceUtil.EDuplication.JUMP.ordinal()) {
						existFiles.addFilePointer(item.getName(), i, targetFile.length());
						skipFiles.addFilePointer(item.getName(), i, targetFile.length());				
								}
			    }
			}  
		}	 
		
		// Example: listed sizes 100 and 200 with local lengths 50 and 200 under JUMP give jumpCnt
		// 1; OK resumes file 0 at 50, Cancel restarts it, and file 1 is skipped either way.
		if(jumpCnt > 0) {
			TwoButtonDialogOKCallback okBtnCallback = new TwoButtonDialogOKCallback() {					
				@Override
				public void onOK(DialogTwoButton dialog) {
					String strReceivedPath = MyApplication.getInstance().getReceivedStorage(mActivity);	
					// Resume Download
					functionMultiDownloadTaskStart(f_strUrl, f_strLoginAccount, strReceivedPath, existFiles);
				}
			};
			
			TwoButtonDialogCancelCallback cancelBtnCallback = new TwoButtonDialogCancelCallback() {
				@Override
				public void onCancel(DialogTwoButton dialog) {
					// Skip exist files
					String strReceivedPath = MyApplication.getInstance().getReceivedStorage(mActivity);	
					functionMultiDownloadTaskStart(f_strUrl, f_strLoginAccount, strReceivedPath, skipFiles);
				}
			};
			
			// The prompt names only the first resumable file plus the count; the task starts from
			// one of the two callbacks.
			DialogTwoButtonUtil.getInstance().showFileAppendFileid(mActivity, firstJumpFile, jumpCnt, okBtnCallback, cancelBtnCallback, null);
		} else {
			String strReceivedPath = MyApplication.getInstance().getReceivedStorage(mActivity);	
			// With nothing to resume, the task starts at once, and existFiles may still carry
			// skipped files.
			functionMultiDownloadTaskStart(f_strUrl, f_strLoginAccount, strReceivedPath, existFiles);
		}
		
		// The button listeners are attached after the task may already be running; all three route
		// to onClick below.
		dialog.setOnCancelListener(mActivity.getString(R.string.Caption_Button_Cancel), this);
		dialog.setOnCloseListener(mActivity.getString(R.string.Caption_Button_Close), this);
		if(!isRealtime) {
			dialog.setOnContinueListener(mActivity.getString(R.string.Cloud_Caption_Continue), this);
		}
	}
	
	private void functionMultiDownloadTaskStart(String strUrl, String strLoginAccount, String strReceivedPath, ExistFileItemParam existFiles) {
		// Uses the fields set by startDownload, so it must run after them; the task is kept in
		// task for Cancel and getTask.
		MultidownloadTaskParams params = new MultidownloadTaskParams(strUrl, 256*1024, strLoginAccount,  selectedFileList, strReceivedPath, 0, strFileid, LanguageUtil.getInstance().getLanguage(mActivity), strHost, true, existFiles);
		task = new MultidownloadTask(mActivity, fragment, FileIDDownloadFragment.isServerConn, socket);
		// On API 11 and later the thread pool executor lets this task run alongside other
		// AsyncTasks instead of queuing on the serial default.
		if (Build.VERSION.SDK_INT >= 11)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		else
			task.execute(params);
		
		ProcessExitUtil.getInstance().setTempDownloadTask(task);
		
	}

	@Override
	public void onClick(View v) {
		// Buttons are told apart by view id; Close, Cancel and Continue are handled.
		switch(v.getId()) {
		case R.id.Button_Close:
			// The received tab is refreshed only when the dialog reports success.
			if(dialog != null && dialog.isSuccess() && fragment != null) 
				fragment.initReceivedTab(null);
			
			if(dialog != null) {
				dialog.dismiss();	
				dialog = null;
   		 	}
			break;
		case R.id.Button_Cancel:			
			// shutdown runs on its own thread so it stays off the UI thread, and any exception it
			// throws is dropped.
			new Thread(new Runnable() {				
				@Override
				public void run() {
					try {		   	  				    		
						if(task!= null)
							task.shutdown();
					} catch(Exception ex) {
					}

				}
			}).start();		
			
			fragment.isCancel = true;

			// The server is told of the cancel with the file id and UI language, and the task gets
			// a null argument.
			CancelTaskParams cancelTaskParam = new CancelTaskParams();
			cancelTaskParam.setFileid(strFileid);
			cancelTaskParam.setLang(LanguageUtil.getInstance().getLanguage(mActivity));
			
			CancelTask cancelTask = new CancelTask(null);	
			if(Build.VERSION.SDK_INT >= 11) {				
				cancelTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cancelTaskParam);
			} else {
				cancelTask.execute(cancelTaskParam);
			}
			
			// Resets the static connection-mode flag, so the next download's dialog title follows
			// the other branch.
			if(FileIDDownloadFragment.isServerConn) {

				FileIDDownloadFragment.isServerConn = false;
			}
			  
			try {
			
				// The socket field is cleared after closing, which also makes Continue pass a null
				// socket afterwards.
				if(socket != null && socket.isConnected()) { 					
					socket.close();
					socket = null;
				}
			
			} catch(Exception ex) { 				
			}			
			
			if(dialog != null) {
				// The dialog is marked finished with the fragment's count of files completed so
				// far, rather than dismissed.
				dialog.setFinish(true, true, fragment.nSuccessedFileCnt);	
			}
			
			break;	
		case R.id.Button_Continue:
			// The old dialog is dropped first, because startDownload creates and shows a new one.
			if(dialog != null && dialog.isShowing()) {
				dialog.dismiss();	
				dialog = null;
			}
			
			try {						
				JSONObject prefFileidHeader = FileManager.getInstance().getPrefFileidHeader(mActivity, strFileid);
				long offset = 0;
				try {				
					// Offset falls back to 0 when the stored header lacks it or it is not a Long;
					// the restart passes isRealtime false.
					offset = (long) prefFileidHeader.get("offset");
				} catch(Exception ex) { }							
				startDownload(mActivity, fragment, nTotalFileCnt, strFileid, this.selectedFileList, offset, false, strHost, socket);
			} catch(Exception ex) { }				
			
			break;	
		}
		
	}
}
