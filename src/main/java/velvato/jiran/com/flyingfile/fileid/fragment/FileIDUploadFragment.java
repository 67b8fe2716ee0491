/*
 * Browses local files by category tab and uploads the files listed in
 * FileIDActivity.selectSendFileIDList through a file-ID transfer. The upload first asks the server
 * for a file ID with FileidRealtimeTask. onCreateResponse then creates a SendTask, shows a
 * FileTransferDialog and starts two attempts in parallel: a direct TCP wait in isConnectServer and
 * a FileIDConnectTask whose onResponse takes the server-relay path. Whichever attempt reaches
 * startSendOnPush first runs the SendTask, and the SendTask reports back through onSendRequest,
 * onSendProgress, onOneFileComplete, onSendFinish and onSendError. The transfer dialog, the send
 * task, both sockets, isTcpConnect, realtimeFilelist and m_nTotalFileSize are shared across these
 * callbacks and threads. List and selection UI updates travel as Bundle messages through the inner
 * CloudUploadFragmentHandler.
 */
package velvato.jiran.com.flyingfile.fileid.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import velvato.jiran.com.flyingfile.FlyingFileConst;
import velvato.jiran.com.flyingfile.callback.FileIDConnectTaskListener;
import velvato.jiran.com.flyingfile.callback.FileIDTcpConnectCallback;
import velvato.jiran.com.flyingfile.callback.FileListCheckedChangeCallback;
import velvato.jiran.com.flyingfile.callback.FileUploadTaskListener;
import velvato.jiran.com.flyingfile.callback.FileidRealtimeTaskListener;
import velvato.jiran.com.flyingfile.callback.FilelistSetCallback;
import velvato.jiran.com.flyingfile.callback.NetworkChangeListener;
import velvato.jiran.com.flyingfile.callback.SendTaskListener;
import velvato.jiran.com.flyingfile.callback.SkipListTaskListener;
import velvato.jiran.com.flyingfile.dialog.DialogOneButtonUtil;
import velvato.jiran.com.flyingfile.dialog.DialogTwoButton;
import velvato.jiran.com.flyingfile.dialog.DialogTwoButtonUtil;
import velvato.jiran.com.flyingfile.dialog.FileTransferDialog;
import velvato.jiran.com.flyingfile.dialog.TwoButtonDialogOKCallback;
import velvato.jiran.com.flyingfile.fileid.FileIDActivity;
import velvato.jiran.com.flyingfile.fileid.activity.DetailGalleryActivity;
import velvato.jiran.com.flyingfile.fileid.adapter.BaseFileAdapter;
import velvato.jiran.com.flyingfile.fileid.http.TcpUtil;
import velvato.jiran.com.flyingfile.fileid.task.CancelTask;
import velvato.jiran.com.flyingfile.fileid.task.ExplorerTask;
import velvato.jiran.com.flyingfile.fileid.task.FileIDConnectTask;
import velvato.jiran.com.flyingfile.fileid.task.FileidDel_RealtimeTask;
import velvato.jiran.com.flyingfile.fileid.task.FileidRealtimeTask;
import velvato.jiran.com.flyingfile.fileid.task.SendTask;
import velvato.jiran.com.flyingfile.fileid.task.SkipListTask;
import velvato.jiran.com.flyingfile.model.CancelTaskParams;
import velvato.jiran.com.flyingfile.model.FileIDConnectResult;
import velvato.jiran.com.flyingfile.model.FileItem;
import velvato.jiran.com.flyingfile.model.FileidDel_RealtimeTaskParams;
import velvato.jiran.com.flyingfile.model.HeaderDomain;
import velvato.jiran.com.flyingfile.model.ParamFileInfo;
import velvato.jiran.com.flyingfile.model.RealtimeResult;
import velvato.jiran.com.flyingfile.model.SendRealtimeParams;
import velvato.jiran.com.flyingfile.model.SkipListTaskParams;
import velvato.jiran.com.flyingfile.model.SkipListTaskResult;
import velvato.jiran.com.flyingfile.model.StatusRealtimeParams;
import velvato.jiran.com.flyingfile.receiver.NetworkChangeReceiver;
import velvato.jiran.com.flyingfile.util.Common;
import velvato.jiran.com.flyingfile.util.FileItemCompareUtil;
import velvato.jiran.com.flyingfile.util.FileManager;
import velvato.jiran.com.flyingfile.util.FileTypeUtil;
import velvato.jiran.com.flyingfile.util.LanguageUtil;
import velvato.jiran.com.flyingfile.util.NetworkUtil;
import velvato.jiran.com.flyingfile.util.ProcessExitUtil;
import velvato.jiran.com.flyingfile.util.SharedPreferenceUtil;
import velvato.jiran.com.flyingfile.util.UnitTransfer;
import velvato.jiran.com.velvato.MyApplication;
import velvato.jiran.com.velvato.R;

/**
 * Acts as the listener for its adapter, check changes, file-list loading, the file-ID, connect and
 * send tasks, and network-change events, so each callback below runs inside this fragment.
 */
@SuppressLint({ "NewApi", "HandlerLeak" })
public class FileIDUploadFragment extends Fragment implements View.OnClickListener, BaseFileAdapter.OnItemClickListener,
		FileListCheckedChangeCallback, FilelistSetCallback, FileUploadTaskListener, FileidRealtimeTaskListener,
		SendTaskListener, NetworkChangeListener, FileIDConnectTaskListener {

	// Set in onAttach and cleared in onDetach; onCreateResponse and onSendFinish check it for null
	// before touching UI.
	private Activity mActivity = null;
	// Passed to the server through StatusRealtimeParams.setAppend, and in onResponse it decides
	// whether a skip list is fetched before sending; this class only reads it.
	private boolean isUseAppend = true;
	public long nStartTime = 0;

	private RecyclerView recycle_upload = null;
	private Button btn_Upload = null;
	private BaseFileAdapter adapter = null;
	private TextView tv_Path = null;
	private ImageButton ib_CheckAll = null;
	private Bitmap bitmap_Check;
	private Bitmap bitmap_Uncheck;
	private TextView tv_FileInformation = null;
	private Button btn_ReceivedFile = null;
	// The single progress dialog in use; every place that shows one first dismisses and drops the
	// previous instance, so at most one is on screen.
	private ProgressDialog pDlg = null;

	TextView tv_Status;
	// Updated from FLAG_UPDATE_CHECK_STATE messages and used to format the selection summary text.
	private int nSelectedFileCount = 0;

	ImageButton ib_Listmode;
	// Holds a BaseFileAdapter.MODE ordinal; setListMode stores it per tab in preferences so each
	// tab remembers its own layout.
	private int nCurrentListModeFlag;
	// Created in onCreateView; every list reload, check-state update and button-state update is
	// queued through its sendMSG helpers.
	private CloudUploadFragmentHandler handler = null;

	private SwipeRefreshLayout swiperefresh;
	private CategoryTabFragment categoryTabFragment;

	public long mMiliSecond = 0;
	public boolean isSended = false;

	private ProgressBar pBar_StatusProgress = null;

	// Category index: 0 browses folders, and 1 to 5 are the picture, music, video, document and
	// APK categories, as the captions in setCategory show.
	private int nCurrentTab = 0;
	// True from onSendRequest until onSendFinish or onSendError; onChangeNetwork uses it to tell a
	// running transfer apart from one still connecting.
	private boolean isTransferring = false;

	// Replaced for each successful file-ID response after the previous one is shut down; the
	// dialog listeners and the TCP callback all refer to it.
	private SendTask sendTask = null;
	// True only while the list is settling after a fling; tabClick ignores taps in that state.
	boolean isScrolling = false;

	private FileTransferDialog transferDialog;
	private FileIDConnectTask fileIDConnectTask;
	// svrsocket and socket are written on the thread started by isConnectServer and closed from UI
	// callbacks such as cancel, finish and error.
	private ServerSocket svrsocket = null;
	private Socket socket = null;
	// Invoked from the accept thread in isConnectServer with true after the handshake or false on
	// any exception.
	private FileIDTcpConnectCallback fileIDTcpConnectCallback = null;
	// Set by the TCP callback; while false, onResponse may start the relay path, and while true,
	// finish, error and cancel close both sockets.
	boolean isTcpConnect = false;

	// Files actually sent, rebuilt by sendFileid in the same order as the names and sizes sent to
	// the server, and handed to SendRealtimeParams.
	private List<FileItem> realtimeFilelist = null;	
	// List given to the adapter; setListMode sorts it in place, and setSection and the APK section
	// builder read it.
	private List<FileItem> contentData = null;
	// Sum of the lengths of all files in realtimeFilelist; it is compared with the size limit and
	// sent with SendRealtimeParams.
	long m_nTotalFileSize = 0;
	LinearLayout ll_filePath;

	public FileIDTcpConnectCallback getFileIDTcpConnectCallback() {
		return fileIDTcpConnectCallback;
	}

	public void setFileIDTcpConnectCallback(FileIDTcpConnectCallback fileIDTcpConnectCallback) {
		this.fileIDTcpConnectCallback = fileIDTcpConnectCallback;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		// Both check-box bitmaps are decoded once here and swapped into the check-all button by
		// setCheckAllState and the other check handlers.
		bitmap_Check = BitmapFactory.decodeResource(getResources(), R.drawable.ic_check_box_accent);
		bitmap_Uncheck = BitmapFactory.decodeResource(getResources(), R.drawable.ic_check_box_outline_blank_grey);
		handler = new CloudUploadFragmentHandler();
		View v = inflater.inflate(R.layout.flyingfile_fragment_cloud_upload, container, false);
		recycle_upload = (RecyclerView) v.findViewById(R.id.recycle_upload);
		btn_Upload = (Button) v.findViewById(R.id.Button_Upload);
		tv_Path = (TextView) v.findViewById(R.id.TextView_Path);
		ib_CheckAll = (ImageButton) v.findViewById(R.id.ImageButton_CheckAll);
		tv_FileInformation = (TextView) v.findViewById(R.id.TextView_FileInformation);
		btn_ReceivedFile = (Button) v.findViewById(R.id.Button_ReceivedPath);
		ib_Listmode = (ImageButton) v.findViewById(R.id.ImageButton_ListMode);
		pBar_StatusProgress = (ProgressBar) v.findViewById(R.id.ProgressBar_StatusProgress);
		pBar_StatusProgress.setVisibility(View.GONE);
		ll_MobileButton = (LinearLayout) v.findViewById(R.id.LinearLayout_MobileListButton);
		tv_Status = (TextView) v.findViewById(R.id.TextView_Status);
		ll_filePath = (LinearLayout) v.findViewById(R.id.LinearLayout_filePath);

		contentData = new ArrayList<FileItem>();
		adapter = new BaseFileAdapter(mActivity, FileIDUploadFragment.this, contentData, ib_CheckAll,
				BaseFileAdapter.THEME.BLUE.ordinal());
		recycle_upload.setAdapter(adapter);

		// No tag is set yet, so the Boolean cast in setCheckAllState throws, the exception is
		// swallowed, and the unchecked image is shown.
		setCheckAllState();
		swiperefresh = (SwipeRefreshLayout) v.findViewById(R.id.swiperefresh);
		swiperefresh.setColorSchemeResources(R.color.notice_title_color);
		// Pull-to-refresh stops the spinner at once, then reloads the current tab and clears every
		// check.
		swiperefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				swiperefresh.setRefreshing(false);
				setCategory(nCurrentTab);
				adapter.clearCheck();
			}
		});

		btn_Upload.setOnClickListener(this);
		adapter.setOnItemClickListener(this);
		adapter.setCheckChangeCallback(this);
		ib_CheckAll.setOnClickListener(this);
		btn_ReceivedFile.setOnClickListener(this);
		ib_Listmode.setOnClickListener(this);
		recycle_upload.setOnScrollListener(new RecyclerView.OnScrollListener() {
			public void onScrollStateChanged(RecyclerView recyclerView, int scrollState) {
				super.onScrollStateChanged(recyclerView, scrollState);
				// DRAGGING leaves the flag unchanged; SETTLING sets it and IDLE clears it, so only
				// a fling blocks tab taps.
				if (scrollState != RecyclerView.SCROLL_STATE_DRAGGING) {
					isScrolling = scrollState == RecyclerView.SCROLL_STATE_SETTLING;
				}
			}

			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
			}
		});

		// The tab bar reports taps through tabClick and starts on the tab saved in preferences; it
		// is placed into LinearLayout_Category.
		categoryTabFragment = new CategoryTabFragment();
		categoryTabFragment.setCreateListener(tabClick);
		categoryTabFragment.setTab(SharedPreferenceUtil.getInstance().getTabFileId(mActivity));

		FragmentManager fm = getFragmentManager();
		FragmentTransaction fragmentTransaction = fm.beginTransaction();
		fragmentTransaction.replace(R.id.LinearLayout_Category, categoryTabFragment);
		fragmentTransaction.commit();
		return v;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		// Upload starts as soon as the fragment is created: with no network a dialog is shown,
		// when the network mode equals 2000 and the Wi-Fi preference is on the user must confirm
		// first, and otherwise it starts directly.
		if (Common.getInstance().isAvailableNetwork(mActivity) == false) {
			DialogOneButtonUtil.ButtonCallback btnCallback = new DialogOneButtonUtil.ButtonCallback() {
				@Override
				public void onButtonClick() {
					btn_Upload.setEnabled(true);
				}
			};
			DialogOneButtonUtil.getInstance().showNoNetwork(mActivity, btnCallback, null);
		} else {
			int networkmode = NetworkUtil.getInstance().getNetworkMode(mActivity);
			if (networkmode == 2000
					&& SharedPreferenceUtil.getInstance().getFileTransferInWifi(mActivity) == true) {
				TwoButtonDialogOKCallback okBtnCallback = new TwoButtonDialogOKCallback() {
					@Override
					public void onOK(DialogTwoButton dialog) {
						startUpload();
					}
				};

				DialogTwoButtonUtil.getInstance().showMobileNetworkFileTransfer(mActivity, okBtnCallback, null, null);
			} else {
				startUpload();
			}
		}

		// Calls super after the upload has been started or a dialog shown.
		super.onActivityCreated(savedInstanceState);
	}

	// Restores the saved tab and its list mode, then loads that tab; without an activity the
	// preference reads are skipped but setCategory still runs with the current tab.
	public void init() {
		if (mActivity != null) {
			nCurrentTab = SharedPreferenceUtil.getInstance().getTabFileId(mActivity);
			nCurrentListModeFlag = SharedPreferenceUtil.getInstance().getTab(mActivity, nCurrentTab);
			setListMode(nCurrentListModeFlag);
			if (categoryTabFragment != null) {
				categoryTabFragment.setTabState(nCurrentTab);
			}
		}
		setCategory(nCurrentTab);
	}

	// Uses the tapped view's id as the tab index; a tap on the current tab or during a fling does
	// nothing, otherwise the tab is saved, loaded and all checks are cleared.
	View.OnClickListener tabClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isScrolling == false) {
				if (nCurrentTab != v.getId()) {
					nCurrentTab = v.getId();
					if (categoryTabFragment != null) {
						categoryTabFragment.setTabState(nCurrentTab);
					}
					SharedPreferenceUtil.getInstance().setTabFileId(mActivity, nCurrentTab);
					setCategory(nCurrentTab);
					adapter.clearCheck();
				}
			}
		}
	};

	private LinearLayout ll_MobileButton = null;

	// Takes a View visibility constant and only calls setVisibility when the value actually
	// changes.
	public void setMobileBtnState(int nState) {
		if (ll_MobileButton != null) {
			if (ll_MobileButton.getVisibility() != nState) {
				ll_MobileButton.setVisibility(nState);
			}
		}
	}

	// The check-all state lives in the button's tag as a Boolean; a missing or non-Boolean tag
	// makes the cast throw and counts as unchecked.
	public void setCheckAllState() {
		boolean isCheckAll = false;
		try {
			isCheckAll = (Boolean) ib_CheckAll.getTag();
		} catch (Exception e) {
		}
		ib_CheckAll.setImageBitmap((isCheckAll ? bitmap_Check : bitmap_Uncheck));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Clears the check-all state, then lists the received-files folder through a category-0
		// path message.
		case R.id.Button_ReceivedPath:
			boolean isCheck = false;
			try {
				isCheck = (Boolean) ib_CheckAll.getTag();
			} catch (Exception e) {
			}
			if (isCheck == true) {
				ib_CheckAll.setTag(false);
				ib_CheckAll.setImageBitmap(bitmap_Uncheck);
			}
			String strDefaultPath = MyApplication.getInstance().getReceivedStorage(mActivity);
			handler.sendMSGUpdateFilelist(strDefaultPath);
			break;
		// Flips the tagged Boolean, redraws the button, then checks or unchecks every adapter item
		// to match.
		case R.id.ImageButton_CheckAll:
			isCheck = false;
			try {
				isCheck = (Boolean) ib_CheckAll.getTag();
			} catch (Exception e) {
			}
			if (isCheck == true) {
				isCheck = false;
				ib_CheckAll.setTag(isCheck);
			} else {
				isCheck = true;
				ib_CheckAll.setTag(isCheck);
			}
			setCheckAllState();

			adapter.setCheckAll(isCheck);
			break;
		case R.id.ImageButton_ListMode:
			// Grid or section switches to list; list switches to section on tabs 1 and 3, which
			// group by date, and to grid elsewhere; APK mode matches neither branch, so the button
			// does nothing there.
			if (nCurrentListModeFlag == BaseFileAdapter.MODE.GRIDVIEW.ordinal()
					|| nCurrentListModeFlag == BaseFileAdapter.MODE.SECTION.ordinal())
			{
				setListMode(BaseFileAdapter.MODE.LISTVIEW.ordinal());
			} else if (nCurrentListModeFlag == BaseFileAdapter.MODE.LISTVIEW.ordinal())
			{
				if (nCurrentTab == 1 || nCurrentTab == 3) {
					setListMode(BaseFileAdapter.MODE.SECTION.ordinal());
				} else {
					setListMode(BaseFileAdapter.MODE.GRIDVIEW.ordinal());
				}
			}
			break;
		// Repeats the network and mobile-data checks from onActivityCreated before a manual
		// upload.
		case R.id.Button_Upload:
			if (Common.getInstance().isAvailableNetwork(mActivity) == false) {
				DialogOneButtonUtil.ButtonCallback btnCallback = new DialogOneButtonUtil.ButtonCallback() {
					@Override
					public void onButtonClick() {
						btn_Upload.setEnabled(true);

					}
				};
				DialogOneButtonUtil.getInstance().showNoNetwork(mActivity, btnCallback, null);
			} else {
				int networkmode = NetworkUtil.getInstance().getNetworkMode(mActivity);
				if (networkmode == 2000
						&& SharedPreferenceUtil.getInstance().getFileTransferInWifi(mActivity) == true) {
					TwoButtonDialogOKCallback okBtnCallback = new TwoButtonDialogOKCallback() {
						@Override
						public void onOK(DialogTwoButton dialog) {
							startUpload();
						}
					};

					DialogTwoButtonUtil.getInstance().showMobileNetworkFileTransfer(mActivity, okBtnCallback, null,
							null);
				} else {
					startUpload();
				}
			}

			break;
		}
	}

	// Resets check-all, empties the adapter and picks the layout: tab 5 always uses APK mode, and
	// other tabs apply their saved mode only when it differs from the current one; then it sets
	// the caption and queues a category load. Any exception ends the method without feedback.
	public void setCategory(int nCategory) {
		try {
			boolean isCheckAll = false;
			ib_CheckAll.setTag(isCheckAll);
			setCheckAllState();
			this.nCurrentTab = nCategory;
			adapter.clear();
			int listmode = SharedPreferenceUtil.getInstance().getTab(mActivity, nCurrentTab);

			if (nCurrentTab == 5) {
				nCurrentListModeFlag = BaseFileAdapter.MODE.APK.ordinal();
				setListMode(nCurrentListModeFlag);
			} else if (nCurrentListModeFlag != listmode) {
				nCurrentListModeFlag = listmode;
				setListMode(listmode);
			}

			if (categoryTabFragment != null) {
				categoryTabFragment.setTabState(nCurrentTab);
			}
			switch (nCategory) {
			case 0:
				// The folder tab reopens the last browsed path stored in MyApplication and also
				// queues a path-based load of it.
				String strPath = MyApplication.getInstance().getStrCurrentMobilePath();
				handler.sendMSGUpdateFilelist(strPath);
				tv_Path.setText(strPath);
				ll_filePath.setVisibility(View.VISIBLE);
				break;
			case 1:
				String strFormat = String.format(getString(R.string.FileView_Category_Caption),
						getString(R.string.MtoM_Tab_Caption_Picture));
				tv_Path.setText(strFormat);
				ll_filePath.setVisibility(View.GONE);
				break;
			case 2:
				strFormat = String.format(getString(R.string.FileView_Category_Caption),
						getString(R.string.MtoM_Tab_Caption_Music));
				tv_Path.setText(strFormat);
				ll_filePath.setVisibility(View.GONE);
				break;
			case 3:
				strFormat = String.format(getString(R.string.FileView_Category_Caption),
						getString(R.string.MtoM_Tab_Caption_Video));
				tv_Path.setText(strFormat);
				ll_filePath.setVisibility(View.GONE);
				break;
			case 4:
				strFormat = String.format(getString(R.string.FileView_Category_Caption),
						getString(R.string.MtoM_Tab_Caption_Document));
				tv_Path.setText(strFormat);
				ll_filePath.setVisibility(View.GONE);
				break;
			case 5:
				strFormat = String.format(getString(R.string.FileView_Category_Caption),
						getString(R.string.MtoM_Tab_Caption_APK));
				tv_Path.setText(strFormat);
				ll_filePath.setVisibility(View.GONE);
				break;
			}
			// Queues a load for the category with sort 0; the handler reads it after the messages
			// queued above.
			handler.sendMSGUpdateFilelist(nCategory, 0);
		} catch (Exception ex) {
			ex.getLocalizedMessage();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 1 is the DetailGalleryActivity started from onItemClick; the checked
		// positions are collected first because clearCheck resets every flag, the checked-path
		// list and the size total.
		if (requestCode == 1) {
			// 현재 adapter에 있는 리스트 정보 가져와서 다시 복구 하기
			List<FileItem> alTemp = adapter.getAll();
			List<Integer> alCheck = new ArrayList<Integer>();

			// 1. 복구 할 정보 가져 오기
			for (int i = 0; i < alTemp.size(); i++) {
				if (alTemp.get(i).isCheck()) {
					alCheck.add(i);
				}
			}

			adapter.clearCheck();

			// 2. 복구
			for (int i = 0; i < alCheck.size(); i++) {
				FileItem fileItem = adapter.getItem(alCheck.get(i));
				fileItem.setCheck(true);
				adapter.getList_Checked().add(fileItem.getAbsolutePath());
				adapter.addCheckedTotalSize(fileItem.length());
			}

			// Tabs 1 and 3 show date sections, so the per-day and overall check states are
			// recalculated after the rebuild.
			if (nCurrentTab == 1 || nCurrentTab == 3) {
				adapter.isAllDayCheck();
				adapter.isAllCheck();
			}
			adapter.notifiCheckedTotalSize();
			adapter.notifyDataSetChanged();
		}
	}

	// Grid and section use four columns, list and APK use one; section and APK sort the data and
	// rebuild headers first, and APK mode hides the toggle. The adapter is set again so the list
	// is rebound under the new layout, then the mode is saved for the current tab.
	private void setListMode(int nToggleFlag) {
		ib_Listmode.setVisibility(View.VISIBLE);
		// Resets the check-all tag to false; the button image is not redrawn here.
		ib_CheckAll.setTag(false);
		if (nToggleFlag == BaseFileAdapter.MODE.GRIDVIEW.ordinal()) {
			GridLayoutManager manager = new GridLayoutManager(mActivity, 4);
			adapter.setMode(BaseFileAdapter.MODE.GRIDVIEW.ordinal());
			recycle_upload.setLayoutManager(manager);
			adapter.setLayoutManager(manager);

		} else if (nToggleFlag == BaseFileAdapter.MODE.LISTVIEW.ordinal()) {
			GridLayoutManager manager = new GridLayoutManager(mActivity, 1);
			adapter.setMode(BaseFileAdapter.MODE.LISTVIEW.ordinal());
			recycle_upload.setLayoutManager(manager);
			adapter.setLayoutManager(manager);

		} else if (nToggleFlag == BaseFileAdapter.MODE.SECTION.ordinal()) {
			GridLayoutManager manager = new GridLayoutManager(mActivity, 4);
			// Sorting first is needed because setSection only groups neighbouring items with the
			// same date.
			Collections.sort(contentData, FileItemCompareUtil.sectionAsc);
			adapter.setSectionData(setSection());
			adapter.setMode(BaseFileAdapter.MODE.SECTION.ordinal());
			adapter.isSelectionCheck();
			recycle_upload.setLayoutManager(manager);
			adapter.setLayoutManager(manager);
		} else if (nToggleFlag == BaseFileAdapter.MODE.APK.ordinal()) {
			GridLayoutManager manager = new GridLayoutManager(mActivity, 1);
			Collections.sort(contentData, FileItemCompareUtil.sectionAsc);
			adapter.setSectionData(adapter.setAPKSection(mActivity, contentData));
			adapter.setMode(BaseFileAdapter.MODE.APK.ordinal());
			adapter.isSelectionCheck();
			recycle_upload.setLayoutManager(manager);
			adapter.setLayoutManager(manager);
			ib_Listmode.setVisibility(View.GONE);
		}

		recycle_upload.setAdapter(adapter);
		nCurrentListModeFlag = nToggleFlag;
		SharedPreferenceUtil.getInstance().setTab(mActivity, nCurrentTab, nToggleFlag);
		setListModeButtonState(nCurrentListModeFlag);
	}

	// Builds one header per run of consecutive items sharing a day, counting items per run; for
	// days A, A, B this yields headers (2, A) and (1, B). An empty list gives an empty header
	// list, and a first item of length zero makes the method return null.
	private List<HeaderDomain> setSection() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-M-d");
		int contentCnt = 0;
		List<HeaderDomain> alContent = new ArrayList<HeaderDomain>();
		String lastDate = "";
		if (contentData.size() > 0) {
			FileItem item = contentData.get(0);
			if (item.length() == 0) {
				alContent = null;
			} else {
				for (int i = 0; i < contentData.size(); i++) {
					String fileDate = "";
					// A positive date-taken value is preferred; otherwise the file's last-modified
					// time decides the day.
					if (contentData.get(i).getDateTaken() > 0) {
						fileDate = format.format(contentData.get(i).getDateTaken()).toString();
					} else {
						fileDate = format.format(contentData.get(i).lastModified()).toString();
					}
					if (!fileDate.equals(lastDate)) { // lastDate랑 다르다.
						// Closes the previous run before starting a new date; the check skips the
						// empty run before the first item.
						if (contentCnt > 0) {
							alContent.add(new HeaderDomain(contentCnt, false, lastDate));
							contentCnt = 0;
						}
						lastDate = fileDate;
					}
					contentCnt++;
				}
				// Adds the final run, which the loop never closes itself.
				if (contentCnt > 0) {
					alContent.add(new HeaderDomain(contentCnt, false, lastDate));
				}

			}
		}
		return alContent;
	}

	// The icon shows the mode a tap will switch to: grid and section show the list icon, every
	// other mode shows the grid icon.
	private void setListModeButtonState(int nListMode) {

		if (BaseFileAdapter.MODE.GRIDVIEW.ordinal() == nListMode
				|| BaseFileAdapter.MODE.SECTION.ordinal() == nListMode)
		{
			ib_Listmode.setImageResource(R.drawable.btn_selector_listmode_blue);
		} else {
			ib_Listmode.setImageResource(R.drawable.btn_selector_gridmode_blue);
		}
	}

	// Any directory in the selection blocks the whole upload with a dialog; otherwise a progress
	// dialog is shown, the button is disabled until onCreateRequest, and sendFileid runs.
	private void startUpload() {

		isSended = false;

		boolean isHasFolder = false;
		for (int i = 0; i < FileIDActivity.selectSendFileIDList.size(); i++) {

			velvato.jiran.com.velvato.data.FileItem manageItem = FileIDActivity.selectSendFileIDList
					.get(i);
			FileItem item = new FileItem(manageItem.getPath());
			if (item.isDirectory()) {
				isHasFolder = true;
				break;
			}
		}
		if (isHasFolder == true) {
			DialogOneButtonUtil.getInstance().showFileIDNoSupportFolder(mActivity, null, null);
		} else {
			if (pDlg != null && pDlg.isShowing()) {
				pDlg.dismiss();
				pDlg = null;
			}
			pDlg = ProgressDialog.show(mActivity, null, getString(R.string.Cloud_Upload_Running));
			btn_Upload.setEnabled(false);

			sendFileid();
		}
	}

	@Override
	public void onItemClick(int position) {
		if (adapter != null) {
			if (adapter.getItem(position) != null) {
				if (adapter.getItem(position).isDot()) {
					adapter.clearCheck();
					adapter.setParentFile(adapter.getParentFile().getParentFile());
					String strParentPath = adapter.getParentFile().getAbsolutePath();
					handler.sendMSGUpdateFilelist(strParentPath);
				} else if (adapter.getItem(position).exists() == false) {
					Toast.makeText(mActivity, mActivity.getString(R.string.non_alive_file), Toast.LENGTH_SHORT).show();
				} else if (adapter.getItem(position).isDirectory()) {
					adapter.clearCheck();
					adapter.setParentFile((adapter.getItem(position)));
					handler.sendMSGUpdateFilelist(adapter.getItem(position).getAbsolutePath());
				} else {
					FileTypeUtil fileTypeUtil = new FileTypeUtil();
					int flag_FileType = fileTypeUtil.getFilyType(adapter.getItem(position));
					// For type 26 it tries to launch the package named in the archive; with no
					// launch intent, addFlags throws and the catch opens the file through
					// FileManager instead.
					if (flag_FileType == 26) {
						try {
							PackageInfo packageInfo = mActivity.getPackageManager()
									.getPackageArchiveInfo(adapter.getItem(position).getAbsolutePath(), 1);
							if (packageInfo != null) {
								ApplicationInfo appInfo = packageInfo.applicationInfo;
								Intent intent = mActivity.getPackageManager()
										.getLaunchIntentForPackage(appInfo.packageName);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							}
						} catch (Exception e) {
							e.getStackTrace();
							try {
								FileManager.getInstance().executeFile(mActivity,
										adapter.getItem(position).getAbsolutePath(),
										getString(R.string.FileView_FileExecute_Error));
							} catch (Exception e2) {
								e2.getStackTrace();
							}
						}
					} else if (nCurrentTab != 1 && !(nCurrentTab == 0 && flag_FileType == 21)) {
						FileManager.getInstance().executeFile(mActivity, adapter.getItem(position).getAbsolutePath(),
								getString(R.string.FileView_FileExecute_Error));
					} else {
						DetailGalleryActivity.data = adapter.getAll();
						Intent intent = new Intent(mActivity, DetailGalleryActivity.class);
						intent.putExtra("position", position);
						startActivityForResult(intent, 1);
					}
				}
				adapter.isAllCheck();
			}

		}
	}

	@Override
	public void onStartLoadFilelist() {
		if (pDlg != null && pDlg.isShowing()) {
			pDlg.dismiss();
			pDlg = null;
		}

		try {
			pDlg = ProgressDialog.show(mActivity, null, getString(R.string.FileView_FileList_Load_Mobile));
		} catch (Exception e) {
		}
	}

	@Override
	public void onFinishLoadFilelist(String strPath, int nTotalFileCount) {
		try {
			if (pDlg != null && pDlg.isShowing()) {
				pDlg.dismiss();
				pDlg = null;
			}
		} catch (Exception e) {
		}
		if (nCurrentTab == 0) {
			tv_Path.setText(strPath);
			MyApplication.getInstance().setStrCurrentMobilePath(strPath);
		}
		if (nCurrentListModeFlag == BaseFileAdapter.MODE.SECTION.ordinal()) {
			adapter.setSectionData(setSection());
			recycle_upload.setAdapter(adapter);
		} else if (nCurrentListModeFlag == BaseFileAdapter.MODE.APK.ordinal()) {
			adapter.setSectionData(adapter.setAPKSection(mActivity, contentData));
			recycle_upload.setAdapter(adapter);
		}
		handler.sendMSGButtonState(strPath);

	}

	@Override
	public void onCheckedChange(int nSelectedCount, int nTotalCount, long nSelectedFileSize) {
		handler.sendMSGCheckState(nSelectedCount, nTotalCount, nSelectedFileSize);

		if (nSelectedCount > 0) {
			setMobileBtnState(View.VISIBLE);
		} else {
			setMobileBtnState(View.GONE);
		}

		if (nSelectedCount > 0) {
			setMobileBtnState(View.VISIBLE);
		} else {
			setMobileBtnState(View.GONE);
		}
	}

	@Override
	public void onTotalProgress(String target, int idx, long nCurrentSize, long nTotalSize) {
		Log.d("FileTransferDialog", "onTotalProgress");
		if (transferDialog != null && transferDialog.isShowing()) {
			transferDialog.setProgress(target, idx, nCurrentSize, nTotalSize, null);
		}
	}

	@Override
	public void onTotalFinish(int idx, long nTotalSize) {
		if (transferDialog != null && transferDialog.isShowing()) {
			transferDialog.setFinish(false, false);
		}

		long time = System.currentTimeMillis() - nStartTime;
		AlertDialog.Builder dlg = new AlertDialog.Builder(mActivity);
		dlg.setMessage(time + "ms");
	}

	@Override
	public void onTotalError(String target, int idx, long nCurrentSize, long nTotalSize) {
		if (transferDialog != null && transferDialog.isShowing()) {
			transferDialog.setFinish(true, false);
		}
	}

	@Override
	public void onResponse(final FileIDConnectResult connectResult, final String strFileid) {
		Log.e("KHY", "isSuccess 2: " + isUseAppend);
		if (isTcpConnect == false) {

			Log.e("KHY", "onTouch() isUseAppend: 서버경유 " + isUseAppend);

			if (isUseAppend == true) {
				// The title change is posted to the main looper so the dialog is updated on the UI
				// thread, whichever thread delivers this callback.
				Handler mHandler = new Handler(Looper.getMainLooper());
				mHandler.post(new Runnable() {
					public void run() {
						if (transferDialog != null) {
							transferDialog.setTitle(
									getString(R.string.HomeView_ConnectingMode_Server_TransferMode));
						}
					}
				});

				SkipListTaskParams skipListTaskParam = new SkipListTaskParams();
				// 262144 bytes is 256 KiB, the same buffer size used by every task and stream in
				// this class.
				skipListTaskParam.setBufsize(262144);
				skipListTaskParam.setFileid(strFileid);
				LanguageUtil.Language lang = LanguageUtil.getInstance().getLanguage(mActivity); // 다국어
				skipListTaskParam.setLang(lang);

				SkipListTask skipListTask = new SkipListTask(new SkipListTaskListener() {
					@Override
					public void onSkipListResult(SkipListTaskResult result) {
						Map<Integer, Long> skipItemList = result.getItemList();
						// The skip map from the server is passed on so the send task can leave out
						// data it lists.
						startSendOnPush(sendTask, connectResult.getHost(), strFileid, skipItemList);
					}

					@Override
					public void onSkipListRequest() {
					}
				});

				// From API 11 on, AsyncTask runs tasks one at a time by default, so the thread
				// pool executor lets this task run alongside the other running tasks.
				if (android.os.Build.VERSION.SDK_INT >= 11)
					skipListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							new SkipListTaskParams[] { skipListTaskParam });
				else
					skipListTask.execute(new SkipListTaskParams[] { skipListTaskParam });

			} else {
				startSendOnPush(sendTask, connectResult.getHost(), strFileid, null);
			}
		}
	}

	// Collects names and sizes of the selected files and requests a file ID if the total fits the limit
	public void sendFileid() {
		// Totals and the send list restart empty on every call, so a retry does not add onto the
		// previous attempt.
		m_nTotalFileSize = 0;
		realtimeFilelist = new ArrayList<>();

		try {
			long nAble = FlyingFileConst.MAX_SENDING_SIZE;
			ParamFileInfo filenames = new ParamFileInfo();
			ParamFileInfo filesizes = new ParamFileInfo();
			for (int i = 0; i < FileIDActivity.selectSendFileIDList.size(); i++) {
				velvato.jiran.com.velvato.data.FileItem manageItem = FileIDActivity.selectSendFileIDList
						.get(i);
				FileItem item = new FileItem(manageItem.getPath());

				// Directories are left out of every list; startUpload has already refused
				// selections that contain one.
				if (item.isDirectory() == false) {					
					m_nTotalFileSize += item.length();
					String temp = item.getName();

					// Decomposed (NFD) names are converted to composed form (NFC); a plain ASCII
					// name counts as both, so normalizing it changes nothing.
					boolean isNeedNormalize = Normalizer.isNormalized(temp, Normalizer.Form.NFD);
					if (isNeedNormalize == true) {
						temp = Normalizer.normalize(temp, Normalizer.Form.NFC);
					}

					// APK files are announced under their app label plus ".apk", with newlines
					// removed; the source paths are set to the archive so loadLabel can read the
					// label from an uninstalled package.
					if (item.getAbsolutePath().toLowerCase().endsWith(".apk")) {
						PackageInfo packageInfo = mActivity.getPackageManager()
								.getPackageArchiveInfo(item.getAbsolutePath(), 1);
						if (packageInfo != null) {
							ApplicationInfo appInfo = packageInfo.applicationInfo;
							if (android.os.Build.VERSION.SDK_INT >= 8) {
								appInfo.sourceDir = item.getAbsolutePath();
								appInfo.publicSourceDir = item.getAbsolutePath();
							}
							CharSequence appName = packageInfo.applicationInfo.loadLabel(mActivity.getPackageManager());
							String str = appName.toString();
							str = str.replace("\n", "");
							temp = str + ".apk";
						}
					}

					filenames.addString(temp);
					filesizes.addLong(item.length());
					realtimeFilelist.add(item);
				}					
			}

			// The comparison is strict, so a total exactly equal to MAX_SENDING_SIZE is refused;
			// the refusal closes the dialogs, re-enables the button and shows the storage-limit
			// dialog.
			if (nAble > m_nTotalFileSize) {
				sendFileId2(false, filenames, filesizes);
			} else {
				if (transferDialog != null && transferDialog.isShowing()) {
					transferDialog.dismiss();
				}
				if (pDlg != null && pDlg.isShowing()) {
					pDlg.dismiss();
					pDlg = null;
				}
				btn_Upload.setEnabled(true);
				long nMaxSize = SharedPreferenceUtil.getInstance().getMaxStorage(mActivity);
				DialogOneButtonUtil.getInstance().showLackOfStorageSize(mActivity, nMaxSize, null, null);
			}
		} catch (Exception e) {
		}
	}

	// Picks a free local port and sends the file names and sizes, account, language, secure flag
	// and append flag to the server; the single caller passes false for isSecure. The reply
	// arrives in onCreateResponse.
	private void sendFileId2(boolean isSecure, ParamFileInfo filenames, ParamFileInfo filesizes) {
		int port = Common.getInstance().findFreePort();

		StatusRealtimeParams params = new StatusRealtimeParams(LanguageUtil.getInstance().getLanguage(mActivity),
				SharedPreferenceUtil.getInstance().getAccount(mActivity), null, isSecure, filenames, filesizes);

		params.setAppend(isUseAppend);
		params.setnBufsize(262144);

		FileidRealtimeTask task = new FileidRealtimeTask(this, Common.getInstance().getMobileIp(mActivity), port,
				FlyingFileConst.UDP_VERSION);

		if (android.os.Build.VERSION.SDK_INT >= 11)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new StatusRealtimeParams[] { params });
		else
			task.execute(new StatusRealtimeParams[] { params });
	}

	@Override
	public void onCreateRequest() {
		btn_Upload.postDelayed(new Runnable() {
			@Override
			public void run() {
				btn_Upload.setEnabled(true);
			}

		}, 1000);
	}

	@Override
	public void onCreateResponse(RealtimeResult result) {
		try {
			Log.e("KHY", "onCreateResponse()");

			if (mActivity != null) {
				if (pDlg != null && pDlg.isShowing()) {
					pDlg.dismiss();
					pDlg = null;
				}

				if (result != null && result.isSuccess()) {
					final String fileid = result.getFileid();

					try {
						// A new SendTask is built for each file ID, because an AsyncTask can only
						// be executed once; the old session is shut down first.
						if (sendTask != null) {
							sendTask.shutdownSession();
						}
					} catch (Exception e2) {
					}
					sendTask = new SendTask(this, mActivity.getPackageManager());
					sendTask.setFileid(fileid);

					// Runs on the accept thread: it gives the accepted socket to the send task,
					// records whether TCP succeeded, retitles the dialog for direct mode, and on
					// success sends with an empty host string.
					setFileIDTcpConnectCallback(new FileIDTcpConnectCallback() {
						@Override
						public void onConnectTcp(boolean isConnect) {
							Log.d("KHY", "isSuccess Callback: " + isConnect);
							sendTask.setSocket(socket);
							isTcpConnect = isConnect;

							Handler mHandler = new Handler(Looper.getMainLooper());
							mHandler.post(new Runnable() {
								public void run() {
									if (transferDialog != null) {
										try {
											transferDialog.setTitle(getString(
													R.string.HomeView_ConnectingMode_Direct_TransferMode));
										} catch (Exception e) {
										}
									}
								}
							});

							if (isConnect == true)
								startSendOnPush(sendTask, "", fileid, null);
						}
					});

					Log.e("KHY", "result.getPort(): " + result.getPort());
					// Waits for the receiver's direct connection on the port returned by the
					// server; this runs on its own thread while the dialog is being built.
					isConnectServer(result.getPort(), sendTask);

					// Keeps the screen on for the transfer; the dismiss listener below clears the
					// flag.
					mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					if (transferDialog != null && transferDialog.isShowing()) {
						transferDialog.dismiss();
					}

					// A fresh dialog is created for every file ID so no listeners carry over from
					// an earlier attempt.
					transferDialog = new FileTransferDialog(mActivity, 0, false, true);
					transferDialog.show();
					transferDialog.setTitle(getString(R.string.Dialog_FileDownload_Title));
					String dlgForm = getString(R.string.Cloud_Dialog_Init_Ment);
					if (transferDialog != null) {
						transferDialog.setProgressFileCnt(0, realtimeFilelist.size(), dlgForm);
					}
					NetworkChangeReceiver.setChangeListener(this);
					if (transferDialog != null) {
						transferDialog.setnTotalCount(realtimeFilelist.size());
						transferDialog.setRealTime(true);
					}

					// Tapping the file ID copies it to the clipboard: newer SDKs use the content
					// ClipboardManager and older ones the legacy text ClipboardManager.
					transferDialog.setFileID(result.getFileid(), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (Build.VERSION.SDK_INT > 11) {
								try {
									ClipboardManager clipboardManager = (ClipboardManager) mActivity
											.getSystemService(Context.CLIPBOARD_SERVICE);
									ClipData clip = ClipData.newPlainText("LABEL", fileid);
									clipboardManager.setPrimaryClip(clip);
									Toast.makeText(mActivity, "클립보드에 저장하였습니다.", Toast.LENGTH_SHORT).show();
								} catch (Exception ex) {
								}
							} else {
								android.text.ClipboardManager clipboardManager = (android.text.ClipboardManager) mActivity
										.getSystemService(Context.CLIPBOARD_SERVICE);
								clipboardManager.setText(fileid);
								Toast.makeText(mActivity, "클립보드에 저장하였습니다.", Toast.LENGTH_SHORT).show();
							}
						}
					});

					// Cancel before sending starts: the session is shut down on a worker thread,
					// sockets are closed, the server is told to cancel and delete the file ID, and
					// the activity finishes; startSendOnPush replaces this listener once sending
					// starts.
					transferDialog.setOnCancelListener(getString(R.string.Caption_Button_Cancel),
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									new Thread(new Runnable() {
										public void run() {
											sendTask.shutdownSession();
										}
									}).start();

									Log.e("KHY", "Oncancel3 isTcpConnect: " + isTcpConnect);

									transferDialog.setFinish(true, true);
									transferDialog.dismiss();
									transferDialog = null;
									fileIDConnectTask.stopTask();

									try {
										if (socket != null) {
											socket.close();
											socket = null;
										}

										if (svrsocket != null) {
											svrsocket.close();
											svrsocket = null;
										}
									} catch (Exception e) {
										e.printStackTrace();
									}

									CancelTaskParams cancelTaskParam = new CancelTaskParams();
									cancelTaskParam.setFileid(fileid);
									cancelTaskParam.setLang(LanguageUtil.getInstance().getLanguage(mActivity));

									CancelTask cancelTask = new CancelTask(null);
									if (android.os.Build.VERSION.SDK_INT >= 11)
										cancelTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
												new CancelTaskParams[] { cancelTaskParam });
									else
										cancelTask.execute(new CancelTaskParams[] { cancelTaskParam });

									LanguageUtil.Language lang = LanguageUtil.getInstance().getLanguage(mActivity); // 다국어
									FileidDel_RealtimeTaskParams param = new FileidDel_RealtimeTaskParams(fileid, lang);
									param.setnBufsize(262144);
									FileidDel_RealtimeTask fileidDelTask = new FileidDel_RealtimeTask(null);

									if (Build.VERSION.SDK_INT >= 11)
										fileidDelTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
												new FileidDel_RealtimeTaskParams[] { param });
									else
										fileidDelTask.execute(new FileidDel_RealtimeTaskParams[] { param });

									getActivity().finish();
								}
							});

					// Close only dismisses the dialog and finishes the activity.
					transferDialog.setOnCloseListener(getString(R.string.Caption_Button_Close), new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							transferDialog.dismiss();
							transferDialog = null;
							getActivity().finish();
						}
					});

					// Clears keep-screen-on and finishes the activity; startSendOnPush swaps in
					// its own dismiss listener when sending begins.
					transferDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface arg0) {
							mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							getActivity().finish();
						}
					});

					// Connect FileID
					Log.e("KHY", "onTouch() isTcpConnect: " + isTcpConnect);
					// The connect task starts only after every dialog listener is set, because its
					// onResponse callback may use them; it always runs on the thread pool
					// executor.
					fileIDConnectTask = new FileIDConnectTask(this, getActivity(), fileid,
							LanguageUtil.getInstance().getLanguage(mActivity));
					fileIDConnectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

				} else {
					// Failure path: the transfer dialog is closed before the error is shown.
					if (transferDialog != null && transferDialog.isShowing()) {
						transferDialog.dismiss();
						transferDialog = null;
					}

					String strTitle = getString(R.string.dialog_title_file_send);

					if (result == null)
						DialogOneButtonUtil.getInstance().showDialog(mActivity, strTitle,
								getString(R.string.fileid_server_notconnect), null, null);
					else
						DialogOneButtonUtil.getInstance().showDialog(mActivity, strTitle, result.getMsg(), null, null);
				}
			}
		} catch (Exception ex) {
		}
	}

	// FileID보내기 시작
	private void startSendOnPush(final SendTask sendTask, String host, final String strFileid,
			Map<Integer, Long> skipList) {
		// Requires a transfer dialog, and runs the send task only if it has not already finished;
		// both the direct callback and the relay path come here.
		if (transferDialog != null) {
			if (sendTask != null && sendTask.getStatus() != AsyncTask.Status.FINISHED) {
				SendRealtimeParams params = new SendRealtimeParams(LanguageUtil.getInstance().getLanguage(mActivity),
						SharedPreferenceUtil.getInstance().getAccount(mActivity), strFileid, realtimeFilelist, host,
						m_nTotalFileSize);

				params.setnBufsize(262144);
				// A null skip list, as on the direct path and on the relay path without append, is
				// passed through unchanged.
				params.setSkipList(skipList);

				if (android.os.Build.VERSION.SDK_INT >= 11)
					sendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							new SendRealtimeParams[] { params });
				else
					sendTask.execute(new SendRealtimeParams[] { params });

				// Once sending has begun, the connect task is stopped so the relay path does not
				// also start a send.
				if (fileIDConnectTask != null) {
					fileIDConnectTask.stopTask();
				}

				// Cancel during sending: unlike the earlier listener, it keeps the dialog open
				// with the success count and leaves the activity running, and it closes sockets
				// only when the link is direct.
				transferDialog.setOnCancelListener(getString(R.string.Caption_Button_Cancel), new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						new Thread(new Runnable() {
							public void run() {
								sendTask.shutdownSession();
							}
						}).start();


						Log.e("KHY", "Oncancel1 isTcpConnect: " + isTcpConnect);
						if (isTcpConnect == true) {
							isTcpConnect = false;
							try {
								if (socket != null && socket.isConnected() == true) {
									socket.close();
									socket = null;
								}
								if (svrsocket != null) {
									svrsocket.close();
									svrsocket = null;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						LanguageUtil.Language lang = LanguageUtil.getInstance().getLanguage(mActivity); // 다국어
						CancelTaskParams cancelTaskParam = new CancelTaskParams();
						cancelTaskParam.setFileid(strFileid);
						cancelTaskParam.setLang(lang);

						CancelTask cancelTask = new CancelTask(null);
						if (android.os.Build.VERSION.SDK_INT >= 11)
							cancelTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
									new CancelTaskParams[] { cancelTaskParam });
						else
							cancelTask.execute(new CancelTaskParams[] { cancelTaskParam });

						// Passes the count of completed files so the finished dialog can report
						// partial progress.
						Log.d("CloudUploadFragment", "onClick - nSuccessedCnt : " + nSuccessedCnt);
						transferDialog.setFinish(true, true, nSuccessedCnt);

						if (fileIDConnectTask != null) {
							fileIDConnectTask.stopTask();
						}
					}
				});

				// On dismiss, the shared DialogTwoButton instance is cleared and the server is
				// asked to delete the file ID.
				transferDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						DialogTwoButton.instance = null;

						LanguageUtil.Language lang = LanguageUtil.getInstance().getLanguage(mActivity); // 다국어
						FileidDel_RealtimeTaskParams param = new FileidDel_RealtimeTaskParams(strFileid, lang);
						param.setnBufsize(262144);
						FileidDel_RealtimeTask fileidDelTask = new FileidDel_RealtimeTask(null);

						if (Build.VERSION.SDK_INT >= 11)
							fileidDelTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
									new FileidDel_RealtimeTaskParams[] { param });
						else
							fileidDelTask.execute(new FileidDel_RealtimeTaskParams[] { param });

					}
				});
			}
		}
	}

	// Waits for the receiver's direct TCP connection and exchanges the skip list and crypt flag
	private void isConnectServer(final int port, final SendTask sendtask) {
		// Handshake over the accepted socket: a 4-byte big-endian file count; if it is positive, a
		// 4-byte length and that many bytes of UTF-8 skip list; then one OS-type byte, answered
		// with one crypt-flag byte. A count of 3 followed by a length of 20 reads 20 more bytes.
		// Short reads and negative values raise IOException.
		new Thread(new Runnable() {
			public void run() {
				try {
					byte[] bfileCnt = new byte[4];
					byte[] bfileListLength = new byte[4];

					svrsocket = new ServerSocket();
					svrsocket.bind(new InetSocketAddress(port));
					// Blocks until the receiver connects; closing svrsocket from a cancel makes
					// accept throw, which leads to the catch and a false callback.
					socket = svrsocket.accept();
					socket.setKeepAlive(true);
					Log.e("KHY", "이야 소캣 들어 온다~~!");

					BufferedInputStream bis = new BufferedInputStream(
							socket.getInputStream(), 262144);
					BufferedOutputStream bos = new BufferedOutputStream(
							socket.getOutputStream(), 262144);

					if (!new TcpUtil().recv(bfileCnt.length, bis, bfileCnt)) {
						throw new IOException("ECONNRESET");
					} else {
						int fileCnt = UnitTransfer.getInstance().byteArrayToInt(bfileCnt, ByteOrder.BIG_ENDIAN);
						Log.e("KHY", "fileCnt: " + fileCnt);
						if (fileCnt < 0) {
							throw new IOException("ECONNRESET");
						}

						if (fileCnt > 0) {

							if (!new TcpUtil().recv(bfileListLength.length, bis, bfileListLength)) {
								throw new IOException("ECONNRESET");
							} else {
								int fileListLength = UnitTransfer.getInstance().byteArrayToInt(bfileListLength,
										ByteOrder.BIG_ENDIAN);
								Log.e("KHY", "fileListLength: " + fileListLength);
								if (fileListLength < 0) {
									throw new IOException("ECONNRESET");
								}

								byte[] bfileList;
								try {
									// An impossible allocation for a huge advertised length
									// becomes the same IOException as a short read.
									bfileList = new byte[fileListLength];
								} catch (OutOfMemoryError oom) {
									throw new IOException("ECONNRESET");
								}

								if (!new TcpUtil().recv(bfileList.length, bis, bfileList)) {
									throw new IOException("ECONNRESET");
								} else {
									String SkipfileList = new String(bfileList, "UTF-8");
									Log.e("KHY", "SkipfileList: " + SkipfileList);
									sendtask.setSkipfileList(SkipfileList);
								}
							}
						}
					}

					byte[] bOsType = new byte[1];
					if (!new TcpUtil().recv(bOsType.length, bis, bOsType)) {
						throw new IOException("ECONNRESET");
					}

					int intOsType = (int) bOsType[0];

					boolean isCrypt = SharedPreferenceUtil.getInstance().getCrypt(getActivity());
					byte[] bType = new byte[1];
					bType[0] = (isCrypt == true) ? (byte) 0x01 : (byte) 0x00;
					// OS type 2 turns encryption off whatever the preference says; the decision is
					// stored on the send task before the reply byte is written.
					if (intOsType == 2) {
						bType[0] = (byte) 0x00;
					}
					sendTask.setCrypt(bType[0] == (byte) 0x01 ? true : false);
					Log.d("KHY", "[FileID Send] isCrypt : " + isCrypt + " intOsType : " + intOsType);
					try {
						ByteBuffer bBuf = ByteBuffer.allocate(bType.length);
						bBuf.put(bType);
						bos.write(bBuf.array(), 0, bBuf.array().length);
						bos.flush();

					} catch (Exception e) {
						e.printStackTrace();
						return;
					}

					// The success callback is what starts the direct send, through
					// startSendOnPush.
					if (fileIDTcpConnectCallback != null) {
						fileIDTcpConnectCallback.onConnectTcp(true);
					}
				} catch (final Exception e) {
					e.printStackTrace();

					// Any failure reports false and closes the listening socket so the port is
					// released.
					if (fileIDTcpConnectCallback != null) {
						fileIDTcpConnectCallback.onConnectTcp(false);
					}

					try {
						if (svrsocket != null) {
							svrsocket.close();
							svrsocket = null;
						}
					} catch (Exception ex) {
					}

					Log.e("KHY", "여긴 Catch인데 ㅜㅜ");
				}
			}
		}).start();
	}

	@Override
	public void onSendRequest(long nTotalFileSize) {
		Log.d("aa", "aa");
		FileIDActivity.isTransfer = true;
		nSuccessedCnt = 0;
		Log.d("CloudUploadFragment", "onSendRequest - nSuccessedCnt : " + nSuccessedCnt);
		if (transferDialog != null && transferDialog.isShowing()) {
			transferDialog.setProgress(null, 0, 0, nTotalFileSize, null);
		}
		isTransferring = true;
	}

	@Override
	public void onServerLog(boolean isDirect, long sendingSize) {

	}

	@Override
	public void onSendFinish(int jumpCnt) {

		try {
			FileIDActivity.isTransfer = false;

			if (isTcpConnect == true) {
				isTcpConnect = false;
				try {
					if (socket != null && socket.isConnected() == true) {
						socket.close();
						socket = null;
					}

					if (svrsocket != null) {
						svrsocket.close();
						svrsocket = null;
					}
				} catch (Exception e) {
				}
			}

			ProcessExitUtil.getInstance().setTempSendTask(null);

			if (mActivity != null) {
				if (transferDialog != null && transferDialog.isShowing()) {
					transferDialog.setJumpCnt(jumpCnt);
					transferDialog.setFinish(false, false);
					transferDialog.show();

					if (transferDialog.isCheck()) {
						transferDialog.dismiss();
						getActivity().finish();
					}

				}

				// By this point setCategory or setListMode has set the tag, so the Boolean cast is
				// expected to succeed.
				boolean isCheckAll = (Boolean) ib_CheckAll.getTag();
				if (isCheckAll) {
					ib_CheckAll.setTag(false);
					ib_CheckAll.setImageBitmap(bitmap_Uncheck);
				}

				adapter.clearCheck();
				adapter.notifyDataSetChanged();

				nSuccessedCnt = 0;
				isTransferring = false;
				NetworkChangeReceiver.setChangeListener(null);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mActivity = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (fileIDConnectTask != null) {
			fileIDConnectTask.stopTask();
		}
	}

	@Override
	public void onSendError(int jumpCnt) {
		FileIDActivity.isTransfer = false;
		if (isTcpConnect == true) {
			isTcpConnect = false;
			try {
				if (socket != null && socket.isConnected() == true) {
					socket.close();
					socket = null;
				}

				if (svrsocket != null) {
					svrsocket.close();
					svrsocket = null;
				}
			} catch (Exception e) {
			}
		}
		Log.d("CloudUploadFragment", "onSendError() - nSuccessedCnt : " + nSuccessedCnt);
		if (transferDialog != null && transferDialog.isShowing()) {
			transferDialog.setJumpCnt(jumpCnt);
			transferDialog.setFinish(true, false, nSuccessedCnt);
		}
		isTransferring = false;
		NetworkChangeReceiver.setChangeListener(null);
	}

	@Override
	public void onSendProgress(int idx, long currentSize, long maxSize, String target) {
		if (transferDialog != null && transferDialog.isShowing()) {
			transferDialog.setProgress(target, idx, currentSize, maxSize, null);
			nSuccessedCnt = idx;

			if (nSuccessedCnt < 0) {
				nSuccessedCnt = 0;
			}
		}
	}

	@Override
	public void onOneFileComplete(int idx, long currentSize, long maxSize, String target) {
		FileIDActivity.isTransfer = false;
		if (transferDialog != null && transferDialog.isShowing()) {
			transferDialog.setProgress(target, idx, currentSize, maxSize, null);
		}

		Log.d("CloudUploadFragment", "onOneFileComplete - nSuccessedCnt : " + nSuccessedCnt);
		nSuccessedCnt++;
	}

	// Files confirmed sent in the current transfer; it is reset at each send request and after
	// finish.
	private int nSuccessedCnt = 0;

	@Override
	public void onChangeNetwork(int nFlag) {
		switch (nFlag) {
		case NetworkChangeReceiver.FLAG_NETWORK_DISCONNECTED:
			NetworkChangeReceiver.setChangeListener(null);
			if (transferDialog != null && transferDialog.isShowing() && transferDialog.isFinish() == false) {
				if (isTransferring == true) {

					new Thread(new Runnable() {
						public void run() {
							if(sendTask != null) {
								sendTask.shutdownSession();
							}
						}
					}).start();

					transferDialog.setFinish(true, false);
					fileIDConnectTask.stopTask();
				} else {
					DialogOneButtonUtil.getInstance().showFileIDNetworkError(mActivity, null, null);
					transferDialog.setFinish(true, false);
					transferDialog.dismiss();
					transferDialog = null;
					fileIDConnectTask.stopTask();
				}
			}
			break;
		}
	}

	// Created on the main thread in onCreateView, so its messages run there in the order they were
	// sent; the Bundle's "flag" entry picks the action.
	public class CloudUploadFragmentHandler extends Handler {
		public static final int FLAG_UPDATE_FILELIST = 1;
		public static final int FLAG_PROGRESS_DIALOG_SHOW = 2;
		public static final int FLAG_UPDATE_CHECK_STATE = 4;
		public static final int TYPE_UI_CHANGE_FILEVIEW_BUTTONSTATE = 5;

		@Override
		public void handleMessage(Message msg) {

			try {
				Bundle data = msg.getData();
				// Missing int keys read as 0, so a button-state message looks like category 0 and
				// a path message without a sort uses sort 0.
				int nFlag = data.getInt("flag");
				int nCategory = data.getInt("category");
				int nSortMode = data.getInt("sort");

				switch (nFlag) {
				case FLAG_UPDATE_FILELIST:

					// For folder loads it walks up to the nearest existing ancestor, so a deleted
					// folder still lists; if /a/b/c is gone but /a/b exists, /a/b is listed.
					if (nCategory == 0) {
						String strPath = data.getString("path");
						File file = new File(strPath);
						while (file.exists() == false) {
							file = file.getParentFile();
						}
						strPath = file.getAbsolutePath();

						if (android.os.Build.VERSION.SDK_INT >= 11)
							new ExplorerTask(mActivity, adapter, strPath, nCategory, nSortMode, true)
									.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						else
							new ExplorerTask(mActivity, adapter, strPath, nCategory, nSortMode, true).execute();

					} else {
						// Category loads ignore the requested sort and pass no path, with the
						// final flag false instead of true.
						nSortMode = 0;
						if (android.os.Build.VERSION.SDK_INT >= 11)
							new ExplorerTask(mActivity, adapter, null, nCategory, nSortMode, false)
									.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						else
							new ExplorerTask(mActivity, adapter, null, nCategory, nSortMode, false).execute();

					}
					break;
				case FLAG_UPDATE_CHECK_STATE:
					int nCheckCnt = data.getInt("selected");
					long nCheckSize = data.getLong("size");
					nSelectedFileCount = nCheckCnt;

					// With items selected it shows the count and a readable size; with none it
					// hides the summary.
					if (nCheckCnt > 0) {
						tv_FileInformation.setVisibility(View.VISIBLE);

						String strFormat = getString(R.string.FileList_Format_FileCount);

						String strSize = UnitTransfer.getInstance().memoryConverse2(nCheckSize);
						strFormat = String.format(strFormat, nSelectedFileCount, strSize);
						tv_FileInformation.setText(strFormat);
					} else {
						tv_FileInformation.setVisibility(View.GONE);
					}

					break;
				// The received-folder shortcut is shown only on tabs 0 and 5, and only when the
				// listed path is not already received storage; the button bar follows the
				// adapter's checked count.
				case TYPE_UI_CHANGE_FILEVIEW_BUTTONSTATE:
					FileIDUploadFragment.this.setMobileBtnState(View.GONE);
					FileIDUploadFragment.this.btn_ReceivedFile.setVisibility(View.GONE);

					String path = data.getString("path");
					if (path != null
							&& (path.equals(MyApplication.getInstance().getReceivedStorage(mActivity)) == false)) {
						if (nCurrentTab != 4 &&
						   nCurrentTab != 1 &&
						   nCurrentTab != 2 &&
						   nCurrentTab != 3) {
							FileIDUploadFragment.this.btn_ReceivedFile.setVisibility(View.VISIBLE);
						}
						else {
							FileIDUploadFragment.this.btn_ReceivedFile.setVisibility(View.GONE);
						}
					} else {
						FileIDUploadFragment.this.btn_ReceivedFile.setVisibility(View.GONE);
					}

					if (adapter != null) {
						if (adapter.getList_Checked().size() > 0) {
							FileIDUploadFragment.this.setMobileBtnState(View.VISIBLE);
						} else {
							FileIDUploadFragment.this.setMobileBtnState(View.GONE);
						}
					}

					break;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			super.handleMessage(msg);
		}

		/**
		 * Each helper packs its values into a new Message and queues it, so the work runs later on
		 * the handler's thread rather than inside the caller.
		 */
		public void sendMSGUpdateFilelist(int nCategory, int sort) {
			Bundle data = new Bundle();
			data.putInt("flag", FLAG_UPDATE_FILELIST);
			data.putInt("category", nCategory);
			data.putInt("sort", sort);

			Message msg = new Message();
			msg.setData(data);
			sendMessage(msg);
		}

		/**
		 * Path loads are always tagged as category 0 and carry no sort, which the handler then
		 * reads as 0.
		 */
		public void sendMSGUpdateFilelist(String strPath) {
			Bundle data = new Bundle();
			data.putInt("flag", FLAG_UPDATE_FILELIST);
			data.putString("path", strPath);
			data.putInt("category", 0);

			Message msg = new Message();
			msg.setData(data);
			sendMessage(msg);
		}

		/**
		 * The selected count and size drive the summary text; the total count is packed alongside
		 * them.
		 */
		public void sendMSGCheckState(int nSelected, int nTotal, long nCheckSize) {
			Bundle data = new Bundle();
			data.putInt("flag", FLAG_UPDATE_CHECK_STATE);
			data.putInt("selected", nSelected);
			data.putInt("total", nTotal);
			data.putLong("size", nCheckSize);

			Message msg = new Message();
			msg.setData(data);
			sendMessage(msg);
		}

		/**
		 * The path is compared with received storage to decide whether the shortcut button
		 * appears.
		 */
		public void sendMSGButtonState(String strPath) {
			Bundle data = new Bundle();
			data.putInt("flag", TYPE_UI_CHANGE_FILEVIEW_BUTTONSTATE);
			data.putString("path", strPath);
			Message msg = new Message();
			msg.setData(data);
			sendMessage(msg);
		}
	}
}
