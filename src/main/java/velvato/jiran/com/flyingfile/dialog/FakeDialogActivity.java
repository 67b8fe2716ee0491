package velvato.jiran.com.flyingfile.dialog;

import android.app.Activity;
import android.os.Bundle;

import velvato.jiran.com.velvato.R;

/**
 * 서비스나 다른 화면 위에서 알림 다이얼로그를 띄우기 위한 투명 화면.
 * extra "flag" : 1 상대 단말이 파일 전송 중, 2 Wi-Fi Direct 연결됨, 4 Wi-Fi Direct 연결 대기 시간 초과.
 * 버튼을 누르면 닫힌다.
 */
public class FakeDialogActivity extends Activity {

    private static final int FLAG_OTHER_DEVICE_TRANSFERRING = 1;
    private static final int FLAG_WIFIDIRECT_CONNECTED = 2;
    private static final int FLAG_WIFIDIRECT_TIMEOUT = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 0 when the extra is missing, which falls to the default branch.
        int nFlag = getIntent().getIntExtra("flag", 0);

        int nContents;
        // Values are matched exactly, not as bits. A combined value such as 3 reaches the default
        // branch, and the activity closes without showing anything.
        switch (nFlag) {
            case FLAG_OTHER_DEVICE_TRANSFERRING:
                nContents = R.string.Dialog_WifiDirect_OtherTransferring;
                break;
            case FLAG_WIFIDIRECT_CONNECTED:
                nContents = R.string.Dialog_WifiDirect_Connected;
                break;
            case FLAG_WIFIDIRECT_TIMEOUT:
                nContents = R.string.Dialog_WifiDirect_Timeout;
                break;
            default:
                finish();
                return;
        }

        // Closing the activity on the button keeps the transparent screen from staying on top.
        DialogOneButtonUtil.ButtonCallback callback = new DialogOneButtonUtil.ButtonCallback() {
            @Override
            public void onButtonClick() {
                finish();
            }
        };

        DialogOneButtonUtil.getInstance().showDialog(this, getString(R.string.dialog_title_wifidirect), getString(nContents), callback, null);
    }
}
