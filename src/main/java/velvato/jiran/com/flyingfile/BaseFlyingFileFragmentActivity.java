/*
 * Base for the app's screens. It keeps a per-activity foreground flag and a shared static one in
 * step through onResume and onPause, and turns each permission result into a single pass or fail
 * for the subclass. Only for subclasses that implement StorageListener, onCreate registers a media
 * mount receiver, and onDestroy unregisters it. The exit paths finish every activity held in
 * FlyingFileActivity.actList, clear that list and then finish this one. The not-logged-in path
 * sends users with no stored account to AuthActivity instead.
 */
package velvato.jiran.com.flyingfile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;

import velvato.jiran.com.flyingfile.callback.StorageListener;
import velvato.jiran.com.flyingfile.dialog.DialogTwoButton;
import velvato.jiran.com.flyingfile.dialog.DialogTwoButtonUtil;
import velvato.jiran.com.flyingfile.dialog.TwoButtonDialogOKCallback;
import velvato.jiran.com.flyingfile.util.SharedPreferenceUtil;

/**
 * FlyingFile 화면(PC 연결, File ID, Wi-Fi Direct)의 공통 부모.
 * 화면이 앞에 있는지 기억하고, 권한 결과와 외부 저장소 연결 상태를 하위 화면에 알려주고, 종료를 처리한다.
 */
public abstract class BaseFlyingFileFragmentActivity extends AppCompatActivity {

    // FlyingFile 화면 중 하나가 앞에 있는지
    public static boolean isForeground = false;

    // 이 화면이 앞에 있는지
    private boolean isForegroundActivity = false;

    // 외부 저장소 연결/해제 수신기 (StorageListener 를 구현한 화면만)
    private BroadcastReceiver mountReceiver = null;

    /**
     * 권한 요청 결과
     * @param permission 요청 코드
     * @param isSuccess 모두 허용했는지
     */
    protected abstract void onPermissionResult(int permission, boolean isSuccess);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (this instanceof StorageListener) {
            mountReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Only ACTION_MEDIA_MOUNTED counts as mounted; unmounted, removed and
                    // bad-removal broadcasts all arrive with false.
                    boolean isMounted = Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction());
                    ((StorageListener) BaseFlyingFileFragmentActivity.this).onUpdateMounted(intent, isMounted);
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            // Media broadcasts carry a file: data URI, so without this scheme the filter would
            // match none of them.
            filter.addDataScheme("file");

            // API 33 added the exported flag to registerReceiver; EXPORTED is passed so system
            // media broadcasts still reach the receiver.
            if (Build.VERSION.SDK_INT >= 33)
                registerReceiver(mountReceiver, filter, Context.RECEIVER_EXPORTED);
            else
                registerReceiver(mountReceiver, filter);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setForeground(true);
    }

    @Override
    protected void onPause() {
        setForeground(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The receiver exists only for StorageListener subclasses. An exception from unregistering
        // is swallowed so it cannot stop the activity from being destroyed.
        if (mountReceiver != null) {
            try {
                unregisterReceiver(mountReceiver);
            } catch (Exception e) { }
            mountReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Starts true only if at least one result came back, so an empty array gives false. Any
        // denied entry then forces false; for example, {GRANTED, DENIED} gives false.
        boolean isSuccess = grantResults != null && grantResults.length > 0;
        if (grantResults != null) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    isSuccess = false;
                }
            }
        }
        // The request code is passed through so the subclass can tell which request finished.
        onPermissionResult(requestCode, isSuccess);
    }

    public boolean isForeground() {
        return isForegroundActivity;
    }

    /**
     * Writes both flags. The static one holds whatever the last call from any screen set, so a
     * pause on one screen clears it until another screen resumes.
     */
    public void setForeground(boolean isForeground) {
        this.isForegroundActivity = isForeground;
        BaseFlyingFileFragmentActivity.isForeground = isForeground;
    }

    /**
     * 종료 : 열려 있는 FlyingFile 화면을 모두 닫는다.
     */
    public void exit() {
        // Iterates over a copy so the loop is not affected if actList changes while activities are
        // being finished.
        ArrayList<Activity> list = new ArrayList<Activity>(FlyingFileActivity.actList);
        for (Activity act : list) {
            // This activity is skipped here and finished last, after the list is cleared and the
            // flags are reset.
            if (act != this) {
                act.finish();
            }
        }
        FlyingFileActivity.actList.clear();

        setForeground(false);
        finish();
    }

    /**
     * 로그인하지 않은 상태의 종료 : 계정이 없는 사용자는 로그인 화면으로 보내고, 계정이 있으면 종료한다.
     */
    public void functionExitWhenLoggedInNot() {
        String strAccount = SharedPreferenceUtil.getInstance().getAccount(this);
        // A null, empty or whitespace-only account counts as no account.
        if (strAccount == null || strAccount.trim().length() == 0) {
            // Opens the login screen and finishes only this activity; other screens in actList
            // stay open.
            startActivity(new Intent(this, velvato.jiran.com.flyingfile.pctransfer.AuthActivity.class));
            setForeground(false);
            finish();
        } else {
            exit();
        }
    }

    /**
     * 파일 전송 중 종료할 경우 : 물어보고 확인하면 종료한다.
     */
    public void functionExitDialogWhenFileTransferring() {
        TwoButtonDialogOKCallback okBtnCallback = new TwoButtonDialogOKCallback() {
            @Override
            public void onOK(DialogTwoButton dialog) {
                exit();
            }
        };

        // Passes this activity and an OK callback that calls exit(); the two remaining arguments
        // are null.
        DialogTwoButtonUtil.getInstance().showExitFileTransferring(this, okBtnCallback, null, null);
    }
}
