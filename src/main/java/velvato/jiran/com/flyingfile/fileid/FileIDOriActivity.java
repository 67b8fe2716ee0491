/*
 * Hosts the file-ID screen, a ViewPager backed by FileIDFragmentAdapter that holds the upload and
 * download fragments created in onCreate. The selected tab is tracked in two ways. setTabState
 * records nSelectedTab and moves the pager through setFragment, while onPageSelected sets
 * nSelectedTab from the page the user lands on and initializes the matching fragment.
 * onUpdateMounted reads nSelectedTab when storage is mounted or removed, after checking the stored
 * paths, to decide which fragment to refresh. Login results come back through onActivityResult,
 * and a denied permission hands off to ProcessExitUtil.
 */
package velvato.jiran.com.flyingfile.fileid;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import velvato.jiran.com.flyingfile.BaseFlyingFileFragmentActivity;
import velvato.jiran.com.flyingfile.callback.StorageListener;
import velvato.jiran.com.flyingfile.dialog.DialogOneButtonUtil;
import velvato.jiran.com.flyingfile.fileid.adapter.FileIDFragmentAdapter;
import velvato.jiran.com.flyingfile.fileid.fragment.FileIDDownloadFragment;
import velvato.jiran.com.flyingfile.fileid.fragment.FileIDUploadFragment;
import velvato.jiran.com.flyingfile.util.Common;
import velvato.jiran.com.flyingfile.util.PermissionUtil;
import velvato.jiran.com.flyingfile.util.ProcessExitUtil;
import velvato.jiran.com.flyingfile.util.SharedPreferenceUtil;
import velvato.jiran.com.velvato.MyApplication;
import velvato.jiran.com.velvato.R;

public class FileIDOriActivity extends BaseFlyingFileFragmentActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, StorageListener {

    /**
     * Request code for the login activity; onActivityResult matches it and then reads the
     * "beforeflag" extra from the returned intent.
     */
    public static final int ACTIVITY_REQUEST_LOGIN = 1212;

    /**
     * Tab identifiers stored in nSelectedTab, not pager indices: setFragment sends
     * FRAGMENT_DOWNLOAD to page 0 and FRAGMENT_UPLOAD to page 1.
     */
    public static final int FRAGMENT_UPLOAD = 0;
    public static final int FRAGMENT_DOWNLOAD = 1;

    LinearLayout ll_TotalContent;   // 전체 컨텐츠
    ViewPager vp_Contents;
    LinearLayout ll_Contents;
    FileIDFragmentAdapter adapter;

    FileIDUploadFragment fragmentUpload;
    FileIDDownloadFragment fragmentDownload;

    /**
     * Stays -1 until setTabState or onPageSelected runs; while it is -1, onUpdateMounted refreshes
     * neither fragment.
     */
    private int nSelectedTab = -1;
    public int getnSelectedTab() {
        return nSelectedTab;
    }
    /**
     * Restored in onCreate from the "logout" key of the saved instance state.
     */
    boolean isLogout = false;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.flyingfile_activity_fileid);
        context = this;
        fragmentUpload = new FileIDUploadFragment();
        fragmentDownload = new FileIDDownloadFragment(null);

        vp_Contents = (ViewPager)findViewById(R.id.ViewPager_Contents);
        ll_Contents = (LinearLayout)findViewById(R.id.LinearLayout_Contents);

        // Both fragments are handed to the adapter before setAdapter, so getItem has a fragment to
        // return when the pager first asks.
        adapter = new FileIDFragmentAdapter(getSupportFragmentManager());
        adapter.setFragmentUpload(fragmentUpload);
        adapter.setFragmentDownload(fragmentDownload);
        vp_Contents.setAdapter(adapter);
        // Registering this activity lets onPageSelected keep nSelectedTab in step with swipes.
        vp_Contents.setOnPageChangeListener(this);

        ll_TotalContent = (LinearLayout)findViewById(R.id.LinearLayout_CloudContents);
        ll_TotalContent.setVisibility(View.GONE);
        // A tab is forced only when the activity is recreated with saved state; a fresh start
        // leaves nSelectedTab at -1 and the pager on its first page.
        if(savedInstanceState != null){
            isLogout = savedInstanceState.getBoolean("logout", false);
            setTabState(FileIDOriActivity.FRAGMENT_UPLOAD);
        }
    }

    /**
     * Translates a tab id into a pager page (DOWNLOAD to 0, UPLOAD to 1); any other value leaves
     * the pager where it is.
     */
    public void setFragment(int nTab) {
        if(nTab == FRAGMENT_DOWNLOAD) {
            vp_Contents.setCurrentItem(0);
        } else if(nTab == FRAGMENT_UPLOAD) {
            vp_Contents.setCurrentItem(1);
        }
    }

    /**
     * Asks the upload fragment to switch to category 0; onUpdateMounted uses this as the
     * upload-side refresh.
     */
    public void refreshUploadFragment(){
        fragmentUpload.setCategory(0);
    }

    /**
     * nSelectedTab is written before the pager moves; if the page then changes, onPageSelected
     * writes the same value, because it maps pages 0 and 1 back the same way.
     */
    public void setTabState(int flag) {
        nSelectedTab = flag;
        switch(flag){
            case FileIDOriActivity.FRAGMENT_DOWNLOAD:// tab download
                setFragment(FileIDOriActivity.FRAGMENT_DOWNLOAD);
                break;
            case FileIDOriActivity.FRAGMENT_UPLOAD:// tab upload
                setFragment(FileIDOriActivity.FRAGMENT_UPLOAD);
                break;

        }
    }

    /**
     * Static, so the value is shared by every instance of this activity.
     */
    public static boolean isTransfer = false;

    /**
     * Re-initializes the download fragment's received tab with strPath only when its tab flag is
     * 1. Returns false only if that call throws; a null fragment or another tab flag still returns
     * true.
     */
    public boolean setRefreshTabOnDownloadFragment(String strPath){
        boolean state = true;
        try{
            if(fragmentDownload != null && fragmentDownload.getnTabFlag() == 1)
                fragmentDownload.initReceivedTab(strPath);
        }catch(Exception e){
            state = false;
        }
        return state;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the login request code gets special handling; each path still passes the result to
        // the superclass exactly once before returning.
        switch (requestCode){
            case ACTIVITY_REQUEST_LOGIN:
                switch(resultCode){
                    case RESULT_OK:
                        // With RESULT_OK, a beforeflag equal to FRAGMENT_UPLOAD re-initializes the
                        // upload fragment, and a missing extra yields the default 0, which is that
                        // same value; any other flag leaves the tabs untouched.
                        int nFlag = data.getIntExtra("beforeflag", 0);
                        switch(nFlag){
                            case FRAGMENT_UPLOAD:
                                if(fragmentUpload != null)
                                    fragmentUpload.init();

                                super.onActivityResult(requestCode, resultCode, data);
                                return;
                        }
                        break;
                    default:
                        // Any result other than RESULT_OK, such as a cancelled login, switches to
                        // the download tab.
                        setTabState(FRAGMENT_DOWNLOAD);
                }

                super.onActivityResult(requestCode, resultCode, data);
                return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Maps pages back to tab ids in the same way as setFragment: page 0 is download and page 1
        // is upload.
        switch(position) {
            case 0:
                nSelectedTab = FRAGMENT_DOWNLOAD;
                // Exceptions from the download fragment's init are swallowed so that a failed init
                // does not interrupt the page change.
                try {
                    fragmentDownload.init();
                } catch (Exception e) {
                }
                break;

            case 1:
                nSelectedTab = FRAGMENT_UPLOAD;
                // The upload init is deferred by 100 ms on the current thread's looper, so it runs
                // after this callback returns; the null check is made at that later moment.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (fragmentUpload != null)
                            fragmentUpload.init();
                    }
                }, 100);
                break;

        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Any denial, whatever the request code, passes this activity's context to
     * ProcessExitUtil.processExit.
     */
    @Override
    protected void onPermissionResult(int requestCode, boolean isPermission) {
        // 권한 거부 시 종료
        if(isPermission == false)
            ProcessExitUtil.getInstance().processExit(context);
    }

    @Override
    public void onUpdateMounted(Intent intent, boolean isMount) {
        // 외부 sd 카드 인식 state
        if (isMount == false) {
            // On unmount, the received-storage path is checked first. If it no longer exists, it
            // falls back to default storage and the stored mobile default URI is cleared.
            MyApplication myApp = (MyApplication) getApplicationContext();

            String strReceivedPath = myApp.getReceivedStorage(FileIDOriActivity.this);
            if (PermissionUtil.getInstance().isExistPath(strReceivedPath) == false) {
                myApp.setReceivedStorage(FileIDOriActivity.this, myApp.getDefaultStorage());
                SharedPreferenceUtil.getInstance().setMobileDefaultUri(FileIDOriActivity.this, null);

                // In the background the forced change is only flagged in preferences; in the
                // foreground a one-button dialog shows the new default path right away.
                if (super.isForeground() == false)
                    SharedPreferenceUtil.getInstance().setDefaultPathChange(this, true);
                else if (myApp != null)
                    DialogOneButtonUtil.getInstance().showReceivedPathForceChange(this, myApp.getDefaultStorage(), null, null);
            }

            // Next comes the current browsing path. At a root directory the visible tab is
            // refreshed in place, and a path that vanished is first reset to default storage.
            // Either refresh runs only when MAIN_TAB_CURRENT_MODE is 3.
            String strCurrentPath = myApp.getStrCurrentMobilePath();
            boolean isRoot = Common.getInstance().isRootDirectory(strCurrentPath);
            if (isRoot) {
                if(MyApplication.MAIN_TAB_CURRENT_MODE == 3) {
                    // nSelectedTab decides which fragment refreshes; -1 refreshes neither.
                    if (getnSelectedTab() == FRAGMENT_UPLOAD) {
                        refreshUploadFragment();
                    } else if (getnSelectedTab() == FRAGMENT_DOWNLOAD) {
                        setRefreshTabOnDownloadFragment(null);
                    }
                }
            }
            else if (PermissionUtil.getInstance().isExistPath(strCurrentPath) == false) {
                myApp.setStrCurrentMobilePath(myApp.getDefaultStorage());
                if(MyApplication.MAIN_TAB_CURRENT_MODE == 3) {
                    if (getnSelectedTab() == FRAGMENT_UPLOAD) {
                        refreshUploadFragment();
                    } else if (getnSelectedTab() == FRAGMENT_DOWNLOAD) {
                        setRefreshTabOnDownloadFragment(null);
                    }
                }
            }

        }else{
            // On mount only a root current path triggers a refresh; a deeper path is left as it
            // is, since it cannot have disappeared by the card appearing.
            String strCurrentPath = MyApplication.getInstance().getStrCurrentMobilePath();
            boolean isRoot = Common.getInstance().isRootDirectory(strCurrentPath);
            if(isRoot) {
                if(MyApplication.MAIN_TAB_CURRENT_MODE == 3) {
                    if (getnSelectedTab() == FRAGMENT_UPLOAD)
                        refreshUploadFragment();
                    else if (getnSelectedTab() == FRAGMENT_DOWNLOAD)
                        setRefreshTabOnDownloadFragment(null);
                }
            }
        }
    }
}
