/*
 * Application subclass that stores itself in a static field during onCreate, so any code can reach
 * shared state through getInstance() once the app has started. It resolves storage folders. One is
 * the external storage root. The other is the received-files folder, read from default shared
 * preferences, with a FlyingFile folder under that root as the fallback. It also holds plain
 * in-memory path and tab fields that screens set and read, and these are lost when the process
 * ends.
 */
package velvato.jiran.com.velvato;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

public class MyApplication extends Application {
    // 메인 탭 모드 (3: File ID, -1: 로그아웃 후)
    public static int MAIN_TAB_CURRENT_MODE = 0;

    private static final String PREF_RECEIVED_STORAGE = "received_storage";

    /**
     * Set in onCreate; getInstance() returns null before that.
     */
    private static MyApplication instance;

    private String strCurrentMobilePath;
    private String strCurrentPCPathForFileTransfer;
    private String strRemotePCExplorerPath;
    private boolean isFileListSendable = false;
    private int nCurrentMobileTab = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static MyApplication getInstance() {
        return instance;
    }

    public String getDefaultStorage() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    // 받은 파일 저장 경로
    public String getReceivedStorage(Context context) {
        // A path saved by setReceivedStorage wins. With none saved, the default folder is built
        // and created on every call but never written back to preferences.
        String strPath = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_RECEIVED_STORAGE, null);
        if (strPath == null) {
            strPath = getDefaultStorage() + File.separator + "FlyingFile";
            new File(strPath).mkdirs();
        }
        return strPath;
    }

    public void setReceivedStorage(Context context, String strPath) {
        // commit() saves before returning; the folder itself is not created here.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_RECEIVED_STORAGE, strPath).commit();
    }

    public String getStrCurrentMobilePath() {
        return strCurrentMobilePath;
    }

    public void setStrCurrentMobilePath(String strCurrentMobilePath) {
        this.strCurrentMobilePath = strCurrentMobilePath;
    }

    public String getStrCurrentPCPathForFileTransfer() {
        return strCurrentPCPathForFileTransfer;
    }

    public void setStrCurrentPCPathForFileTransfer(String strCurrentPCPathForFileTransfer) {
        this.strCurrentPCPathForFileTransfer = strCurrentPCPathForFileTransfer;
    }

    public String getStrRemotePCExplorerPath() {
        return strRemotePCExplorerPath;
    }

    public void setStrRemotePCExplorerPath(String strRemotePCExplorerPath) {
        this.strRemotePCExplorerPath = strRemotePCExplorerPath;
    }

    public void setFileListSendable(boolean isFileListSendable) {
        this.isFileListSendable = isFileListSendable;
    }

    public int getCurrentMobileTab() {
        return nCurrentMobileTab;
    }
}
