/*
 * Runs the PC-transfer screen and keeps it in step with BackgroundService. onCreate binds to the
 * service, and once onServiceConnected delivers it, this activity, the mobile tab model and the
 * two tab fragments are registered as its listeners. A ViewPager holds the PC file tab at page 0
 * and the mobile file tab at page 1, while mTabState, functionTabState and the toolbar menu follow
 * the selected page. Most service callbacks move their dialog work onto the main thread through
 * handler or runOnUiThread, and connection events are forwarded to the home fragment. After a
 * connect or a finished file-list send, per-agent auto-send lists stored by AutoSendingUtil can
 * restart a transfer through forceSending and reSendFile.
 */
package velvato.jiran.com.flyingfile.pctransfer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.List;

import velvato.jiran.com.flyingfile.BaseFlyingFileFragmentActivity;
import velvato.jiran.com.flyingfile.callback.BackgroundServiceConnectCallback;
import velvato.jiran.com.flyingfile.callback.WithAgentFragmentCallback;
import velvato.jiran.com.flyingfile.dialog.CustomDialogListAdapter;
import velvato.jiran.com.flyingfile.dialog.DialogOneButton;
import velvato.jiran.com.flyingfile.dialog.DialogOneButtonUtil;
import velvato.jiran.com.flyingfile.dialog.DialogThreeButton;
import velvato.jiran.com.flyingfile.dialog.DialogTwoButton;
import velvato.jiran.com.flyingfile.dialog.DialogTwoButtonUtil;
import velvato.jiran.com.flyingfile.dialog.FileProgressDialog;
import velvato.jiran.com.flyingfile.dialog.TwoButtonDialogCancelCallback;
import velvato.jiran.com.flyingfile.dialog.TwoButtonDialogOKCallback;
import velvato.jiran.com.flyingfile.dialog.WifiChangeDialog;
import velvato.jiran.com.flyingfile.model.BackgroundServiceSessionInfoDomain;
import velvato.jiran.com.flyingfile.model.CustomDialogListItem;
import velvato.jiran.com.flyingfile.model.FileInfoItem_PC;
import velvato.jiran.com.flyingfile.model.PCAgentNetworkInfoDomain;
import velvato.jiran.com.flyingfile.pctransfer.adapter.WithAgentContentsAdapter;
import velvato.jiran.com.flyingfile.pctransfer.service.BackgroundService;
import velvato.jiran.com.flyingfile.pctransfer.service.backgroundservice.BackgroundServiceBinder;
import velvato.jiran.com.flyingfile.pctransfer.service.backgroundservice.BackgroundServiceConnection;
import velvato.jiran.com.flyingfile.pctransfer.service.backgroundservice.FileTransferMonitor;
import velvato.jiran.com.flyingfile.pctransfer.udp.UDPMessageDomain;
import velvato.jiran.com.flyingfile.pctransfer.udp.UDPMessageRequestFactory;
import velvato.jiran.com.flyingfile.util.AutoSendingUtil;
import velvato.jiran.com.flyingfile.util.Common;
import velvato.jiran.com.flyingfile.util.DialogUtil;
import velvato.jiran.com.flyingfile.util.NetworkUtil;
import velvato.jiran.com.flyingfile.util.ProcessExitUtil;
import velvato.jiran.com.flyingfile.util.SharedPreferenceUtil;
import velvato.jiran.com.velvato.MyApplication;
import velvato.jiran.com.velvato.R;
import velvato.jiran.com.velvato.data.FileItem;

public class WithAgentActivity extends BaseFlyingFileFragmentActivity
        implements View.OnClickListener, ViewPager.OnPageChangeListener, WithAgentFragmentCallback, BackgroundServiceConnectCallback,
        ServiceConnection {

    /**
     * Static handle on the live activity: assigned in onCreate and reset to null in onDestroy, so
     * it is null whenever no instance is alive.
     */
    public static WithAgentActivity instance = null; // 현재 객체

    // Tab
    public static final int TAB_STATE_PCFILEVIEW = 0;
    public static final int TAB_STATE_MOBILEFILEVIEW = 1;
    /**
     * Tab the activity treats as current, used by many callbacks to decide whether to refresh or
     * re-init a fragment. Outside onCreate, only the runnables posted from onPageSelected change
     * it. functionTabState changes only the buttons and the menu.
     */
    private int mTabState = TAB_STATE_PCFILEVIEW; // 초기 설정 값은 PC FileView 탭
    // UI Control
    private ImageButton ib_Tab_PCFileView;
    private ImageButton ib_Tab_MobileFileView;
    /**
     * Pager whose page index maps to the tabs: 0 is the PC file fragment and 1 is the mobile file
     * fragment. onBackPressed and onOptionsItemSelected cast by that index.
     */
    private ViewPager vf_Contents;
    private WithAgentContentsAdapter adapter = null;
    // Fragment
    private WithAgentPCTabFragment fragmentPCFileView;
    private WithAgentMobileTabFragment fragmentMobileFileView;
    private WithAgentMobileTabModel withAgentMobileTabModel;
    /**
     * Progress dialog shown while the file list is uploaded to the PC. It is always replaced,
     * never stacked, because the start callback dismisses any showing one first.
     */
    private ProgressDialog pDlg;
    /**
     * Created in onCreate, so posted runnables run on the thread that created the activity, which
     * is the main thread.
     */
    private Handler handler;
    // Custom Dialogs
    private DialogOneButton dlg_AgentChoice = null;
    /**
     * Dialog telling the user no PC is connected. It is shown when page 0 is selected without a
     * live session and dismissed by onConnected or onConnectSuccess.
     */
    private DialogOneButton dlg_PCNotConnected = null;
    // Background Service
    public BackgroundService backgroundService = null;
    /**
     * Connect-retry dialog. Every connect-state callback (init, direct, relay, stun, ready)
     * dismisses it and sets it back to null, so a stale retry prompt never outlives a state
     * change.
     */
    private DialogTwoButton dlg_RetryDialog = null;
    // 다른 단말에서의 접근 시 보여지는 팝업
    private DialogTwoButton dlg_OtherConnectDialog = null;
    private WithAgentHomeFragment fragmentHome;
    /**
     * True from onStartFilelistSend until onFinishFilelistSend. While it is set, selecting the PC
     * tab shows a notice instead of re-initialising that tab.
     */
    private boolean isFilelistSend = false;
    public Toolbar toolbar;
    AlertDialog alertDialog;
    AlertDialog.Builder builder;
    public static ArrayList<FileItem> selectSendFileIDList;

    /**
     * <pre>
     * 1. 개요 : onCreate
     * </pre>
     *
     * @param savedInstanceState
     * @see Activity#onCreate(Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The translucent status bar flag is applied only on API 21 and above. Older devices keep
        // the default window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // Assigned before binding and before any fragment exists, so anything reaching for the
        // static instance during setup already sees this activity.
        instance = this;

        setContentView(R.layout.flyingfile_fragment_withpc);

        // Passes this activity as the ServiceConnection. The fragments and the model created below
        // must exist by the time onServiceConnected runs, because it hands them to the service as
        // listeners.
        BackgroundService.bindService(this, WithAgentActivity.class.getName(), this);

        handler = new Handler();

        // Fragment 생성
        fragmentHome = new WithAgentHomeFragment();
        fragmentPCFileView = new WithAgentPCTabFragment(this);
        fragmentMobileFileView = new WithAgentMobileTabFragment(this);

        // The model receives the activity in two roles, as its context and as its callback, and it
        // gets the service later in onServiceConnected.
        withAgentMobileTabModel = new WithAgentMobileTabModel(this, this);
        // Custom Controls 생성
        ib_Tab_PCFileView = (ImageButton) findViewById(R.id.ImageButton_Tab_PCFileView);
        ib_Tab_MobileFileView = (ImageButton) findViewById(R.id.ImageButton_Tab_MobileFileView);
        vf_Contents = (ViewPager) findViewById(R.id.ViewPager_Contents);
        // The adapter must be given both fragments before setAdapter, so that the pager can
        // resolve pages 0 and 1.
        adapter = new WithAgentContentsAdapter(getSupportFragmentManager());
        adapter.setFragmentPCFileView(fragmentPCFileView);
        adapter.setFragmentMobileFileView(fragmentMobileFileView);
        // ViewPager에 PageChangeListener 추가
        vf_Contents.setAdapter(adapter);
        vf_Contents.setOnPageChangeListener(this);

        // PCFileView, MobileFileView 클릭 리스너
        ib_Tab_PCFileView.setOnClickListener(this);
        ib_Tab_MobileFileView.setOnClickListener(this);

        mTabState = TAB_STATE_PCFILEVIEW;

        // A FileProgressDialog that is still alive means a transfer continued while the previous
        // activity was gone. Its counters are copied into a new dialog owned by this activity. The
        // callback rebuilds the dialog whatever flag value it receives.
        if (FileProgressDialog.instance != null) {
            BackgroundService.isFileTransferring(this, WithAgentActivity.class, new FileTransferMonitor() {
                @Override
                public void onFileTransferring(boolean flag) {
                    // Every value is read from the old instance before the static field is
                    // overwritten below. After that point the old dialog's state is no longer
                    // reachable.
                    int nTotalFileNumber = FileProgressDialog.instance.getnTotalFileNumber();
                    long nTotalFileSize = FileProgressDialog.instance.getnTotalFileSize();
                    boolean isAutoSending = FileProgressDialog.instance.isAutoSending();
                    String strDownloadPath = FileProgressDialog.instance.getStrDownloadPath();

                    String strCurrentFileName = FileProgressDialog.instance.getStrCurrentFileName();
                    int nCurrentFileNumber = FileProgressDialog.instance.getnCurrentFileNumber();
                    // The current file number is restored one lower than the old dialog reported.
                    // For example, an old value of 3 is set as 2 on the new dialog.
                    nCurrentFileNumber--;
                    long nCurrentFileSize = FileProgressDialog.instance.getnCurrentFileSize();

                    int nSuccessedFileNumber = FileProgressDialog.instance.getnSuccessedFileNumber();

                    int nFailedFileNumber = FileProgressDialog.instance.getnFailedFileNumber();

                    TextView strTitle = FileProgressDialog.instance.getTv_Title();

                    boolean isCancel = FileProgressDialog.instance.isCancel();
                    boolean isCanceled = FileProgressDialog.instance.isCanceled();
                    boolean isForceJump = FileProgressDialog.instance.isForceJump();
                    View.OnClickListener listener = FileProgressDialog.instance.getListener();

                    // The new dialog replaces the static instance, so every later caller of
                    // FileProgressDialog.instance talks to the dialog bound to this activity.
                    FileProgressDialog.instance = new FileProgressDialog(WithAgentActivity.this);

                    FileProgressDialog.instance.setInitCountValue(nTotalFileNumber, nTotalFileSize, strDownloadPath, isAutoSending);
                    FileProgressDialog.instance.setStartCountValue(strCurrentFileName);
                    FileProgressDialog.instance.setCancelable(false);
                    // Progress for the current file restarts at zero bytes. The total, success and
                    // failure counters carry over from the old dialog.
                    FileProgressDialog.instance.setDownLoadingCountValue(0L);

                    FileProgressDialog.instance.setnSuccessedFileNumber(nSuccessedFileNumber);
                    FileProgressDialog.instance.setnCurrentFileNumber(nCurrentFileNumber);
                    // The success text is refreshed from the current file name only when at least
                    // one file has already succeeded, e.g. a success count of 0 leaves it
                    // untouched.
                    if (nSuccessedFileNumber > 0) {
                        FileProgressDialog.instance.setSuccessedCountValue(strCurrentFileName);
                    }
                    if (nFailedFileNumber > 0) {
                        FileProgressDialog.instance.setnFailedFileNumber(nFailedFileNumber);
                    }
                    FileProgressDialog.instance.setnCurrentFileSize(nCurrentFileSize);
                    FileProgressDialog.instance.setnFailedFileNumber(nFailedFileNumber);

                    // Cancel state, the force-jump flag and the cancel listener are copied so that
                    // pressing cancel behaves the same as it did on the old dialog.
                    FileProgressDialog.instance.setCancel(isCancel);
                    FileProgressDialog.instance.setCanceled(isCanceled);
                    FileProgressDialog.instance.setForceJump(isForceJump);
                    FileProgressDialog.instance.setOnCancelListener(listener);

                    FileProgressDialog.instance.show();

                    // When the old title matched one of two specific strings, the new title gets a
                    // fixed highlight colour. The text itself is copied afterwards, so the colour
                    // applies to the same title.
                    if (strTitle.getText().toString().equals(getString(R.string.auto_reconnect_dialog_title)) || strTitle.getText().toString().equals(getString(R.string.Cloud_Dialog_Init_Ment2))) {
                        FileProgressDialog.instance.getTv_Title().setTextColor(Color.parseColor("#FAED7D"));
                    }
                    FileProgressDialog.instance.getTv_Title().setText(strTitle.getText());
                }
            });
        }

        // The home fragment goes into its own container, separate from the two pager tabs, and is
        // committed once per creation.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.replace(R.id.ll_home_tab, fragmentHome);
        fragmentTransaction.commit();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitle(getResources().getString(R.string.app_name));

        // The toolbar must be found before functionTabState runs, because toolbarMenu inflates
        // into it.
        setSupportActionBar(toolbar);
        functionTabState(TAB_STATE_PCFILEVIEW);
    }

    /**
     * Clears the toolbar menu before inflating, so switching tabs swaps menus instead of appending
     * the items of both.
     */
    public void toolbarMenu(int res) {
        toolbar.getMenu().clear();
        toolbar.inflateMenu(res);
    }

    /**
     * <pre>
     * 1. 개요 : onDestroy
     * </pre>
     *
     * @see Activity#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Unbinds first and then dismisses every dialog this screen could own, including the
        // static instances of the shared dialog classes, before the window goes away.
        BackgroundService.unBindService(this, WithAgentActivity.class.getName(), this);

        if (WifiChangeDialog.instance != null) {
            WifiChangeDialog.instance.dismiss();
        }

        if (pDlg != null) {
            pDlg.dismiss();
        }

        if (dlg_AgentChoice != null) {
            dlg_AgentChoice.dismiss();
        }

        if (dlg_PCNotConnected != null) {
            dlg_PCNotConnected.dismiss();
        }

        if (dlg_RetryDialog != null) {
            dlg_RetryDialog.dismiss();
        }

        if (dlg_OtherConnectDialog != null) {
            dlg_OtherConnectDialog.dismiss();
        }

        if (DialogOneButton.instance != null) {
            DialogOneButton.instance.dismiss();
        }

        if (DialogTwoButton.instance != null) {
            DialogTwoButton.instance.dismiss();
        }

        if (DialogThreeButton.instance != null) {
            DialogThreeButton.instance.dismiss();
        }

        // Cleared before super.onDestroy, so code checking the static instance stops using this
        // activity while it tears down.
        instance = null;

        super.onDestroy();
    }

    @Override
    protected void onPermissionResult(int permission, boolean isSuccess) {
    }

    @Override
    public void onBackPressed() {

        // Back is handed to the fragment on the visible page. instantiateItem returns the fragment
        // the adapter holds for that position. The default back handling runs only when the pager
        // reports a position other than 0 or 1.
        if (vf_Contents.getCurrentItem() == 0) {
            WithAgentPCTabFragment frag1 = (WithAgentPCTabFragment) vf_Contents.getAdapter().instantiateItem(vf_Contents, vf_Contents.getCurrentItem());
            frag1.onBackPressed();
        } else if (vf_Contents.getCurrentItem() == 1) {
            WithAgentMobileTabFragment frag2 = (WithAgentMobileTabFragment) vf_Contents.getAdapter().instantiateItem(vf_Contents, vf_Contents.getCurrentItem());
            frag2.onBackPressed();
        } else {
            super.onBackPressed();
        }

    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Each tab button switches pages through the posted tab setters. The matching
        // onPageSelected call then updates mTabState and initialises the fragment.
        switch (v.getId()) {
            case R.id.ImageButton_Tab_PCFileView:
                setPCFileViewTab();
                break;
            case R.id.ImageButton_Tab_MobileFileView:
                setMobileFileViewTab();
                break;
        }
    }

    @Override
    public void onCloseMessageSocket() {
        if (mTabState == TAB_STATE_PCFILEVIEW) {
        }
        // When the message socket closes, every dialog the mobile fragment has open is dismissed,
        // whichever tab is current.
        if (fragmentMobileFileView != null) {
            fragmentMobileFileView.dissmissAllDialog();
        }
    }

    @Override
    public void onConnected() {
        // Only the PC tab reacts to a connection. The dismiss and the init are posted to the main
        // thread because they touch views.
        if (mTabState == TAB_STATE_PCFILEVIEW) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (dlg_PCNotConnected != null && dlg_PCNotConnected.isShowing()) {
                        dlg_PCNotConnected.dismiss();
                        dlg_PCNotConnected = null;
                    }

                    fragmentPCFileView.init();
                }
            });
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * velvato.jiran.com.flyingfile.
     * callback.WithAgentFragmentCallback#onStartFileDownloadOnAgent()
     */
    @Override
    public void onStartFileDownloadOnAgent() {
        // Any existing download dialog is dismissed before the new one is shown. Each step has its
        // own try block, so a failed dismiss still lets the new dialog appear.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    DialogUtil.getInstance().dismissFileDownloadingDialog(backgroundService, WithAgentActivity.this, false);
                } catch (Exception e) {
                }
                try {
                    // isDownLoad is set to true before the dialog is shown, marking the running
                    // transfer as a download, as opposed to the upload path that sets it to false.
                    backgroundService.isDownLoad = true;
                    DialogUtil.getInstance().showFileDownloadingDialog(backgroundService, WithAgentActivity.this);
                } catch (Exception e) {
                }
            }
        });
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * velvato.jiran.com.flyingfile.
     * callback.WithAgentFragmentCallback#onFinishFileDownloadOnAgent()
     */
    @Override
    public void onFinishFileDownloadOnAgent() {
        Log.i("WithAgentFragment", "onFinishFileDownloadOnAgent");
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    DialogUtil.getInstance().dismissFileDownloadingDialog(backgroundService, WithAgentActivity.this,
                            false);
                } catch (Exception e) {
                }
            }
        });
        // The mobile list is refreshed only when the mobile tab is current and its fragment is
        // attached. The existence check on the remote explorer path is skipped if reading that
        // path throws, and the list is refreshed anyway.
        if (mTabState == TAB_STATE_MOBILEFILEVIEW && fragmentMobileFileView.isAdded()) {
            try {
                File file = new File(MyApplication.getInstance().getStrRemotePCExplorerPath());
                if (file.exists()) {
                    fragmentMobileFileView.listRefresh();
                }
            } catch (Exception e) {
                fragmentMobileFileView.listRefresh();
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * velvato.jiran.com.flyingfile.
     * callback.WithAgentFragmentCallback#onStartFileDownloadOnMobile()
     */
    @Override
    public void onStartFileDownloadOnMobile() {
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * velvato.jiran.com.flyingfile.callback.WithAgentFragmentCallback
     * #onFinishFileDownloadOnMobile()
     */
    @Override
    public void onFinishFileDownloadOnMobile(boolean isSuccess) {
        Log.i("WithAgentFragment", "onFinishFileDownloadOnMobile");
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * velvato.jiran.com.flyingfile.callback.WithAgentFragmentCallback#
     * onStartFileUploadOnPC()
     */
    @Override
    public void onStartFileUploadOnPC() {
        // The upload dialog is shown after a 1000 ms delay. As with downloads, any previous upload
        // dialog is dismissed first, and isDownLoad is set to false before the dialog is shown.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    DialogUtil.getInstance().dismissFileUploadingDialog(backgroundService, WithAgentActivity.this,
                            false);
                } catch (Exception e) {
                }
                try {
                    backgroundService.isDownLoad = false;
                    DialogUtil.getInstance().showFileUploadingDialog(backgroundService, WithAgentActivity.this);
                } catch (Exception e) {
                }
            }
        }, 1000);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * velvato.jiran.com.flyingfile.callback.WithAgentFragmentCallback#
     * onFinishFileUploadOnPC()
     */
    @Override
    public void onFinishFileUploadOnPC() {
        Log.i("WithAgentFragment", "onFinishFileUploadOnPC");
        // The upload dialog is dismissed after a 500 ms delay, passing true where the download and
        // the upload start paths pass false.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    DialogUtil.getInstance().dismissFileUploadingDialog(backgroundService, WithAgentActivity.this,
                            true);
                } catch (Exception e) {
                }
            }
        }, 500);
    }

    /*
     * (non-Javadoc)
     *
     * @see velvato.jiran.com.flyingfile.callback.
     * WithAgentFragmentCallback#onStartFileListUploadOnPC()
     */
    @Override
    public void onStartFileListUploadOnPC() {
        // A handler on the main looper, so the progress dialog is created on the main thread
        // whichever thread reported the start.
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (pDlg != null && pDlg.isShowing()) {
                    pDlg.dismiss();
                    pDlg = null;
                }
                if (this != null) {
                    pDlg = ProgressDialog.show(WithAgentActivity.this, null,
                            getString(R.string.FileView_ThumbnailList_Load_Mobile));
                }
            }
        });
    }

    public boolean isFilelistSend() {
        return isFilelistSend;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * velvato.jiran.com.flyingfile.callback.WithAgentFragmentCallback#
     * onStartFilelistSend()
     */
    @Override
    public void onStartFilelistSend() {
        isFilelistSend = true;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * velvato.jiran.com.flyingfile.callback.WithAgentFragmentCallback#
     * onFinishFileListUploadOnPC()
     */
    @Override
    public void onFinishFileListUploadOnPC() {
        Log.i("WithAgentFragment", "onFinishFileListUploadOnPC");
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (pDlg != null && pDlg.isShowing()) {
                    pDlg.dismiss();
                    pDlg = null;
                }
            }
        });
    }

    /*
     * (non-Javadoc)
     *
     * @see velvato.jiran.com.flyingfile.callback.
     * WithAgentFragmentCallback#onStartFileUploadOnMobile()
     */
    @Override
    public void onStartFileUploadOnMobile() {
        // The mobile tab model handles uploads that start on the mobile side. The activity does no
        // dialog work of its own here.
        withAgentMobileTabModel.onStartFileUploadOnMobile();
    }

    /*
     * (non-Javadoc)
     *
     * @see velvato.jiran.com.flyingfile.callback.
     * WithAgentFragmentCallback#onFinishFileUploadOnMobile()
     */
    @Override
    public void onFinishFileUploadOnMobile(boolean isSuccess) {
        Log.i("WithAgentFragment", "onFinishFileUploadOnMobile");
        // Checked items on the mobile tab are cleared only after a successful upload. After a
        // failure the selection stays, so the user can retry.
        if (isSuccess) {
            fragmentMobileFileView.clearAllCheck();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.empty, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Starts as true so that the two menu ids handled here report the click as consumed. Only
        // unknown ids defer to the superclass.
        boolean checkFlag = true;
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_view_change) {
            // The view-change item acts only on the mobile tab, where it toggles list and grid
            // layout. On the PC tab the fragment is looked up and nothing more happens.
            if (vf_Contents.getCurrentItem() == 0) {
                WithAgentPCTabFragment fragment = (WithAgentPCTabFragment) vf_Contents.getAdapter().instantiateItem(vf_Contents, vf_Contents.getCurrentItem());
            } else if (vf_Contents.getCurrentItem() == 1) {
                WithAgentMobileTabFragment frag2 = (WithAgentMobileTabFragment) vf_Contents.getAdapter().instantiateItem(vf_Contents, vf_Contents.getCurrentItem());
                frag2.changeListGridView();
                return checkFlag;
            }
        } else if (id == R.id.action_delete) {
            // Delete runs only when the mobile tab is visible. On page 0 the click is consumed and
            // nothing happens.
            if (vf_Contents.getCurrentItem() == 1) {
                WithAgentMobileTabFragment frag2 = (WithAgentMobileTabFragment) vf_Contents.getAdapter().instantiateItem(vf_Contents, vf_Contents.getCurrentItem());
                frag2.deleteMethod();
            }

        } else {
            checkFlag = super.onOptionsItemSelected(item);
        }

        return checkFlag;
    }

    public void functionExitMenuDialog() {
        functionExitMenuDialogCustom();
    }

    /**
     * When BackgroundService is running, a custom dialog offers logout-and-exit, exit or close.
     * With no running service the app exits through the not-logged-in path straight away.
     */
    public void functionExitMenuDialogCustom() {
        if (Common.getInstance().isRunningService(this, BackgroundService.class.getName())) {
            builder = new AlertDialog.Builder(this);
            View view = LayoutInflater.from(this).inflate(R.layout.flyingfile_view_dialog_item_ineed_theme_custom, null, false);
            Button logout_and_exit = (Button) view.findViewById(R.id.logout_and_exit);
            logout_and_exit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                    // Google sign-out is tried when a Google client exists. The Facebook logout
                    // runs only if that sign-out call throws. Either way the app-level logout
                    // follows.
                    if (AuthActivity.mGoogleApiClient != null) {
                        try {
                            Auth.GoogleSignInApi.signOut(AuthActivity.mGoogleApiClient).setResultCallback(
                                    new ResultCallback<Status>() {
                                        @Override
                                        public void onResult(@NonNull Status status) {
                                        }
                                    });
                        } catch (Exception e) {
                            LoginManager.getInstance().logOut();
                        }
                    }
                    functionLogOutWhenLoggedIn();
                }
            });
            Button exit = (Button) view.findViewById(R.id.exit);
            exit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                    functionExitWhenLoggedIn();
                }
            });
            TextView close = (TextView) view.findViewById(R.id.close);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                }
            });
            builder.setView(view);
            alertDialog = builder.create();
            alertDialog.show();
        } else {
            functionExitWhenLoggedInNot();
        }
    }

    protected void functionExitWhenLoggedIn() {
        // Asks the service whether a transfer is running. A running transfer gets a confirmation
        // dialog, otherwise the app exits at once.
        BackgroundService.isFileTransferring(this, WithAgentActivity.class, new FileTransferMonitor() {
            @Override
            public void onFileTransferring(boolean flag) {
                if (flag) {
                    functionExitDialogWhenFileTransferring();
                } else {
                    exit();
                }
            }
        });
    }

    protected void functionLogOutWhenLoggedIn() {
        // Same check before logout: with a transfer running the user must confirm through the
        // dialog before the logout runs.
        BackgroundService.isFileTransferring(this, WithAgentActivity.class, new FileTransferMonitor() {
            @Override
            public void onFileTransferring(boolean flag) {
                if (flag) {
                    functionLogOutDialogWhenFileTransferring();
                } else {
                    functionLogOut(false);
                }
            }
        });
    }

    /**
     * <pre>
     * 1. 개요 : 파일 전송 중 로그아웃을 할 경우 다이얼로그 처리
     * </pre>
     */
    protected void functionLogOutDialogWhenFileTransferring() {
        // Confirming runs the plain logout with false, the same call made when no transfer is
        // running.
        TwoButtonDialogOKCallback okBtnCallback = new TwoButtonDialogOKCallback() {
            @Override
            public void onOK(DialogTwoButton dialog) {
                functionLogOut(false);
            }
        };

        DialogTwoButtonUtil.getInstance().showLogoutFileTransferring(this, okBtnCallback, null, null);
    }

    protected void functionLogOut(final boolean isRunMtoM) {
        // The stored password is cleared first, before any service check, so it is gone even if
        // the logout below goes wrong.
        SharedPreferenceUtil.getInstance().setPassword(this, null);

        if (Common.getInstance().isRunningService(this, BackgroundService.class.getName())) {
            // Binds a second, temporary connection only to reach the service instance. It unbinds
            // itself at the end of onConnected.
            BackgroundService.bindService(this, WithAgentActivity.class.getName(), new BackgroundServiceConnection() {

                @Override
                public void onConnected(ComponentName name, BackgroundServiceBinder binder) {
                    BackgroundService back = binder.getService();

                    // The auto-send state for the selected agent's MAC is wiped: its receive index
                    // and both send and receive lists. This keeps a later connection from resuming
                    // this session's transfer.
                    if (back != null && back.getSelectedAgentInfo() != null
                            && back.getSelectedAgentInfo().getStrMac() != null) {
                        try {
                            String mac = back.getSelectedAgentInfo().getStrMac();
                            AutoSendingUtil.getInstance().removePCReceiveIdx(back, mac);
                            AutoSendingUtil.getInstance().setSendList(back, mac, null);
                            AutoSendingUtil.getInstance().setReceiveList(back, mac, null);
                        } catch (Exception e) {

                        }

                    }

                    // processLogout gets the service only while the session is connected.
                    // Otherwise null is passed, the same as when the service is not running.
                    if (back.getSessionInformation().isConnect()) {
                        ProcessExitUtil.getInstance().processLogout(WithAgentActivity.this, back, isRunMtoM, true,
                                0);
                    } else {
                        ProcessExitUtil.getInstance().processLogout(WithAgentActivity.this, null, isRunMtoM, true,
                                0);
                    }

                    BackgroundService.unBindService(WithAgentActivity.this, WithAgentActivity.class.getName(), this);
                }
            });
        } else {
            ProcessExitUtil.getInstance().processLogout(this, null, isRunMtoM, true, 0);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * velvato.jiran.com.flyingfile.callback.WithAgentFragmentCallback#
     * onFinishFilelistSend()
     */
    @Override
    public void onFinishFilelistSend() {
        // Clears the flag first, so the PC tab works normally again even if no resend follows.
        isFilelistSend = false;

        // With UDP version 2 or higher and explorer value 1, a stored send or receive list for the
        // selected agent resumes here. onConnectSuccess covers explorer value 0.
        if (backgroundService != null && backgroundService.getSessionInformation() != null
                && backgroundService.getSessionInformation().getUdpVersion() >= 2
                && backgroundService.getSessionInformation().getExplorer() == 1) {
            String mac = backgroundService.getSelectedAgentInfo().getStrMac();
            if (AutoSendingUtil.getInstance().isReceiveList(this, mac)
                    || AutoSendingUtil.getInstance().isSendList(this, mac)) {
                forceSending();
            }
        }
    }

    @Override
    public void onPCStorageFull() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                DialogOneButtonUtil.getInstance().showPcStorageFull(WithAgentActivity.this);
            }
        });
    }

    /**
     * Sync sending is switched off before the model is asked to send, and false is passed as the
     * model's second argument.
     */
    public void send(List<velvato.jiran.com.flyingfile.model.FileItem> list2) {

        backgroundService.getSessionInformation().setSyncSending(false);

        withAgentMobileTabModel.send(list2, false);
    }

    private void forceSending() {

        // The network mode and the agent MAC are read up front. The later checks and every dialog
        // button use this same MAC captured in a final variable.
        int nNetworkMode = NetworkUtil.getInstance().getNetworkMode(this);
        final String mac = backgroundService.getSelectedAgentInfo().getStrMac();

        // A resend is considered only on UDP version 2 or higher when no auto-send is already
        // running. Otherwise nothing happens.
        if (backgroundService.getSelectedAgentInfo() != null && mac != null && backgroundService != null
                && backgroundService.getSessionInformation() != null
                && backgroundService.getSessionInformation().getUdpVersion() >= 2
                && !backgroundService.getSessionInformation().isAutoSending()) {
            // Mode 2000 with a pending list opens the choice dialog, unless a WifiChangeDialog
            // already exists and has auto-sending set, sending stopped, or is showing. When no
            // instance exists, those static flags are not consulted.
            if (nNetworkMode == 2000
                    && (AutoSendingUtil.getInstance().isReceiveList(this, mac)
                    || AutoSendingUtil.getInstance().isSendList(this, mac))
                    && ((WifiChangeDialog.instance == null)
                    || (WifiChangeDialog.instance != null && WifiChangeDialog.isAutoSending == false))
                    && ((WifiChangeDialog.instance == null)
                    || (WifiChangeDialog.instance != null && WifiChangeDialog.isSendingStop == false))
                    && (WifiChangeDialog.instance == null
                    || (WifiChangeDialog.instance != null && WifiChangeDialog.instance.isShowing() == false))) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Built inside runOnUiThread, since forceSending can be reached from
                        // service callbacks.
                        final WifiChangeDialog wifiChangeDialog = new WifiChangeDialog(WithAgentActivity.this);
                        wifiChangeDialog.setOnBtn1Listener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The first button sets the static isAutoSending flag and resends
                                // at once. While an instance exists, later forceSending calls with
                                // that flag take the direct resend branch without asking again.
                                wifiChangeDialog.dismiss();
                                WifiChangeDialog.isAutoSending = true;
                                reSendFile();
                            }

                        });
                        wifiChangeDialog.setOnBtn2Listener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                wifiChangeDialog.dismiss();

                                // The second button records that sending is stopped and shows a
                                // progress dialog in auto mode, but only if none exists yet.
                                WifiChangeDialog.isSendingStop = true;

                                if (FileProgressDialog.instance == null) {
                                    FileProgressDialog.instance = new FileProgressDialog(WithAgentActivity.this);
                                    FileProgressDialog.instance.setAutoText(WithAgentActivity.this);
                                    // Cancelling that progress dialog drops both stored lists for
                                    // the agent, clears the static dialog, and resets the visible
                                    // tab's selection: select-all on the PC tab, action mode on
                                    // the mobile tab.
                                    FileProgressDialog.instance.setOnCancelListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            AutoSendingUtil.getInstance().setReceiveList(WithAgentActivity.this, mac, null);
                                            AutoSendingUtil.getInstance().setSendList(WithAgentActivity.this, mac, null);
                                            FileProgressDialog.instance.dismiss();
                                            FileProgressDialog.instance = null;

                                            if (vf_Contents.getCurrentItem() == 0) {
                                                WithAgentPCTabFragment frag1 = (WithAgentPCTabFragment) vf_Contents.getAdapter().instantiateItem(vf_Contents, vf_Contents.getCurrentItem());
                                                frag1.selectAllclear();
                                            } else if (vf_Contents.getCurrentItem() == 1) {
                                                WithAgentMobileTabFragment frag2 = (WithAgentMobileTabFragment) vf_Contents.getAdapter().instantiateItem(vf_Contents, vf_Contents.getCurrentItem());
                                                frag2.finishActionMode();
                                            }
                                        }
                                    });
                                    FileProgressDialog.instance.show();
                                }
                            }

                        });

                        wifiChangeDialog.setOnBtn3Listener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                wifiChangeDialog.dismiss();

                                // The third button discards the stored lists. It then cancels any
                                // running progress dialog by clicking its cancel button, which
                                // runs the dialog's own cancel listener before the dismiss.
                                if (backgroundService.getSelectedAgentInfo() != null && mac != null) {
                                    AutoSendingUtil.getInstance().setSendList(WithAgentActivity.this, mac, null);
                                    AutoSendingUtil.getInstance().setReceiveList(WithAgentActivity.this, mac, null);
                                }

                                if (FileProgressDialog.instance != null && FileProgressDialog.instance.getCancelButton() != null) {
                                    try {
                                        FileProgressDialog.instance.getCancelButton().performClick();
                                        FileProgressDialog.instance.dismiss();
                                    } catch (Exception e) {
                                    }
                                }
                            }

                        });

                        wifiChangeDialog.show();
                    }
                });

            } else if (nNetworkMode == 1000
                    || (WifiChangeDialog.instance != null && WifiChangeDialog.isAutoSending)) {
                if (AutoSendingUtil.getInstance().isReceiveList(this, mac)
                        || AutoSendingUtil.getInstance().isSendList(this, mac)) {
                    if (WifiChangeDialog.instance != null && WifiChangeDialog.instance.isShowing()) {
                        WifiChangeDialog.instance.dismiss();
                    }
                    reSendFile();
                }
            }
        }
    }

    private void reSendFile() {
        // Resets the stop flag, so the choice dialog can be offered again after this resend.
        WifiChangeDialog.isSendingStop = false;

        if (backgroundService != null && backgroundService.getSelectedAgentInfo() != null) {
            // The receive list takes priority: when both lists exist for the MAC, only the
            // PC-to-mobile download resumes.
            if (AutoSendingUtil.getInstance().isReceiveList(this,
                    backgroundService.getSelectedAgentInfo().getStrMac())) {
                List<FileInfoItem_PC> list = AutoSendingUtil.getInstance().getReceiveList(this,
                        backgroundService.getSelectedAgentInfo().getStrMac());
                // Auto-sending is set to 1 before the transfer starts, so the guard at the top of
                // forceSending blocks a second resend while this one runs.
                backgroundService.getSessionInformation().setAutoSending(1);
                fragmentPCFileView.download(list, true);
            } else if (AutoSendingUtil.getInstance().isSendList(this,
                    backgroundService.getSelectedAgentInfo().getStrMac())) {
                List<velvato.jiran.com.flyingfile.model.FileItem> list = AutoSendingUtil.getInstance().getSendList(this,
                        backgroundService.getSelectedAgentInfo().getStrMac());
                // Files before the stored send index are marked to be skipped. For example, an
                // index of 3 on a 5-item list skips items 0, 1 and 2 and resends items 3 and 4.
                for (int i = 0; i < AutoSendingUtil.getInstance().getSendIdx(this,
                        backgroundService.getSelectedAgentInfo().getStrMac()); i++) {
                    list.get(i).setAutoSkip(true);
                }
                backgroundService.getSessionInformation().setAutoSending(1);
                withAgentMobileTabModel.reSendFile(this, list);
            } else {
                Log.i("force send", "재전송 파일이 없습니다.");
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * velvato.jiran.com.flyingfile.callback.WithAgentFragmentCallback#
     * onDeleteFromPC(java.lang.String)
     */
    @Override
    public void onDeleteFromPC(String strPath) {
        // A deleted path no longer exists, so its parent folder is checked instead. The mobile
        // list refreshes only while the mobile tab is current and attached.
        if (mTabState == TAB_STATE_MOBILEFILEVIEW) {
            File file = new File(strPath);
            if (file.getParentFile().exists()) {
                if(fragmentMobileFileView.isAdded()){
                    fragmentMobileFileView.listRefresh();
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * velvato.jiran.com.flyingfile.callback.WithAgentFragmentCallback.
     * onCreateFolderFromPC(String)
     */
    @Override
    public void onCreateFolderFromPC(String strPath) {
        if (mTabState == TAB_STATE_MOBILEFILEVIEW) {
            File file = new File(strPath);
            // Refreshes only when the newly created folder is visible on disk.
            if (file.exists()) {
                if(fragmentMobileFileView.isAdded()){
                    fragmentMobileFileView.listRefresh();
                }
            }
        }
    }

    @Override
    public void onRenameFileFromPC(String strOriginFilePath, String strRenameFilePath) {
        if (mTabState == TAB_STATE_MOBILEFILEVIEW) {
            // The renamed path, not the original one, is checked, because only the new name exists
            // after the rename.
            File file = new File(strRenameFilePath);
            if (file.exists()) {
                if(fragmentMobileFileView.isAdded()){
                    fragmentMobileFileView.listRefresh();
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * velvato.jiran.com.flyingfile.callback.WithAgentFragmentCallback
     * #onFileTransferringPC()
     */
    @Override
    public void onFileTransferringPC(final String strMsg) {
        // The message is shown only while the service reports no transfer in progress. The dialog
        // is posted to the main thread.
        if (!backgroundService.isFileTransferring()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String strTitle = getString(R.string.dialog_title_file_send);
                    DialogOneButtonUtil.getInstance().showDialog(WithAgentActivity.this, strTitle, strMsg, null, null);
                }
            });
        }
    }

    /**
     * Posted so that the tab setters can be called from any thread. Selecting page 0 triggers
     * onPageSelected, which updates mTabState.
     */
    public void setPCFileViewTab() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                functionTabState(WithAgentActivity.TAB_STATE_PCFILEVIEW);
                vf_Contents.setCurrentItem(0);
            }
        });
    }

    /**
     * Same as the PC tab setter, for page 1.
     */
    public void setMobileFileViewTab() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                functionTabState(WithAgentActivity.TAB_STATE_MOBILEFILEVIEW);
                vf_Contents.setCurrentItem(1);
            }
        });
    }

    /**
     * <pre>
     * 1. 개요 : Mobile Tab Refresh
     * </pre>
     *
     * @param strPath
     */
    public void refreshMobileTabFragment(String strPath) {
        // Refreshes only when the mobile tab is the current tab state.
        if (mTabState == TAB_STATE_MOBILEFILEVIEW) {
            fragmentMobileFileView.listRefresh();
        }
    }

    /**
     * Disables the button of the tab being shown, so it cannot be pressed again, and picks the
     * toolbar menu: the PC tab gets the empty menu and the mobile tab gets main_no_search. Any
     * other value enables both buttons and leaves the menu unchanged.
     */
    public void functionTabState(int nTab) {

        switch (nTab) {
            case 0:
                ib_Tab_MobileFileView.setEnabled(true);
                ib_Tab_PCFileView.setEnabled(false);
                toolbarMenu(R.menu.empty);
                break;
            case 1:
                ib_Tab_MobileFileView.setEnabled(false);
                ib_Tab_PCFileView.setEnabled(true);
                toolbarMenu(R.menu.main_no_search);
                break;
            default:
                ib_Tab_MobileFileView.setEnabled(true);
                ib_Tab_PCFileView.setEnabled(true);
                break;
        }
    }

    public void setPathMobileTabFragment(String strPath) {
        // The path is applied only while the mobile tab is current. Otherwise the call is ignored.
        if (mTabState == TAB_STATE_MOBILEFILEVIEW) {
            fragmentMobileFileView.setPath(strPath);
        }
    }

    /**
     * <pre>
     * 1. 개요 : 접속시도 팝업 표시
     * </pre>
     *
     * @param info
     */
    private void showRetryDialog(final PCAgentNetworkInfoDomain info) {
        // Replaces any showing retry dialog, so at most one is on screen.
        if (dlg_RetryDialog != null && dlg_RetryDialog.isShowing()) {
            dlg_RetryDialog.dismiss();
            dlg_RetryDialog = null;
        }

        TwoButtonDialogOKCallback okBtnCallback = new TwoButtonDialogOKCallback() {
            @Override
            public void onOK(DialogTwoButton dialog) {
                // Confirming asks the service to select the same agent that just failed.
                backgroundService.setSelectInfo(info);
                dlg_RetryDialog = null;
            }
        };

        TwoButtonDialogCancelCallback cancelBtnCallback = new TwoButtonDialogCancelCallback() {
            @Override
            public void onCancel(DialogTwoButton dialog) {
                dlg_RetryDialog = null;
                // Cancelling offers the agent picker only when more than one agent is known. For
                // example, a list of 2 opens the picker, and a list of 1 just closes the dialog.
                if (backgroundService.getAgentInfoList().size() > 1) {
                    // Agent List의 갯수가 2개 이상인 경우 Agent List를 보여준다.
                    showAgentChoiceDialog(backgroundService.getAgentInfoList());
                }
            }
        };

        dlg_RetryDialog = DialogTwoButtonUtil.getInstance().showConnectRetry(this, okBtnCallback, cancelBtnCallback, null);
    }

    /**
     * <pre>
     * 1. 개요 : 다중 접속시 접속 단말을 선택하는 다이얼로그
     * </pre>
     *
     * @param agentList
     */
    private synchronized void showAgentChoiceDialog(final List<PCAgentNetworkInfoDomain> agentList) {
        // Synchronized on the activity, but the dialog work itself is queued to the UI thread. An
        // adapter build failure ends the attempt without showing anything.
        if (this != null) {
            final Activity activity = this;
            runOnUiThread(new Runnable() {
                public void run() {
                    CustomDialogListAdapter adapter;
                    try {
                        adapter = new CustomDialogListAdapter(activity,
                                R.layout.flyingfile_view_dialog_item_ineed_theme);
                        for (int i = 0; i < agentList.size(); i++) {
                            // One row per agent, labelled with its PC name, in list order, so a
                            // row position indexes agentList directly.
                            adapter.add(new CustomDialogListItem(agentList.get(i).getStrPCName(), R.drawable.c_ic));
                        }
                    } catch (Exception e) {
                        return;
                    }

                    // When the picker is already showing, only its adapter and click handler are
                    // replaced, so the list updates in place instead of opening a second dialog.
                    if (dlg_AgentChoice != null && dlg_AgentChoice.isShowing()) {
                        try {
                            dlg_AgentChoice.setAdapter(adapter, new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, final int position,
                                                        long id) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A selection is applied only for a non-negative
                                            // position. The selected agent goes to the service
                                            // before the picker closes.
                                            if (position >= 0) {
                                                PCAgentNetworkInfoDomain item = agentList.get(position);
                                                backgroundService.setSelectInfo(item);
                                                dlg_AgentChoice.dismiss();
                                            }
                                        }
                                    });
                                }
                            });
                        } catch (Exception e) {
                        }
                    } else {
                        try {
                            AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, final int position,
                                                        long id) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            backgroundService.setSelectInfo(agentList.get(position));
                                            dlg_AgentChoice.dismiss();
                                        }
                                    });
                                }
                            };

                            // A new picker is stored in dlg_AgentChoice, so the connect-state
                            // callbacks can dismiss it. Its button reports a connect failure with
                            // no agent to the home fragment.
                            dlg_AgentChoice = DialogOneButtonUtil.getInstance().showDialog(WithAgentActivity.this, adapter, itemClickListener,
                                    new DialogOneButtonUtil.ButtonCallback() {
                                        @Override
                                        public void onButtonClick() {
                                            fragmentHome.onConnectFail(null);
                                        }
                                    }, null);
                        } catch (Exception e) {
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Scroll-state and scroll-offset events are only logged. Tab logic runs in onPageSelected.
        Log.d("aa", "aa");
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        Log.d("aa", "aa");
    }

    @Override
    public void onPageSelected(int position) {
        switch (position) {
            case 0:

                // Selecting the PC page without a connected session shows the not-connected
                // dialog, replacing any that is already showing.
                if (backgroundService == null || backgroundService.getSessionInformation() == null
                        || !backgroundService.getSessionInformation().isConnect()) {

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (dlg_PCNotConnected != null && dlg_PCNotConnected.isShowing()) {
                                dlg_PCNotConnected.dismiss();
                                dlg_PCNotConnected = null;
                            }

                            dlg_PCNotConnected = DialogOneButtonUtil.getInstance().showPCTabError2(
                                    WithAgentActivity.this, null, null);
                        }
                    });

                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        functionTabState(WithAgentActivity.TAB_STATE_PCFILEVIEW);
                        // While a file list is being sent, the PC tab is not initialised and
                        // mTabState is left as it was. If the user came from the mobile tab, the
                        // notice's OK therefore finds the mobile state and switches back to that
                        // tab.
                        if (isFilelistSend()) {
                            DialogOneButtonUtil.ButtonCallback okBtnCallback = new DialogOneButtonUtil.ButtonCallback() {
                                @Override
                                public void onButtonClick() {
                                    switch (mTabState) {
                                        case TAB_STATE_MOBILEFILEVIEW:
                                            setMobileFileViewTab();
                                            break;
                                    }
                                }
                            };

                            DialogOneButtonUtil.getInstance().showFilelistSending(WithAgentActivity.this, okBtnCallback, null);
                        } else {
                            // Only this branch records the PC tab as current and reloads its
                            // contents.
                            mTabState = TAB_STATE_PCFILEVIEW;
                            fragmentPCFileView.init();
                        }
                    }
                });
                break;
            case 1:
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The mobile page always updates the buttons, records the mobile state and
                        // initialises its fragment, with no connection check.
                        functionTabState(WithAgentActivity.TAB_STATE_MOBILEFILEVIEW);
                        mTabState = TAB_STATE_MOBILEFILEVIEW;
                        fragmentMobileFileView.init();
                    }
                });
                break;
        }

        // Leaving for any page other than the mobile tab closes the PC fragment's progress dialog.
        if (position != 1) {
            fragmentPCFileView.dismissProgressDialog();
        }

    }

    /*
     * (non-Javadoc)
     *
     * @see
     * velvato.jiran.com.flyingfile.
     * callback.BackgroundServiceConnectCallback#onInit()
     */
    @Override
    public void onInit() {
        // The home fragment is told first. A retry dialog left from an earlier failure is then
        // closed.
        if (fragmentHome != null) {
            fragmentHome.onInit();
        }

        if (dlg_RetryDialog != null && dlg_RetryDialog.isShowing()) {
            try {
                dlg_RetryDialog.dismiss();
                dlg_RetryDialog = null;
            } catch (Exception e) {

            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * velvato.jiran.com.flyingfile.
     * callback.BackgroundServiceConnectCallback
     * #onConnectDirect()
     */
    @Override
    public void onConnectDirect() {
        // Forwards the direct connection to the home fragment, then closes the retry and
        // agent-picker dialogs on the UI thread. The relay, stun and ready handlers below follow
        // the same pattern.
        if (fragmentHome != null) {
            fragmentHome.onConnectDirect();
        }

        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (dlg_RetryDialog != null && dlg_RetryDialog.isShowing()) {
                        try {
                            dlg_RetryDialog.dismiss();
                            dlg_RetryDialog = null;
                        } catch (Exception e) {

                        }
                    }
                    if (dlg_AgentChoice != null && dlg_AgentChoice.isShowing()) {
                        try {
                            dlg_AgentChoice.dismiss();
                            dlg_AgentChoice = null;
                        } catch (Exception e) {

                        }
                    }
                }
            });
        } catch (Exception e) {

        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * velvato.jiran.com.flyingfile.
     * callback.BackgroundServiceConnectCallback
     * #onConnectServerRelay()
     */
    @Override
    public void onConnectServerRelay() {
        if (fragmentHome != null) {
            fragmentHome.onConnectServerRelay();
        }

        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (dlg_RetryDialog != null && dlg_RetryDialog.isShowing()) {
                        dlg_RetryDialog.dismiss();
                        dlg_RetryDialog = null;
                    }
                    if (dlg_AgentChoice != null && dlg_AgentChoice.isShowing()) {
                        dlg_AgentChoice.dismiss();
                        dlg_AgentChoice = null;
                    }
                }
            });
        } catch (Exception e) {

        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * velvato.jiran.com.flyingfile.
     * callback.BackgroundServiceConnectCallback
     * #onConnectStun()
     */
    @Override
    public void onConnectStun() {
        if (fragmentHome != null) {
            fragmentHome.onConnectStun();
        }

        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (dlg_RetryDialog != null && dlg_RetryDialog.isShowing()) {
                        try {
                            dlg_RetryDialog.dismiss();
                            dlg_RetryDialog = null;
                        } catch (Exception e) {

                        }
                    }
                    if (dlg_AgentChoice != null && dlg_AgentChoice.isShowing()) {
                        try {
                            dlg_AgentChoice.dismiss();
                            dlg_AgentChoice = null;
                        } catch (Exception e) {

                        }
                    }
                }
            });
        } catch (Exception e) {

        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * velvato.jiran.com.flyingfile.
     * callback.BackgroundServiceConnectCallback
     * #onConnectReady()
     */
    @Override
    public void onConnectReady() {
        if (fragmentHome != null) {
            fragmentHome.onConnectReady();
        }

        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (dlg_RetryDialog != null && dlg_RetryDialog.isShowing()) {
                        try {
                            dlg_RetryDialog.dismiss();
                            dlg_RetryDialog = null;
                        } catch (Exception e) {

                        }
                    }
                    if (dlg_AgentChoice != null && dlg_AgentChoice.isShowing()) {
                        try {
                            dlg_AgentChoice.dismiss();
                            dlg_AgentChoice = null;
                        } catch (Exception e) {

                        }
                    }
                }
            });
        } catch (Exception e) {

        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * velvato.jiran.com.flyingfile.
     * callback.BackgroundServiceConnectCallback
     * #onConnectSuccess()
     */
    @Override
    public void onConnectSuccess(BackgroundServiceSessionInfoDomain session, int isServerRelay) {
        // On success the home fragment is updated first. If the PC tab is current, the
        // not-connected dialog closes and the PC file list is re-initialised.
        if (fragmentHome != null) {
            fragmentHome.onConnectSuccess(session, isServerRelay);
        }

        if (mTabState == TAB_STATE_PCFILEVIEW) {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dlg_PCNotConnected != null && dlg_PCNotConnected.isShowing()) {
                            dlg_PCNotConnected.dismiss();
                            dlg_PCNotConnected = null;
                        }
                    }
                });
            } catch (Exception e) {

            }

            if (fragmentPCFileView != null) {
                fragmentPCFileView.init();
            }
        }

        // With UDP version 2 or higher and explorer value 0, a stored send or receive list for the
        // selected agent resumes right after connecting.
        if (backgroundService != null && backgroundService.getSessionInformation() != null
                && backgroundService.getSessionInformation().getUdpVersion() >= 2
                && backgroundService.getSessionInformation().getExplorer() == 0) {

            String mac = backgroundService.getSelectedAgentInfo().getStrMac();
            if (AutoSendingUtil.getInstance().isReceiveList(this, mac)
                    || AutoSendingUtil.getInstance().isSendList(this, mac)) {
                forceSending();
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * velvato.jiran.com.flyingfile.
     * callback.BackgroundServiceConnectCallback
     * #onConnectDeny()
     */
    @Override
    public void onConnectDeny() {
        if (fragmentHome != null) {
            fragmentHome.onConnectDeny();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * velvato.jiran.com.flyingfile.
     * callback.BackgroundServiceConnectCallback
     * #onConnectFail()
     */
    @Override
    public void onConnectFail(final PCAgentNetworkInfoDomain info) {

        // The retry dialog for the failed agent is queued on the UI thread, while the home
        // fragment is told on the calling thread.
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showRetryDialog(info);
                }
            });
        } catch (Exception e) {

        }

        if (fragmentHome != null) {
            fragmentHome.onConnectFail(info);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * velvato.jiran.com.flyingfile.
     * callback.BackgroundServiceConnectCallback
     * #onConnectClose()
     */
    @Override
    public void onConnectClose() {

        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // When the connection closes, the PC fragment's file-request progress dialog
                    // is dismissed and its reference cleared, but only if it is showing.
                    if (fragmentPCFileView != null && fragmentPCFileView.getFileRequestProgressDialog() != null) {
                        if (fragmentPCFileView.getFileRequestProgressDialog().isShowing()) {
                            fragmentPCFileView.getFileRequestProgressDialog().dismiss();
                            fragmentPCFileView.setFileRequestProgressDialog(null);
                        }
                    }
                }
            });
        } catch (Exception e) {

        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * velvato.jiran.com.flyingfile.
     * callback.BackgroundServiceConnectCallback#onAgentNetworkInformationEvent
     * (int)
     */
    @Override
    public void onAgentNetworkInformationEvent(int count) {
        // Forwards the agent count to the home fragment only.
        if (fragmentHome != null) {
            fragmentHome.onAgentNetworkInformationEvent(count);
        }
    }

    @Override
    public void onChangeAgentList(List<PCAgentNetworkInfoDomain> list) {
        if (fragmentHome != null) {
            fragmentHome.onChangeAgentList(list);
        }
    }

    @Override
    public void onMultipleAgentList(final List<PCAgentNetworkInfoDomain> list) {
        // The picker is posted only for a non-null list. The home fragment receives the list even
        // when it is null.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (list != null) {
                    showAgentChoiceDialog(list);
                }
            }
        });

        if (fragmentHome != null) {
            fragmentHome.onMultipleAgentList(list);
        }
    }

    @Override
    public void onChangePassword() {
        // Each account change (password, email, account drop) logs out with its own code: 17, 19
        // and 21. The service is passed only while the session is connected, otherwise null.
        if (backgroundService != null && backgroundService.getSessionInformation() != null
                && backgroundService.getSessionInformation().isConnect()) {
            ProcessExitUtil.getInstance().processLogout(WithAgentActivity.this, backgroundService, false, false,
                    17);
        } else {
            ProcessExitUtil.getInstance().processLogout(WithAgentActivity.this, null, false, false,
                    17);
        }
    }

    @Override
    public void onChangeEmail() {
        if (backgroundService != null && backgroundService.getSessionInformation() != null
                && backgroundService.getSessionInformation().isConnect()) {
            ProcessExitUtil.getInstance().processLogout(WithAgentActivity.this, backgroundService, false, false,
                    19);
        } else {
            ProcessExitUtil.getInstance().processLogout(WithAgentActivity.this, null, false, false,
                    19);
        }
    }

    @Override
    public void onDropAccount() {
        if (backgroundService != null && backgroundService.getSessionInformation() != null
                && backgroundService.getSessionInformation().isConnect()) {
            ProcessExitUtil.getInstance().processLogout(WithAgentActivity.this, backgroundService, false, false,
                    21);
        } else {
            ProcessExitUtil.getInstance().processLogout(WithAgentActivity.this, null, false, false,
                    21);
        }
    }

    @Override
    public void onOtherAgentLogin(final String strUUID) {
        // The prompt about another agent's login appears only when no transfer is running, and it
        // replaces any prompt already showing.
        if (!backgroundService.isFileTransferring()) {
            try {
                if (dlg_OtherConnectDialog != null && dlg_OtherConnectDialog.isShowing()) {
                    dlg_OtherConnectDialog.dismiss();
                    dlg_OtherConnectDialog = null;
                }
            } catch (Exception e) {
            }

            TwoButtonDialogOKCallback okBtnCallback = new TwoButtonDialogOKCallback() {
                @Override
                public void onOK(DialogTwoButton dialog) {

                    // Confirming builds and sends a logout packet on a new thread, so the network
                    // call stays off the UI thread. Success, failure and any exception all end in
                    // reConnect with the given UUID.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                BackgroundServiceSessionInfoDomain session = backgroundService.getSessionInformation();
                                UDPMessageDomain param = session.getMessageParam();
                                // One sequence value is taken from the service and used both to
                                // build the packet and to track its send job.
                                char sequence = backgroundService.getSequence();
                                String strEmail = session.getEmail();
                                DatagramPacket packet = UDPMessageRequestFactory.getInstance().buildLogout(param, sequence, strEmail, backgroundService);
                                UDPMessageRequestFactory.getInstance().callSendJob(backgroundService, packet, sequence, new UDPMessageRequestFactory.MessageSendJobCallback() {
                                    @Override
                                    public void onSuccess(char sequence) {
                                        backgroundService.reConnect(strUUID);
                                    }

                                    @Override
                                    public void onFailed(char sequence) {
                                        backgroundService.reConnect(strUUID);
                                    }
                                });
                            } catch (Exception e) {
                                backgroundService.reConnect(strUUID);
                            }
                        }
                    }).start();
                }
            };

            dlg_OtherConnectDialog = DialogTwoButtonUtil.getInstance().showOtherAgentLogin(this, okBtnCallback, null,
                    null);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The model gets the service before it is registered as a listener, so it can use the
        // service as soon as events arrive.
        backgroundService = ((BackgroundServiceBinder) service).getService();

        withAgentMobileTabModel.setBackgroundService(backgroundService);

        backgroundService.setOnWithPCFragmentListener(this);
        backgroundService.setOnConnectCallback(this);
        backgroundService.setOnMobileTabModelListener(withAgentMobileTabModel);
        backgroundService.setOnMobileTabFragmentListener(fragmentMobileFileView);
        backgroundService.setOnPCTabFragmentListener(fragmentPCFileView);
        // decisionAgentInfo runs last, after this activity, the model and both fragments are
        // registered, so the events it triggers reach all of them.
        backgroundService.setOperationWithPC(true);
        backgroundService.decisionAgentInfo();

    }

    /**
     * No action on disconnect: backgroundService keeps its last reference.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

}
