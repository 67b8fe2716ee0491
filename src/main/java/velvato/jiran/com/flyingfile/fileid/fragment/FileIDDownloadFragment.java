/*
 * Takes a typed File ID and asks the server for that ID's file list through FileListTask, then
 * hands the download to DownloadHelper on the main thread. Between those two steps, a background
 * thread tries a TCP connection to the address in the list result for up to 3000 ms.
 * DownloadHelper then gets the open socket, or, when none was opened, the result's host. The
 * MultidownloadTaskListener callbacks update the dialog DownloadHelper holds, count finished files
 * in nSuccessedFileCnt, and clear the static isServerConn flag when the download finishes or
 * fails. The list under the input shows the names in the received folder and is reloaded after a
 * finished download.
 */
package velvato.jiran.com.flyingfile.fileid.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import velvato.jiran.com.flyingfile.callback.FileListTaskListener;
import velvato.jiran.com.flyingfile.callback.MultidownloadTaskListener;
import velvato.jiran.com.flyingfile.dialog.DialogOneButtonUtil;
import velvato.jiran.com.flyingfile.dialog.FileTransferDialog;
import velvato.jiran.com.flyingfile.fileid.task.FileListTask;
import velvato.jiran.com.flyingfile.fileid.task.MultidownloadTask;
import velvato.jiran.com.flyingfile.model.FileListTaskParams;
import velvato.jiran.com.flyingfile.model.FileListTaskResult;
import velvato.jiran.com.flyingfile.util.Common;
import velvato.jiran.com.flyingfile.util.LanguageUtil;
import velvato.jiran.com.flyingfile.util.SharedPreferenceUtil;
import velvato.jiran.com.velvato.MyApplication;
import velvato.jiran.com.velvato.R;

/**
 * File ID 받기 화면 (FileIDOriActivity 의 받기 탭).
 * 입력한 File ID 의 목록을 받고(FileListTask), 보낸 폰의 주소로 바로(TCP) 붙어 보고, 안 되면 중계 서버로 받는다(DownloadHelper).
 * 아래에는 받은 파일 폴더의 목록을 보여준다.
 */
public class FileIDDownloadFragment extends Fragment implements View.OnClickListener, FileListTaskListener,
        MultidownloadTaskListener {

    // 보낸 폰에 직접(TCP) 붙었는지
    public static boolean isServerConn = false;

    // 사용자가 받기를 취소했는지 (DownloadHelper)
    public boolean isCancel = false;
    // 다 받은 파일 수
    public int nSuccessedFileCnt = 0;

    // 직접 연결 시도 시간
    private static final int DIRECT_CONNECT_TIMEOUT = 3000;

    /**
     * Set in onAttach and cleared in onDetach. onResponse, the runnable it posts and
     * initReceivedTab all return early while it is null, so late task callbacks do nothing on a
     * detached screen.
     */
    private Activity mActivity = null;
    /**
     * Comes from the fragment arguments, or from the last input that passed the checks in onClick.
     * It is the ID handed to DownloadHelper.startDownload.
     */
    private String strFileid = null;
    private int nSenderDeviceType = 0;
    /**
     * Copied from the list result in onResponse. It only takes effect through isAbleFileAppend,
     * together with the sender's device type.
     */
    private boolean isAppend = false;
    private int nTabFlag = 1;

    private EditText et_FileID;
    private Button btn_Download;
    private TextView tv_ReceivedPath;
    private ListView lv_Received;

    /**
     * The framework rebuilds fragments through the no-argument constructor, so a prefilled ID only
     * comes back through the arguments bundle, not through the field.
     */
    public FileIDDownloadFragment() {
    }

    /**
     * @param strFileid 미리 넣어 둘 File ID (없으면 null)
     */
    public FileIDDownloadFragment(String strFileid) {
        this.strFileid = strFileid;
        // Storing the ID in the arguments as well as in the field lets onCreateView find it again
        // after the fragment is recreated through the empty constructor.
        Bundle args = new Bundle();
        args.putString("fileid", strFileid);
        setArguments(args);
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.flyingfile_fragment_cloud_download, container, false);
        et_FileID = (EditText) v.findViewById(R.id.EditText_FileID);
        btn_Download = (Button) v.findViewById(R.id.Button_Download);
        tv_ReceivedPath = (TextView) v.findViewById(R.id.TextView_ReceivedPath);
        lv_Received = (ListView) v.findViewById(R.id.ListView_Received);
        btn_Download.setOnClickListener(this);
        // The arguments value replaces the field, so both constructors end up filling the input
        // box the same way.
        if (getArguments() != null) strFileid = getArguments().getString("fileid");
        if (strFileid != null) {
            et_FileID.setText(strFileid);
        }
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
    }

    public void init() {
        initReceivedTab(null);
    }

    public int getnTabFlag() {
        return nTabFlag;
    }

    public int getnSenderDeviceType() {
        return nSenderDeviceType;
    }

    // 이어받기: 보낸 쪽이 허락했고 폰/PC(1~3) 에서 보낸 경우
    public boolean isAbleFileAppend(int nDeviceType) {
        // For example, isAppend true with device type 2 gives true, while type 0 or 4 gives false.
        // When the sender did not allow appending, every type gives false.
        return isAppend && nDeviceType >= 1 && nDeviceType <= 3;
    }

    // 받은 파일 목록을 다시 읽는다
    public void initReceivedTab(String strPath) {
        // Returns when the fragment is not attached or its view has not been inflated yet. This
        // matters because onMultiDownloadFinish calls it from a task callback.
        if (mActivity == null || lv_Received == null) {
            return;
        }
        if (strPath == null) {
            // A null path means the app's default received folder; init and both download
            // callbacks always pass null.
            strPath = MyApplication.getInstance().getReceivedStorage(mActivity);
        }
        tv_ReceivedPath.setText(strPath);
        List<String> names = new ArrayList<String>();
        // File.list returns null when the path is not a readable directory. In that case the list
        // stays empty instead of failing.
        String[] files = new File(strPath).list();
        if (files != null) {
            names.addAll(Arrays.asList(files));
        }
        // Names appear in whatever order File.list returns them; they are not sorted.
        lv_Received.setAdapter(new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_1, names));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.Button_Download) {
            // Trimming means an input of only spaces takes the same empty-ID dialog as a blank
            // field.
            String strInput = et_FileID.getText().toString().trim();
            if (strInput.length() == 0) {
                DialogOneButtonUtil.getInstance().showDialog(mActivity, getString(R.string.Dialog_FileDownload_Title),
                        getString(R.string.Cloud_Caption_FileID_null), null, null);
                return;
            }
            if (Common.getInstance().isAvailableNetwork(mActivity) == false) {
                DialogOneButtonUtil.getInstance().showNoNetwork(mActivity, null, null);
                return;
            }
            strFileid = strInput;
            // The button stays disabled until onResponse, so a second tap cannot start another
            // list request while one is running.
            btn_Download.setEnabled(false);

            FileListTaskParams params = new FileListTaskParams(SharedPreferenceUtil.getInstance().getAccount(mActivity),
                    strFileid, LanguageUtil.getInstance().getLanguage(mActivity), 8192);
            // THREAD_POOL_EXECUTOR lets the list request run next to other AsyncTasks instead of
            // waiting in the default serial queue.
            new FileListTask(this, mActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }
    }

    @Override
    public void onRequest() {
    }

    @Override
    public void onResponse(final FileListTaskResult result) {
        if (mActivity == null) {
            return;
        }
        btn_Download.setEnabled(true);
        if (result == null || result.isSuccess() == false) {
            // A null result means no usable reply, so the fixed server-not-connected text is
            // shown. Otherwise the server's own message is shown.
            String strMsg = (result == null) ? getString(R.string.fileid_server_notconnect) : result.getMsg();
            DialogOneButtonUtil.getInstance().showDialog(mActivity, getString(R.string.Dialog_FileDownload_Title), strMsg, null, null);
            return;
        }

        // The per-download state is reset here, before any transfer starts, so the cancel flag and
        // the success count reported by the finish and error callbacks belong to this run only.
        nSenderDeviceType = result.getSenderdevicetype();
        isAppend = result.isAppend();
        isCancel = false;
        nSuccessedFileCnt = 0;

        // 보낸 폰의 주소로 직접 붙어 본다 (안 되면 중계 서버)
        new Thread(new Runnable() {
            public void run() {
                Socket socket = null;
                try {
                    // The direct attempt is made only when the result carries a non-empty IP and a
                    // port. Otherwise socket stays null and the relay host is used.
                    if (result.getIp() != null && result.getIp().length() > 0 && result.getPort() != null) {
                        socket = new Socket();
                        // A port string that is not a number throws NumberFormatException here,
                        // which lands in the catch below and falls back to the relay, just like a
                        // refused or timed-out connect.
                        socket.connect(new InetSocketAddress(result.getIp(), Integer.parseInt(result.getPort())),
                                DIRECT_CONNECT_TIMEOUT);
                        socket.setKeepAlive(true);
                    }
                } catch (Exception e) {
                    // Closes a half-opened socket. When socket was never created, the exception
                    // from close is swallowed by the inner catch.
                    try {
                        socket.close();
                    } catch (Exception e2) {
                    }
                    socket = null;
                }
                // The static flag is set before posting. The posted runnable reads it to decide
                // whether to pass the relay host.
                isServerConn = (socket != null);
                final Socket f_socket = socket;
                // DownloadHelper is started on the main looper because it shows the transfer
                // dialog. The detach check inside is repeated because up to three seconds may have
                // passed.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if (mActivity == null) {
                            return;
                        }
                        // The relay host is passed only when no direct socket was opened; with a
                        // direct socket the host argument is null.
                        DownloadHelper.getInstance().startDownload(mActivity, FileIDDownloadFragment.this,
                                result.getInfo().size(), strFileid, result.getInfo(), 0, result.isRealtime(),
                                isServerConn ? null : result.getHost(), f_socket);
                    }
                });
            }
        }).start();
    }

    @Override
    public void onMultiDownloadStart(long nTotalSize) {
        // Each progress callback reads the dialog again from DownloadHelper and skips the update
        // when none is shown.
        FileTransferDialog dialog = DownloadHelper.getInstance().getDialog();
        if (dialog != null) {
            dialog.setProgress(null, 0, 0, nTotalSize, null);
        }
    }

    @Override
    public void onMultiDownloadProgress(String target, int idx, int total, long nCurrentSize, long nTotalSize) {
        FileTransferDialog dialog = DownloadHelper.getInstance().getDialog();
        if (dialog != null) {
            dialog.setProgress(target, idx, nCurrentSize, nTotalSize, null);
        }
    }

    @Override
    public void onMultiDownloadFileComplete(String strStoredPath) {
        // Counted once per stored file, then reported by both onMultiDownloadFinish and
        // onMultiDownloadError.
        nSuccessedFileCnt++;
    }

    @Override
    public void onMultiDownloadFinish(String target, int idx, int total, long nCurrentSize, long nTotalSize, int jumpCnt) {
        // Cleared here and on error, so the next download does not start out marked as direct.
        isServerConn = false;
        FileTransferDialog dialog = DownloadHelper.getInstance().getDialog();
        if (dialog != null) {
            dialog.setJumpCnt(jumpCnt);
            // The error path passes true in the first position, while a normal finish passes false
            // for both flags.
            dialog.setFinish(false, false, nSuccessedFileCnt);
        }
        // The folder list is reloaded so newly received files show up; the error path does not
        // reload it.
        initReceivedTab(null);
    }

    @Override
    public void onMultiDownloadError(String strMsg, boolean isForceShutdown, String strCurrentSavePath, int jumpCnt) {
        isServerConn = false;
        FileTransferDialog dialog = DownloadHelper.getInstance().getDialog();
        if (dialog != null) {
            dialog.setJumpCnt(jumpCnt);
            // The second flag is true when the user cancelled through isCancel or when the task
            // reports a forced shutdown.
            dialog.setFinish(true, isCancel || isForceShutdown, nSuccessedFileCnt);
        }
        // Calling equals on the constant tolerates a null strMsg. The extra low-memory dialog is
        // skipped once the fragment is detached.
        if (MultidownloadTask.PROGRESS_ERROR_LOCALMEMORYLOW.equals(strMsg) && mActivity != null) {
            DialogOneButtonUtil.getInstance().showDialog(mActivity, getString(R.string.Dialog_FileDownload_Title),
                    getString(R.string.Cloud_Caption_LowMemory), null, null);
        }
    }
}
