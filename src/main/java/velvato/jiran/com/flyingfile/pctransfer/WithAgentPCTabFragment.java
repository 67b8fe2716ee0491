/*
 * Shows the file listing of a connected PC agent, lets the user move through its folders and
 * downloads the chosen files, and decides how a file that already exists locally is received.
 * loadFileList records the path, clears the adapter and starts a FileListGetRequestAsyncTask that
 * gets this fragment as its callback. The request callbacks then drive one shared progress dialog
 * and feed chunks of entries into the adapter. mCurrentPath, beforeFilelist and beforePath hold
 * the state that a cancelled load restores. The duplicate-file flags are reset by each download
 * and are read by onFileAppendReceive for every existing file in that batch.
 */
package velvato.jiran.com.flyingfile.pctransfer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.provider.DocumentFile;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import velvato.jiran.com.flyingfile.BaseFlyingFileFragment;
import velvato.jiran.com.flyingfile.callback.CustomScrollListener;
import velvato.jiran.com.flyingfile.callback.WithAgentPCTabFragmentCallback;
import velvato.jiran.com.flyingfile.config.FileTransfer;
import velvato.jiran.com.flyingfile.dialog.DialogOneButton;
import velvato.jiran.com.flyingfile.dialog.DialogOneButtonUtil;
import velvato.jiran.com.flyingfile.dialog.DialogThreeButton;
import velvato.jiran.com.flyingfile.dialog.DialogTwoButton;
import velvato.jiran.com.flyingfile.dialog.DialogTwoButtonUtil;
import velvato.jiran.com.flyingfile.dialog.FileProgressDialog;
import velvato.jiran.com.flyingfile.dialog.TwoButtonDialogCancelCallback;
import velvato.jiran.com.flyingfile.dialog.TwoButtonDialogCheckboxCallback;
import velvato.jiran.com.flyingfile.dialog.TwoButtonDialogOKCallback;
import velvato.jiran.com.flyingfile.dialog.WifiChangeDialog;
import velvato.jiran.com.flyingfile.model.DomainFileInfo;
import velvato.jiran.com.flyingfile.model.FileInfoItem_PC;
import velvato.jiran.com.flyingfile.pctransfer.adapter.PCFilelistAdapter;
import velvato.jiran.com.flyingfile.pctransfer.job.FileReceiveJobRequestMobile;
import velvato.jiran.com.flyingfile.pctransfer.service.BackgroundService;
import velvato.jiran.com.flyingfile.pctransfer.task.FileListGetRequestAsyncTask;
import velvato.jiran.com.flyingfile.pctransfer.task.FileListGetRequestAsyncTaskParams;
import velvato.jiran.com.flyingfile.pctransfer.udp.UDPMessageRequestFactory;
import velvato.jiran.com.flyingfile.util.AutoSendingUtil;
import velvato.jiran.com.flyingfile.util.DocumentUtil;
import velvato.jiran.com.flyingfile.util.FileManager;
import velvato.jiran.com.flyingfile.util.FileTransferUtil;
import velvato.jiran.com.flyingfile.util.Log;
import velvato.jiran.com.flyingfile.util.SharedPreferenceUtil;
import velvato.jiran.com.velvato.MyApplication;
import velvato.jiran.com.velvato.R;
import velvato.jiran.com.velvato.settings.MyFileSettings;

/**
 * The fragment is its own button listener, list item listener and file-list callback. Nearly every
 * method casts getActivity() to WithAgentActivity and reads its backgroundService, so the host
 * activity must be of that type.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class WithAgentPCTabFragment extends BaseFlyingFileFragment implements View.OnClickListener, PCFilelistAdapter.OnItemClickListener, WithAgentPCTabFragmentCallback, AbsListView.OnScrollListener {
    RecyclerView recycle_upload;
    PCFilelistAdapter adapter;
    LinearLayout tv_PCNoConnected;
    public Context mMainContext;
    private SwipeRefreshLayout swiperefresh;
    /**
     * The one progress dialog tracked for file-list loading. Every path that replaces or closes it
     * first dismisses a showing dialog and sets the field to null, so it is null whenever no load
     * dialog is being shown.
     */
    ProgressDialog pDlg_FileRequest = null;

    /**
     * Returns the load dialog as it stands, which is null after any of the dismiss paths below
     * have run.
     */
    public ProgressDialog getFileRequestProgressDialog() {
        return pDlg_FileRequest;
    }

    /**
     * Replaces the tracked dialog without dismissing the old one, so a caller that swaps in a new
     * dialog must close the previous one itself.
     */
    public void setFileRequestProgressDialog(ProgressDialog pDlg_FileRequest) {
        this.pDlg_FileRequest = pDlg_FileRequest;
    }

    /**
     * Running count of list entries received for the current request. onFileRequestStart resets it
     * to 0 and onFileRequestProgress adds each increment, so chunks of 50 and then 30 make the
     * dialog read 50 and then 80.
     */
    int mLoadedFilelistCnt = 0;

    Bitmap checkboxImg_Checked;
    Bitmap checkboxImg_UnChecked;

    TextView tv_Path;
    LinearLayout ll_TopButtonLayout;
    Button btn_MyComputer;
    Button btn_MyDocument;
    Button btn_Download;
    private ImageView list_bottom_menu_sort;

    /**
     * Wraps the folder currently being listed. It stays null until the first loadFileList or
     * cancel restore, and the pull-to-refresh, the finish callback and the up-entry click all
     * dereference it.
     */
    FileInfoItem_PC mCurrentPath = null;
    /**
     * True once the user has ticked the duplicate dialog's checkbox, or a stored per-agent choice
     * was found. While it is true, later existing files in the same batch are handled without
     * asking.
     */
    boolean isFileAppendDialogCheckBox = false;
    /**
     * Chooses the path used for every remembered duplicate. True sends the local file length as
     * the offset and opens the stream in append mode. False sends offset 0 and opens a truncating
     * stream.
     */
    boolean isFileAppendForce = false;

    /**
     * Keeps the context that the sort dialog and onBackPressed inflate from and cast.
     * setRetainInstance keeps this instance, and so its fields, across activity recreation.
     */
    public WithAgentPCTabFragment(Context context) {
        mMainContext = context;
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Both lists are recreated with each view. contentData is handed to the adapter below.
        // beforeFilelist keeps the last received chunk for the Cancel button in
        // onFilelistRequestAbleCancel.
        contentData = new ArrayList<>();
        beforeFilelist = new ArrayList<>();
        View result = inflater.inflate(R.layout.flyingfile_fragment_pcfilelist, container, false);
        this.tv_Path = (TextView) result.findViewById(R.id.TextView_Path);
        this.ll_TopButtonLayout = (LinearLayout) result.findViewById(R.id.LinearLayout_PC_MyButton);
        this.btn_MyComputer = (Button) result.findViewById(R.id.Button_MyComputer);
        this.btn_MyDocument = (Button) result.findViewById(R.id.Button_MyDocument);

        this.recycle_upload = (RecyclerView) result.findViewById(R.id.recycle_upload);
        this.tv_PCNoConnected = (LinearLayout) result.findViewById(R.id.TextView_PC_NoConnected);

        swiperefresh = (SwipeRefreshLayout) result.findViewById(R.id.swiperefresh);
        swiperefresh.setColorSchemeResources(R.color.notice_title_color);
        swiperefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is stopped at once because loading progress is shown by the
                // request dialog instead. A reload only happens when a session exists and reports
                // connected, and it reuses mCurrentPath, so a load must already have begun.
                swiperefresh.setRefreshing(false);
                WithAgentActivity parent = (WithAgentActivity) getActivity();
                if (parent.backgroundService != null) {
                    if (parent.backgroundService.getSessionInformation() != null) {
                        if (parent.backgroundService.getSessionInformation().isConnect() == true) {
                            loadFileList(mCurrentPath.getStr_FileAbsolutePath());
                        }
                    }
                }
            }
        });
        SharedPreferenceUtil.getInstance().getSort(getActivity(), 0);
        this.btn_Download = (Button) result.findViewById(R.id.Button_Download);
        list_bottom_menu_sort = ( ImageView ) result.findViewById( R.id.list_bottom_menu_sort );
        list_bottom_menu_sort.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogSetSort();
            }
        } );

        this.checkboxImg_Checked = BitmapFactory.decodeResource(getResources(), R.drawable.ic_check_box_accent);
        this.checkboxImg_UnChecked = BitmapFactory.decodeResource(getResources(), R.drawable.ic_check_box_outline_blank_grey);


        this.adapter = new PCFilelistAdapter(getActivity(), R.layout.flyingfile_view_filelist_item, this, contentData);
        // A grid layout with a span count of 1 lays the entries out as a single column.
        GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 1);
        recycle_upload.setLayoutManager(mLayoutManager);
        recycle_upload.setAdapter(this.adapter);

        this.btn_MyComputer.setOnClickListener(this);
        this.btn_MyDocument.setOnClickListener(this);
        this.adapter.setOnItemClickListener( this );

        this.recycle_upload.addOnScrollListener(new CustomScrollListener(getActivity()));

        recycle_upload.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            }


        });

        this.btn_Download.setOnClickListener(this);

        // The Download button starts hidden. onChangedFileListSelectedState shows it only while at
        // least one entry is checked.
        dismissFloatingActionMenu();

        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // The two path buttons jump to the agent's top level or to its received folder. The
        // Download button sends every checked entry.
        switch (v.getId()) {
            case R.id.Button_MyComputer:
                myComputer();
                break;
            case R.id.Button_MyDocument:
                myDocument();
                break;
            case R.id.Button_Download: {
                WithAgentActivity parent = (WithAgentActivity) getActivity();
                if (parent != null) {
                    // The session's auto-sending mode is reset to 0 before a manual download
                    // starts. For the selected agent, the stored receive list is cleared by
                    // passing null.
                    if (parent.backgroundService != null) {
                        // 2: 제외
                        // 1: 덮어쓰기
                        // 0: 물음
                        parent.backgroundService.getSessionInformation().setAutoSending(0);

                        if (parent.backgroundService.getSelectedAgentInfo() != null) {
                            if (parent.backgroundService.getSelectedAgentInfo().getStrMac() != null) {
                                AutoSendingUtil.getInstance().setReceiveList(parent.backgroundService, parent.backgroundService.getSelectedAgentInfo().getStrMac(), null);
                            }
                        }
                    }
                }
                // download resets both duplicate flags, so this batch asks again about existing
                // files unless a stored per-agent choice applies.
                download(adapter.getCheckAll(), false);

                //자동파일전송 변수 초기화
                WifiChangeDialog.isAutoSending = false;
                break;
            }
        }
    }

    @Override
    public void onChangedPath(final String strCurrentPath) {
        // The UI work is posted to the UI thread, so this can be called from the request callbacks
        // as well as from loadFileList. A null path or the "root" sentinel shows the My Computer
        // caption and clears the application-wide transfer path. Any other path is shown as is and
        // stored there.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ((strCurrentPath != null) && !strCurrentPath.equals("root")) {
                    tv_Path.setText(strCurrentPath);
                    MyApplication.getInstance().setStrCurrentPCPathForFileTransfer(strCurrentPath);
                } else {
                    tv_Path.setText(getString(R.string.Fileview_My_Computer));
                    MyApplication.getInstance().setStrCurrentPCPathForFileTransfer(null);
                }

                // Inside a folder, only the button back to the top level is shown. At "root", only
                // the button to the received folder is shown. So calling this with "root" hides
                // MyComputer and shows MyDocument.
                if (strCurrentPath != null && !strCurrentPath.equals("root")) {
                    btn_MyComputer.setVisibility(View.VISIBLE);
                    btn_MyDocument.setVisibility(View.GONE);
                } else {
                    btn_MyComputer.setVisibility(View.GONE);
                    btn_MyDocument.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * utility : file list selected state change callback
     */
    @Override
    public void onChangedFileListSelectedState(final int nSelectedCnt, final long nSelectedSize) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A selection count above zero shows the Download button. A count of zero hides
                // it. The total size is not used here.
                if (nSelectedCnt > 0) {
                    showFloatingActionMenu();
                } else {
                    dismissFloatingActionMenu();
                }
            }
        });
    }

    @Override
    public void onChangedFileListTotalState(int nTotalCnt, long nTotalSize) {

    }

    @Override
    public void onChangedFileListTotalState() {

    }

    @Override
    public void onFileRequestStart() {
        // Starts a new load: the counter goes back to 0, and the message is formatted with that 0.
        // Any load dialog still showing is closed before a new one is opened.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String strDlgMSG = getString(R.string.FileView_FileList_Load);

                mLoadedFilelistCnt = 0;

                strDlgMSG = String.format(strDlgMSG, mLoadedFilelistCnt);

                if (pDlg_FileRequest != null) {
                    if (pDlg_FileRequest.isShowing() == true) {
                        pDlg_FileRequest.dismiss();
                        pDlg_FileRequest = null;
                    }
                }
                // An exception from creating or showing the dialog is only logged, and the field
                // then keeps what it held before this step.
                try {
                    pDlg_FileRequest = ProgressDialog.show(getActivity(), null, strDlgMSG);
                } catch (Exception e) {
                    Log.d("aa", "aa" + e.toString());
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each dialog class keeps a static instance. Any that is still open is dismissed here so
        // it does not outlive this fragment's view.
        if (DialogOneButton.instance != null)
            DialogOneButton.instance.dismiss();
        if (DialogTwoButton.instance != null)
            DialogTwoButton.instance.dismiss();
        if (DialogThreeButton.instance != null)
            DialogThreeButton.instance.dismiss();
    }

    @Override
    public void onFileRequestError() {
    }

    @Override
    public void onFileRequestTimeout() {
        // A timeout prompt is only shown while the session still reports connected. Its OK button
        // calls init, which clears the screen and reloads the session's current path. Any
        // exception in this block, such as a detached activity, skips the prompt silently.
        try {
            WithAgentActivity parent = (WithAgentActivity) getActivity();
            if (parent.backgroundService.getSessionInformation() != null) {
                if (parent.backgroundService.getSessionInformation().isConnect() == true) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TwoButtonDialogOKCallback okBtnCallback = new TwoButtonDialogOKCallback() {
                                @Override
                                public void onOK(DialogTwoButton dialog) {
                                    init();
                                }
                            };
                            DialogTwoButtonUtil.getInstance().showFileListTimeout(getActivity(), okBtnCallback, null, null);
                        }
                    });
                }
            }
        } catch (Exception e) {
        }

        // The load dialog is closed on the UI thread whether or not the prompt was shown. The
        // check itself runs on the calling thread.
        try {
            if (pDlg_FileRequest != null) {
                if (pDlg_FileRequest.isShowing() == true) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            pDlg_FileRequest.dismiss();
                            pDlg_FileRequest = null;
                        }
                    });
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onFileRequestInformation(String strPath) {
    }

    @Override
    public void onFileRequestFinish() {
        // The outer try covers a detached fragment, where getActivity() would return null.
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (pDlg_FileRequest != null) {
                            if (pDlg_FileRequest.isShowing() == true) {
                                pDlg_FileRequest.dismiss();
                                pDlg_FileRequest = null;
                            }
                        }
                    } catch (Exception e) {
                    }
                    // beforePath is only updated after a request completes. A later cancelled load
                    // therefore returns to the last folder that finished loading.
                    beforePath = mCurrentPath.getStr_FileAbsolutePath();
                }
            });

        } catch (Exception e) {
        }
    }

    @Override
    public void onFileRequestProgress(int cnt) {
        // cnt is the size of this increment, not a total. The sum is kept here and the message is
        // updated only while the dialog is showing.
        mLoadedFilelistCnt += cnt;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (pDlg_FileRequest != null) {
                        if (pDlg_FileRequest.isShowing() == true) {
                            String strDlgMSG = getString(R.string.FileView_FileList_Load);

                            String strMsg = String.format(strDlgMSG, mLoadedFilelistCnt);
                            pDlg_FileRequest.setMessage(strMsg);
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    private ArrayList<FileInfoItem_PC> contentData = null;
    private List<FileInfoItem_PC> beforeFilelist = null;
    /**
     * Path of the last fully loaded folder, written by onFileRequestFinish and restored by the
     * Cancel button.
     */
    private String beforePath = null;
    /**
     * Failure callback of the most recent download. Each download call replaces it.
     */
    private UDPMessageRequestFactory.MessageSendJobCallback currentMsgSendJobCallback = null;

    @Override
    public void onFilelistRequestAbleCancel(char sequence) {

        // Replaces the plain load dialog with one that has a Cancel button, keeping the current
        // count in its message. The sequence argument is not read here.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String strDlgMSG = getString(R.string.FileView_FileList_Load);
                strDlgMSG = String.format(strDlgMSG,
                        mLoadedFilelistCnt);

                try {
                    if (pDlg_FileRequest != null) {
                        if (pDlg_FileRequest.isShowing() == true) {
                            pDlg_FileRequest.dismiss();
                            pDlg_FileRequest = null;
                        }
                    }
                } catch (Exception e) {
                }
                try {
                    pDlg_FileRequest = new ProgressDialog(getActivity());
                    pDlg_FileRequest.setMessage(strDlgMSG);
                    // The back key cannot dismiss this dialog, so only the Cancel button closes
                    // it.
                    pDlg_FileRequest.setCancelable(false);
                    String btnCaptionCancel = getString(R.string.Caption_Button_Cancel);
                    pDlg_FileRequest.setButton(DialogInterface.BUTTON_NEGATIVE, btnCaptionCancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel puts the last received chunk back into the adapter, and both
                            // branches add the same items. The path caption, mCurrentPath and the
                            // session's current path are then set back to beforePath. Restoring
                            // the caption before the session path keeps the screen and the session
                            // on the same folder.
                            if (beforeFilelist != null) {
                                if (Build.VERSION.SDK_INT >= 11) {
                                    adapter.addAll(beforeFilelist);
                                } else {
                                    for (int i = 0; i < beforeFilelist.size(); i++)
                                        adapter.add(beforeFilelist.get(i));
                                }
                                adapter.notifyDataSetChanged();
                            }

                            if (beforePath != null) {
                                onChangedPath(beforePath);
                                mCurrentPath = new FileInfoItem_PC();
                                mCurrentPath.setStr_FileAbsolutePath(beforePath);
                                WithAgentActivity parent = (WithAgentActivity) getActivity();
                                parent.backgroundService.getSessionInformation().setCurrentPath(beforePath);
                            }
                        }
                    });
                    pDlg_FileRequest.show();
                } catch (Exception e) {
                    Log.d("aa", "aa");
                }
            }
        });
    }


    @Override
    public void onFileRequestChunk(final List<FileInfoItem_PC> itemList) {
        // Chunks that arrive after the fragment has been detached are dropped, because there is no
        // activity to post to.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (Build.VERSION.SDK_INT >= 11) {
                            adapter.addAll(itemList);
                        } else {
                            for (int i = 0; i < itemList.size(); i++)
                                adapter.add(itemList.get(i));
                        }
                        adapter.notifyDataSetChanged();

                        // The whole list is sorted again after every chunk, so the order follows
                        // the sort settings even while entries are still arriving.
                        reSort();

                        // beforeFilelist is refilled with this chunk only, so after several chunks
                        // it holds the items of the latest one.
                        beforeFilelist.clear();
                        beforeFilelist.addAll(itemList);
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    public void reset() {
    }

    /**
     * @param job            중복 파일 여부 callback을 받을 Job
     * @param info           파일 정보
     * @param localFile      작성할 파일
     * @param isForceSending 덮어 씌우기 여부
     */
    @Override
    public void onFileAppendReceive(final BackgroundService service, final FileReceiveJobRequestMobile job, final BufferedOutputStream bos, final File localFile, final FileInfoItem_PC info, boolean isForceSending) {
        // For UDP version 2 or above with a forced send, a stored per-agent choice preloads the
        // flags. Any value above 0 marks the choice as remembered, and 1 selects the append path.
        // For example, a stored 2 sets the checkbox flag true and force false, which leads to the
        // offset-0 thread below.
        if (service.getSessionInformation().getUdpVersion() >= 2 && isForceSending && service != null) {
            if (service.getSelectedAgentInfo() != null) {
                if (service.getSelectedAgentInfo().getStrMac() != null) {
                    int allCheckState = AutoSendingUtil.getInstance().getRecvAll(service, service.getSelectedAgentInfo().getStrMac());

                    if (allCheckState > 0) {
                        isFileAppendDialogCheckBox = true;
                        isFileAppendForce = allCheckState == 1 ? true : false;
                    }
                }
            }
        }

        //기존에 선택을 한 경우 -> 자동으로 처리
        if (isFileAppendDialogCheckBox) {

            // A remembered choice is applied without a dialog. processStep1Send and the opening of
            // the stream run on a new thread, off the thread that delivered this callback.
            if (isFileAppendForce) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The offset is the existing local length, and isForceSending false
                            // makes the stream append. A 4,000-byte partial file therefore gets
                            // the remaining bytes written after byte 4,000. A null result cancels
                            // the job's socket and stops.
                            DomainFileInfo fileinfo = job.processStep1Send(bos, info, localFile.getAbsolutePath(), localFile.length());
                            if (fileinfo == null) { job.processSocketcancel(); return; }
                            File file = fileinfo.getFile();
                            getOutputStream(service, job, file, false);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }

            else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Offset 0 with isForceSending true opens a truncating stream. The
                            // stream is opened on the file that processStep1Send returns, not on
                            // localFile.
                            DomainFileInfo fileinfo = job.processStep1Send(bos, info, localFile.getAbsolutePath(), 0);
                            if (fileinfo == null) { job.processSocketcancel(); return; }
                            File file = fileinfo.getFile();
                            getOutputStream(service, job, file, true);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        } else {
            // The dialog needs a visible screen. In the background, the offset-0 path at the end
            // of this method is taken without asking.
            if (isForeground() == true) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String strFileName = info.getFileName();

                        TwoButtonDialogOKCallback okBtnCallback = new TwoButtonDialogOKCallback() {
                            @Override
                            public void onOK(DialogTwoButton dialog) {
                                // OK with the checkbox ticked remembers the append choice and
                                // stores 1 for this agent when the UDP version is 2 or above.
                                // Without the tick it stores 0, so the next existing file asks
                                // again. Either way, this file then takes the append path.
                                if (isFileAppendDialogCheckBox) {
                                    isFileAppendForce = true;

                                    // 2: 제외
                                    // 1: 덮어쓰기
                                    // 0: 물음
                                    if (service.getSessionInformation().getUdpVersion() >= 2) {
                                        if (service.getSelectedAgentInfo() != null) {
                                            if (service.getSelectedAgentInfo().getStrMac() != null) {
                                                AutoSendingUtil.getInstance().putRecvAll(getActivity(), service.getSelectedAgentInfo().getStrMac(), 1);
                                            }
                                        }
                                    }
                                } else {
                                    // 2: 제외
                                    // 1: 덮어쓰기
                                    // 0: 물음
                                    if (service.getSessionInformation().getUdpVersion() >= 2) {
                                        if (service.getSelectedAgentInfo() != null) {
                                            if (service.getSelectedAgentInfo().getStrMac() != null) {
                                                AutoSendingUtil.getInstance().putRecvAll(getActivity(), service.getSelectedAgentInfo().getStrMac(), 0);
                                            }
                                        }
                                    }
                                }

                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            DomainFileInfo fileinfo = job.processStep1Send(bos, info, localFile.getAbsolutePath(), localFile.length());
                                            if (fileinfo == null) { job.processSocketcancel(); return; }
                                            File file = fileinfo.getFile();
                                            getOutputStream(service, job, file, false);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                }).start();
                            }
                        };

                        TwoButtonDialogCancelCallback cancelBtnCallback = new TwoButtonDialogCancelCallback() {
                            @Override
                            public void onCancel(DialogTwoButton dialog) {
                                // Cancel also runs on a new thread. A ticked checkbox remembers
                                // force false and stores 2. An unticked one stores 0. The file is
                                // then received from offset 0 into a truncated stream.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isFileAppendDialogCheckBox) {
                                            isFileAppendForce = false;

                                            // 2: 제외
                                            // 1: 덮어쓰기
                                            // 0: 물음
                                            if (service.getSessionInformation().getUdpVersion() >= 2 && service != null) {
                                                if (service.getSelectedAgentInfo() != null) {
                                                    if (service.getSelectedAgentInfo().getStrMac() != null) {
                                                        AutoSendingUtil.getInstance().putRecvAll(getActivity(), service.getSelectedAgentInfo().getStrMac(), 2);
                                                    }
                                                }
                                            }
                                        } else {
                                            // 2: 제외
                                            // 1: 덮어쓰기
                                            // 0: 물음
                                            if (service.getSessionInformation().getUdpVersion() >= 2 && service != null) {
                                                if (service.getSelectedAgentInfo() != null) {
                                                    if (service.getSelectedAgentInfo().getStrMac() != null) {
                                                        AutoSendingUtil.getInstance().putRecvAll(getActivity(), service.getSelectedAgentInfo().getStrMac(), 0);
                                                    }
                                                }
                                            }
                                        }

                                        try {
                                            DomainFileInfo fileinfo = job.processStep1Send(bos, info, localFile.getAbsolutePath(), 0);
                                            if (fileinfo == null) { job.processSocketcancel(); return; }
                                            File file = fileinfo.getFile();
                                            getOutputStream(service, job, file, true);

                                            // jump 데이터 저장
                                            if (service.getSessionInformation().getUdpVersion() >= 2) {
                                                // For UDP version 2 or above, the remote absolute
                                                // path is recorded against the local file that was
                                                // actually written, which can differ from localFile.
                                                AutoSendingUtil.getInstance().putRecvJump(service, service.getSelectedAgentInfo().getStrMac(), info.getStr_FileAbsolutePath(), fileinfo.getFile().getAbsolutePath());
                                            }
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();
                            }
                        };

                        TwoButtonDialogCheckboxCallback checkBoxCallback = new TwoButtonDialogCheckboxCallback() {
                            @Override
                            public void onCheck(DialogTwoButton dialog, boolean isCheck) {
                                // The checkbox state is kept as it changes. The OK and Cancel
                                // handlers read it, and so do later calls to this method until
                                // download resets it.
                                isFileAppendDialogCheckBox = isCheck;
                            }
                        };

                        // The dialog shows only the file name of the existing file. The three
                        // callbacks above carry all the follow-up work.
                        DialogTwoButtonUtil.getInstance().showFileAppendReceive(getActivity(),
                                strFileName, okBtnCallback, cancelBtnCallback, checkBoxCallback, null);
                    }
                });
            } else {
                // No visible screen: the choice cannot be asked, so the file is received from
                // offset 0 into a truncating stream.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            DomainFileInfo fileinfo = job.processStep1Send(bos, info, localFile.getAbsolutePath(), 0);
                            if (fileinfo == null) { job.processSocketcancel(); return; }
                            File file = fileinfo.getFile();
                            getOutputStream(service, job, file, true);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Opens the stream the receive job writes into and hands it over with setFileOutputStream. A
     * plain file stream is used unless storage is an external tree URI, in which case the document
     * is reached through DocumentFile. isForceSending true always starts the file empty, and false
     * appends.
     */
    public void getOutputStream(BackgroundService service, FileReceiveJobRequestMobile job, File localFile, boolean isForceSending) {
        //URI관련
        File file_uri = null;
        DocumentFile newFile_uri = null;
        DocumentFile pickedDir = null;
        String path = null;
        String fileName_uri = null;

        if (FileManager.getInstance().isExternelURI(service)) {
            try {
                String str_uri = SharedPreferenceUtil.getInstance().getMobileDefaultUri(service);
                Uri uri = Uri.parse(str_uri);

                pickedDir = DocumentFile.fromTreeUri(service, uri);

                // Turns the canonical local path into a name relative to the default mobile path
                // and rebuilds the full path from it. For example, a default of /s/Down and a file
                // /s/Down/a/b.txt give fileName_uri /a/b.txt and path /s/Down/a/b.txt. Replacing
                // "//" covers a default that ends in a slash.
                fileName_uri = localFile.getCanonicalPath().replace(SharedPreferenceUtil.getInstance().getMobileDefaultPath(service), "").replace("//", "/");
                path = SharedPreferenceUtil.getInstance().getMobileDefaultPath(service) + fileName_uri;
                path = path.replace("//", "/");
                file_uri = new File(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        OutputStream fos = null;

        try {
            //URI경로가 없을 시
            if (file_uri == null) {
                // FileOutputStream's append argument is the inverse of isForceSending, so false
                // appends and true truncates.
                fos = new FileOutputStream(localFile, isForceSending == false);
            }
            //URI사용 시
            else {
                newFile_uri = DocumentUtil.getDocumentFile(service, path);

                //파일이 존재할 경우 이어 붙어야함.
                if (file_uri.exists() == true) {
                    //덮어 씌우기 시엔 초기화 해야함.
                    if (isForceSending == true) {
                        // The ContentResolver mode "wt" truncates an existing document, and "wa"
                        // appends to it, matching the two cases of the plain stream.
                        fos = service.getContentResolver().openOutputStream(newFile_uri.getUri(), "wt");
                    }
                    //이어받기 시엔 파일 이어 붙어야함.
                    else {
                        fos = service.getContentResolver().openOutputStream(newFile_uri.getUri(), "wa");
                    }
                }
                //존재하지 않을 시 새폴더 생성하면 초기화
                else {
                    // A missing file is created directly under the picked tree with the relative
                    // name and a wildcard MIME type, then opened with the default write mode.
                    newFile_uri = pickedDir.createFile("*/*", fileName_uri);
                    fos = service.getContentResolver().openOutputStream(newFile_uri.getUri());
                }
            }
        } catch (Exception e) {
        }

        // If every open attempt threw, the exception is swallowed and the job receives null.
        job.setFileOutputStream(fos);
    }

    private void showFloatingActionMenu() {
        // Visibility is only changed when it differs, so repeated selection callbacks do not
        // re-set an unchanged button.
        if (btn_Download.getVisibility() == View.GONE) {
            btn_Download.setVisibility(View.VISIBLE);
        }
    }

    private void dismissFloatingActionMenu() {
        if (btn_Download.getVisibility() == View.VISIBLE) {
            btn_Download.setVisibility(View.GONE);
        }
    }

    /**
     * Unchecks every entry, redraws the list on the UI thread, then reports the adapter's new
     * selection count and size so the Download button follows.
     */
    public void selectAllclear() {
        adapter.selectAll(false);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });

        onChangedFileListSelectedState(adapter.getCurrentSelectedItemCnt(), adapter.getCurrentSelectedItemSize());
    }

    /**
     * Sends a list of entries. Resetting both duplicate flags first makes the first existing file
     * of this batch ask again, unless a stored per-agent choice is found. The agent MAC is read
     * with null checks and may stay null.
     */
    protected void download(final List<FileInfoItem_PC> dataList, final boolean isResending) {
        isFileAppendDialogCheckBox = false;
        isFileAppendForce = false;

        final WithAgentActivity parent = (WithAgentActivity) getActivity();
        String mac = null;
        if (parent.backgroundService != null) {
            if ( parent.backgroundService.getSelectedAgentInfo() != null){
                if ( parent.backgroundService.getSelectedAgentInfo().getStrMac() != null ){
                    mac = parent.backgroundService.getSelectedAgentInfo().getStrMac();
                }
            }
        }

        final String finalMac = mac;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                currentMsgSendJobCallback = new UDPMessageRequestFactory.MessageSendJobCallback() {
                    public void onSuccess(char sequence) {
                    }

                    // On a send failure, the running flag is cleared and the failure is logged. If
                    // files are still queued, the cancel notice is shown, and when a progress
                    // dialog instance exists the queue is emptied and the batch is stored for auto
                    // receiving.
                    public void onFailed(char sequence) {
                        FileTransferUtil.getInstance().setRunning(false);
                        Log.output("FileTransfer.txt", "[processFileWriteError] 파일전송 수행중 플래그 변경 시도 : FileReceiveJobRequestMobile.processFileWriteError()");

                        {
                            Queue<FileInfoItem_PC> q = FileTransfer.STATIC_qSelectedPCFile;

                            // Both branches end with break, so the body runs at most once. The
                            // loop only groups the exits.
                            while (true) {
                                try {
                                    if (q.isEmpty() == false) {
                                        FileInfoItem_PC item = null;

                                        try {
                                            FileTransfer.setDialogFileTransferCancel(FileTransferUtil.getInstance().getContext(), parent.backgroundService, getString(R.string.FileDialog_FileWriteFail), item, false);
                                            //자동수신 인 경우 복귀시킴
                                            if (FileProgressDialog.instance != null) {
                                                List<FileInfoItem_PC> data = new ArrayList<>();
                                                while (true) {
                                                    item = q.poll();
                                                    if (item == null) {
                                                        break;
                                                    } else {
                                                        data.add(item);
                                                    }
                                                }

                                                // The list stored is the full dataList given to
                                                // download, with receive index 0, so a resumed auto
                                                // receive starts from its first entry.
                                                AutoSendingUtil.getInstance().setReceiveList(getActivity(), finalMac, dataList);
                                                AutoSendingUtil.getInstance().putReceiveIdx(getActivity(), finalMac, 0);
                                                FileProgressDialog.instance.setAutoReady(getActivity());
                                            }
                                        } catch (Exception e) {
                                        }

                                        break;
                                    } else {
                                        break;
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                        // A reconnect is requested after every failure, whether or not anything
                        // was queued.
                        parent.backgroundService.reConnect();
                    }
                };

                // Starts the download with the failure callback above. If the transfer utility
                // reports a forced start, the download dialog for this agent's MAC is shown on the
                // UI thread.
                FileTransferUtil.getInstance().startPCFileDownload(getActivity(), parent.backgroundService, getActivity(), dataList, currentMsgSendJobCallback, new FileTransferUtil.forceStartListener() {
                    @Override
                    public void onForceStart() {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                FileTransferUtil.getInstance().showPCFileDownloadDialog(FileTransferUtil.getInstance().getContext(), parent.backgroundService, null, parent.backgroundService.getSelectedAgentInfo().getStrMac());
                            }
                        });
                    }
                }, false, isResending);
            }
        });
    }

    /**
     * Sends one file. Unlike the list version, the agent MAC is read without null checks, so an
     * agent must be selected. On failure, a one-item list is stored with index 0 and a reconnect
     * is requested.
     */
    private void download(final FileInfoItem_PC item, final boolean isResending) {
        isFileAppendDialogCheckBox = false;
        isFileAppendForce = false;

        final String mac = ((WithAgentActivity) getActivity()).backgroundService.getSelectedAgentInfo().getStrMac();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final WithAgentActivity parent = (WithAgentActivity) getActivity();
                currentMsgSendJobCallback = new UDPMessageRequestFactory.MessageSendJobCallback() {
                    public void onSuccess(char sequence) {
                    }

                    public void onFailed(char sequence) {
                        FileTransferUtil.getInstance().setRunning(false);
                        Log.output("FileTransfer.txt", "[processFileWriteError] 파일전송 수행중 플래그 변경 시도 : FileReceiveJobRequestMobile.processFileWriteError()");
                        try {
                            List<FileInfoItem_PC> data = new ArrayList<>();
                            data.add(item);
                            AutoSendingUtil.getInstance().setReceiveList(getActivity(), mac, data);
                            AutoSendingUtil.getInstance().putReceiveIdx(getActivity(), mac, 0);
                            ((WithAgentActivity) getActivity()).backgroundService.reConnect();
                        } catch (Exception e) {
                        }
                    }
                };

                FileTransferUtil.getInstance().startPCFileDownload(getActivity(), parent.backgroundService, getActivity(), item, currentMsgSendJobCallback, new FileTransferUtil.forceStartListener() {
                    @Override
                    public void onForceStart() {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                FileTransferUtil.getInstance().showPCFileDownloadDialog(FileTransferUtil.getInstance().getContext(), parent.backgroundService, null, parent.backgroundService.getSelectedAgentInfo().getStrMac());
                            }
                        });
                    }
                }, false, isResending);
            }
        });
    }

    private void myComputer() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // "root" is the sentinel for the agent's top level, which onChangedPath and
                // loadFileList both recognise.
                loadFileList("root");
            }
        });
    }

    private void myDocument() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WithAgentActivity parent = (WithAgentActivity) getActivity();
                // Opens the session's received folder. A null or empty value is turned into "root"
                // by loadFileList.
                loadFileList(parent.backgroundService.getSessionInformation().getReceivedPath());
            }
        });
    }

    private void loadFileList(String strPath) {
        WithAgentActivity parentFragment = null;
        try {
            parentFragment = (WithAgentActivity) getActivity();
        } catch (Exception e) {
        }

        // While the activity reports a file list is already being sent, only a notice is shown and
        // nothing is loaded.
        if (parentFragment != null && parentFragment.isFilelistSend() == true) {
            DialogOneButtonUtil.getInstance().showFilelistSending(getActivity(), null, null);
        } else {
            // A null path, an empty path and "root" all become "root". Any other string is
            // requested as given.
            if (strPath == null){
                strPath = "root";
            }
            else if (strPath.equals("") == true || strPath.equals("root") == true) {
                strPath = "root";
            }

            // The caption and mCurrentPath are updated before the request, and the adapter is
            // emptied on the UI thread, so chunks of the new folder are not mixed with the old
            // entries.
            onChangedPath(strPath);


            mCurrentPath = new FileInfoItem_PC();
            mCurrentPath.setStr_FileAbsolutePath(strPath);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.clear();
                }
            });

            final WithAgentActivity parent = (WithAgentActivity) getActivity();
            // The task gets this fragment as its callback. A failed send only requests a
            // reconnect.
            FileListGetRequestAsyncTask task = new FileListGetRequestAsyncTask(parent.backgroundService, this, new UDPMessageRequestFactory.MessageSendJobCallback() {
                public void onSuccess(char sequence) {
                }

                public void onFailed(char sequence) {
                    parent.backgroundService.reConnect();
                }
            });

            // The session's current path is set before the request runs, so init and a cancel
            // restore read back the folder being loaded.
            parent.backgroundService.getSessionInformation().setCurrentPath(strPath);
            FileListGetRequestAsyncTaskParams param = new FileListGetRequestAsyncTaskParams(strPath, parent.backgroundService);

            // On Honeycomb and above, the task runs on the thread pool executor instead of the
            // default serial one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
            } else {
                task.execute(param);
            }
        }
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void init() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    beforeFilelist.clear();

                    tv_Path.setText("");
                    btn_MyDocument.setVisibility(View.GONE);
                    btn_MyComputer.setVisibility(View.GONE);
                    dismissFloatingActionMenu();
                    adapter.clear();

                    WithAgentActivity parent = (WithAgentActivity) getActivity();
                    if (parent.backgroundService.getSessionInformation() != null) {
                        if (parent.backgroundService.getSessionInformation().isConnect() == true) {
                            tv_PCNoConnected.setVisibility(View.GONE);

                            loadFileList(parent.backgroundService.getSessionInformation().getCurrentPath());
                        } else {
                            tv_PCNoConnected.setVisibility(View.VISIBLE);
                        }
                    } else {
                        tv_PCNoConnected.setVisibility(View.VISIBLE);
                    }

                }
            });
        }
    }

    /**
     * The showing check runs on the calling thread. The dismiss and reset are posted to the UI
     * thread.
     */
    public void dismissProgressDialog() {
        if (pDlg_FileRequest != null) {
            if (pDlg_FileRequest.isShowing() == true) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pDlg_FileRequest.dismiss();
                        pDlg_FileRequest = null;
                    }
                });
            }
        }
    }

    public void reSort() {
        // Type 0 sorts by name, passing the reverse flag straight through as isAsc. Type 3 sorts
        // by date with that flag inverted. Any other type sorts by name with true. For example,
        // type 3 with reverse false calls sortDate(true), and type 0 with reverse false calls the
        // name sort with false.
        switch (MyFileSettings.getSortType()) {
            case 0:
                onSortNameConf(MyFileSettings.getSortReverse());
                break;
            case 3:
                onSortDateConf(MyFileSettings.getSortReverse() ? false : true);
                break;
            default:
                onSortNameConf( true );
                break;
        }
    }

    /**
     * Sorts with the adapter's Windows-style name comparison and redraws the whole list.
     */
    public void onSortNameConf(boolean isAsc) {
        adapter.sortLikeWindowsFileName(isAsc);
        adapter.notifyDataSetChanged();
    }

    public void onSortDateConf(boolean isAsc) {
        adapter.sortDate(isAsc);
        adapter.notifyDataSetChanged();
    }

    /**
     * Sorts by file size with the given direction and redraws. reSort never picks this.
     */
    public void onSortSizeConf(boolean isAsc) {
        adapter.sortFileSize(isAsc);
        adapter.notifyDataSetChanged();
    }

    /**
     * The dialog is kept in a field so the option handlers can dismiss it before sorting.
     */
    AlertDialog alertDialog;
    AlertDialog.Builder builder;

    /**
     * Builds the sort dialog from the stored context. The active option is marked ↑ when the
     * reverse flag is false and ↓ when it is true. Inactive options are greyed out, and the
     * extension option is hidden.
     */
    public void dialogSetSort() {
        builder = new AlertDialog.Builder(mMainContext);
        View view = LayoutInflater.from(mMainContext).inflate(R.layout.dialog_select_sort, null, false);
        LinearLayout sort_by_name = (LinearLayout) view.findViewById(R.id.sort_by_name);
        TextView sort_by_name_txt = (TextView) view.findViewById(R.id.sort_by_name_txt);
        if (MyFileSettings.getSortType() != 0) {
            sort_by_name_txt.setTextColor(getResources().getColorStateList(R.color.color_black_25));
        } else {
            if (!MyFileSettings.getSortReverse()) {
                sort_by_name_txt.setText(sort_by_name_txt.getText().toString() + " ↑");
            } else {
                sort_by_name_txt.setText(sort_by_name_txt.getText().toString() + " ↓");
            }
        }
        sort_by_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
                // Tapping the active option flips the reverse flag. Tapping another option
                // switches the type and keeps the flag. For example, name active with reverse
                // false, then tapping name, sets reverse true and reSort calls the name sort with
                // true.
                if (MyFileSettings.getSortType() == 0) {
                    MyFileSettings.setSortReverse(MyFileSettings.getSortReverse() ? false : true);
                } else {
                    MyFileSettings.setSortType(0);
                }
                reSort();
            }
        });
        LinearLayout sort_by_extension = ((LinearLayout) view.findViewById(R.id.sort_by_extension));
        sort_by_extension.setVisibility(View.GONE);

        LinearLayout sort_by_date = (LinearLayout) view.findViewById(R.id.sort_by_date);
        TextView sort_by_date_txt = (TextView) view.findViewById(R.id.sort_by_date_txt);
        if (MyFileSettings.getSortType() != 3) {
            sort_by_date_txt.setTextColor(getResources().getColorStateList(R.color.color_black_25));
        } else {
            if (!MyFileSettings.getSortReverse()) {
                sort_by_date_txt.setText(sort_by_date_txt.getText().toString() + " ↑");
            } else {
                sort_by_date_txt.setText(sort_by_date_txt.getText().toString() + " ↓");
            }
        }
        sort_by_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
                // Same rule for date: type 3 already active flips the flag, otherwise the type
                // changes to 3 and the list is sorted again.
                if (MyFileSettings.getSortType() == 3) {
                    MyFileSettings.setSortReverse(!MyFileSettings.getSortReverse());
                } else {
                    MyFileSettings.setSortType(3);
                }
                reSort();
            }
        });
        builder.setView(view);
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * The AbsListView scroll callbacks do nothing. The list's scrolling is handled by the
     * RecyclerView listeners set in onCreateView.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onItemClick(int position) {
        final FileInfoItem_PC item = adapter.getItem( position );
        // The dot entry loads the parent of mCurrentPath, a directory entry loads its own path,
        // and a file entry is downloaded on its own.
        if (item.isDot()) {

            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    loadFileList(mCurrentPath.getParent());
                }
            });
        } else if ((item.isDirectory() == true)) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    loadFileList(item.getStr_FileAbsolutePath());
                }
            });
        } else {
            // A single file goes through the one-item download, which resets the duplicate flags
            // as the Download button does. For UDP version 2 or above, the auto-sending mode is
            // then set back to 0.
            download(adapter.getItem( position ), false);

            WithAgentActivity parent = (WithAgentActivity) getActivity();
            if (parent != null) {
                if (parent.backgroundService != null) {
                    if (parent.backgroundService.getSessionInformation() != null) {
                        if ( parent.backgroundService.getSessionInformation().getUdpVersion() >= 2 ){
                            // 2: 제외
                            // 1: 덮어쓰기
                            // 0: 물음
                            parent.backgroundService.getSessionInformation().setAutoSending(0);
                        }
                    }
                }
            }

            //자동파일전송 변수 초기화
            WifiChangeDialog.isAutoSending = false;
        }
    }

    /**
     * Always reports the back press as handled and opens the activity's exit dialog. The stored
     * context must be a WithAgentActivity for the cast to succeed.
     */
    public boolean onBackPressed() {
        ((WithAgentActivity) mMainContext).functionExitMenuDialog();

        return true;
    }
}
