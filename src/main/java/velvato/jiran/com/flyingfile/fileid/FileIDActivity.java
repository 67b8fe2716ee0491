/*
 * Hosts a ViewPager of file-ID pages, creating only the upload page itself and handing it to the
 * adapter, and tracks the selected tab index as pages change. The upload fragment is reinitialised
 * when its page is selected, or when the login activity returns OK with flag 0. When storage is
 * unmounted, the received-files path and the current browsing path fall back to default storage.
 * The user is then prompted, or a preference is recorded if the activity is in the background.
 * When the main tab mode is 3, the visible tab is refreshed if the path is at root or was reset. A
 * denied permission is handed to ProcessExitUtil.
 */
package velvato.jiran.com.flyingfile.fileid;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.util.ArrayList;

import velvato.jiran.com.flyingfile.BaseFlyingFileFragmentActivity;
import velvato.jiran.com.flyingfile.callback.StorageListener;
import velvato.jiran.com.flyingfile.dialog.DialogOneButtonUtil;
import velvato.jiran.com.flyingfile.fileid.adapter.FileIDFragmentAdapter;
import velvato.jiran.com.flyingfile.fileid.fragment.FileIDUploadFragment;
import velvato.jiran.com.flyingfile.util.Common;
import velvato.jiran.com.flyingfile.util.PermissionUtil;
import velvato.jiran.com.flyingfile.util.ProcessExitUtil;
import velvato.jiran.com.flyingfile.util.SharedPreferenceUtil;
import velvato.jiran.com.velvato.MyApplication;
import velvato.jiran.com.velvato.R;
import velvato.jiran.com.velvato.data.FileItem;

public class FileIDActivity extends BaseFlyingFileFragmentActivity implements ViewPager.OnPageChangeListener, StorageListener {

    private Context context;
    /**
     * Page positions in the ViewPager, which onPageSelected compares against.
     */
    public static final int FRAGMENT_UPLOAD = 0;
    public static final int FRAGMENT_DOWNLOAD = 1;
    public static ArrayList<FileItem> selectSendFileIDList;

    FileIDFragmentAdapter adapter;

    LinearLayout ll_Contents;
    LinearLayout ll_TotalContent;
    ViewPager vp_Contents;
    /**
     * Stays -1 until onPageSelected runs, so neither tab branch in onUpdateMounted fires before
     * then.
     */
    private int nSelectedTab = -1;
    FileIDUploadFragment fragmentUpload;
    public static boolean isTransfer = false;
    boolean isLogout = false;

    public int getnSelectedTab() {
        return nSelectedTab;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must stay before setContentView, since window features cannot be requested once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.flyingfile_activity_fileid);
        context = this;
        // Kept in a field so that later calls such as init and setCategory can reach the upload
        // fragment.
        fragmentUpload = new FileIDUploadFragment();
        vp_Contents = (ViewPager) findViewById(R.id.ViewPager_Contents);
        ll_Contents = (LinearLayout) findViewById(R.id.LinearLayout_Contents);
        adapter = new FileIDFragmentAdapter( getSupportFragmentManager() );
        adapter.setFragmentUpload(fragmentUpload);
        vp_Contents.setAdapter(adapter);
        vp_Contents.setOnPageChangeListener(this);
        ll_TotalContent = (LinearLayout) findViewById(R.id.LinearLayout_CloudContents);
        ll_TotalContent.setVisibility(View.GONE);

        // Runs only on recreation: the logout flag is restored, defaulting to false, and the pager
        // is moved to its first page.
        if (savedInstanceState != null) {
            isLogout = savedInstanceState.getBoolean("logout", false);
            setFragment(FRAGMENT_UPLOAD);
        }
    }

    public void setFragment(int nTab) {
        vp_Contents.setCurrentItem(0);
    }

    public void refreshUploadFragment() {
        fragmentUpload.setCategory(0);
    }

    public boolean setRefreshTabOnDownloadFragment(String strPath) {
        return true;
    }

    /**
     * Request code that onActivityResult matches to recognise a result from the login flow.
     */
    public static final int ACTIVITY_REQUEST_LOGIN = 1212;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ACTIVITY_REQUEST_LOGIN:
                switch (resultCode) {
                    case RESULT_OK: {
                        // A missing beforeflag extra reads as 0, so a result without it also
                        // reinitialises the upload fragment.
                        int nFlag = data.getIntExtra("beforeflag", 0);
                        switch (nFlag) {
                            case 0:
                                if (fragmentUpload != null) {
                                    fragmentUpload.init();
                                }
                                // Every branch of this method forwards to the superclass, so the
                                // base activity still sees each result.
                                super.onActivityResult(requestCode, resultCode, data);
                                break;

                            default:
                                super.onActivityResult(requestCode, resultCode, data);
                                break;
                        }

                    } break;

                    default:
                        super.onActivityResult(requestCode, resultCode, data);
                        break;
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        switch (position) {

            case FRAGMENT_UPLOAD : {
                nSelectedTab = 0;
                // A Handler bound to this thread's looper runs init 100 ms later, after this
                // callback returns; fragmentUpload is checked for null again at that point.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (fragmentUpload != null) {
                            fragmentUpload.init();
                        }
                    }
                }, 100);
            } break;
            case FRAGMENT_DOWNLOAD : {
                // The download page only records its tab index.
                nSelectedTab = 1;
            } break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }


    @Override
    protected void onPermissionResult(int permission, boolean isSuccess) {
        // Only a denial acts; a granted permission is ignored here.
        if (!isSuccess) {
            ProcessExitUtil.getInstance().processExit(context);
        }
    }

    @Override
    public void onUpdateMounted(Intent intent, boolean isMounted) {
        // On unmount, both the received-files path and the current browsing path are checked, and
        // whichever no longer exists falls back to default storage.
        if (!isMounted) {
            MyApplication app = (MyApplication) getApplicationContext();
            String strReceivedPath = app.getReceivedStorage(this);
            boolean isExistReceivedPath = PermissionUtil.getInstance().isExistPath(strReceivedPath);
            // If the received path is gone, it is reset to default storage and the saved mobile
            // default URI is cleared. In the background only a preference flag is set; in the
            // foreground a dialog shows the new default path.
            if (!isExistReceivedPath) {
                app.setReceivedStorage(this, app.getDefaultStorage());
                SharedPreferenceUtil.getInstance().setMobileDefaultUri(this, null);
                if (!super.isForeground()) {
                    SharedPreferenceUtil.getInstance().setDefaultPathChange(this, true);
                }
                else {
                    if (app != null) {
                        String strDefaultPath = app.getDefaultStorage();
                        DialogOneButtonUtil.getInstance().showReceivedPathForceChange(this, strDefaultPath, null, null);
                    }
                }
            }

            String strCurrentPath = app.getStrCurrentMobilePath();
            boolean isRoot = Common.getInstance().isRootDirectory(strCurrentPath);
            // A root path is kept, but the visible tab is still refreshed in mode 3. A non-root
            // path triggers a refresh only if it no longer exists, after being reset to default
            // storage.
            if (isRoot) {
                if (MyApplication.MAIN_TAB_CURRENT_MODE == 3) {
                    if (getnSelectedTab() == FRAGMENT_UPLOAD) {
                        refreshUploadFragment();
                    }
                    else if (getnSelectedTab() == FRAGMENT_DOWNLOAD) {
                        setRefreshTabOnDownloadFragment(null);
                    }
                }
            }
            else {
                boolean isExistPath = PermissionUtil.getInstance().isExistPath(strCurrentPath);
                if (!isExistPath) {
                    app.setStrCurrentMobilePath(app.getDefaultStorage());
                    if (MyApplication.MAIN_TAB_CURRENT_MODE == 3) {
                        if (getnSelectedTab() == FRAGMENT_UPLOAD) {
                            refreshUploadFragment();
                        }
                        else if (getnSelectedTab() == FRAGMENT_DOWNLOAD) {
                            setRefreshTabOnDownloadFragment(null);
                        }
                    }
                }
            }
        }
        else {
            // On mount only a root current path leads to a refresh, and it is read through
            // MyApplication.getInstance() rather than the application context.
            String strCurrentPath = MyApplication.getInstance().getStrCurrentMobilePath();
            boolean isRoot = Common.getInstance().isRootDirectory(strCurrentPath);
            if (isRoot) {
                if (MyApplication.MAIN_TAB_CURRENT_MODE == 3) {
                    if (getnSelectedTab() == FRAGMENT_UPLOAD) {
                        refreshUploadFragment();
                    }
                    else if (getnSelectedTab() == FRAGMENT_DOWNLOAD) {
                        setRefreshTabOnDownloadFragment(null);
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the keep-screen-on window flag before the base class tears down; clearing a flag
        // that was never set has no effect.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

}
