package velvato.jiran.com.flyingfile.wifidirect.listener;

import android.os.Handler;

/**
 * Wi-Fi Direct 파일 화면의 수신 핸들러 (WifiDirectReceiveThreadCallback 의 인자 타입)
 */
public class WifiDirectFileExplorerHandler extends Handler {
}
