/*
 * Brings MainActivity to the front from any context, optionally storing the Wi-Fi Direct
 * connection info in WifiDirect first.
 */
package velvato.jiran.com.flyingfile.wifidirect.activity;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pInfo;

import velvato.jiran.com.flyingfile.wifidirect.model.WifiDirect;
import velvato.jiran.com.velvato.activity.MainActivity;

/**
 * 상대 장치와 연결되면 파일 화면을 연다
 */
public class WifiDirectFileExplorerActivityUtil {

	public static void run(Context context) {
		Intent intent = new Intent(context, MainActivity.class);
		// NEW_TASK lets a non-activity context such as a service start it; CLEAR_TOP with
		// SINGLE_TOP reuses an existing MainActivity instead of stacking another.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
	}

	public static void run(Context context, WifiP2pInfo info) {
		WifiDirect.setP2pInfo(info);
		run(context);
	}
}
