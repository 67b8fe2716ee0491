/*
 * Classifies the active connection as none (0), Wi-Fi (1000) or mobile (2000), and forwards IP and
 * DHCP lookups to LocalNetworkInfoUtil's shared instance. A single lazily created instance serves
 * all callers.
 */
package velvato.jiran.com.flyingfile.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import velvato.jiran.com.flyingfile.model.LocalNetworkInfoDomain;

public class NetworkUtil {

	private static final int NETWORK_MODE_NONE = 0;
	private static final int NETWORK_MODE_WIFI = 1000;
	private static final int NETWORK_MODE_MOBILE = 2000;

	private static NetworkUtil instance = null;

	public static NetworkUtil getInstance() {
		if (instance == null) {
			instance = new NetworkUtil();
		}
		return instance;
	}

	/**
	 * 현재 연결된 네트워크
	 * @return 0 없음, 1000 Wi-Fi, 2000 모바일
	 */
	public int getNetworkMode(Context context) {
		int nMode = NETWORK_MODE_NONE;
		// Any exception, such as a missing connectivity service, leaves the mode at 0.
		try {
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = manager.getActiveNetworkInfo();
			// A present but disconnected network counts as none; any connected type other than
			// mobile, Ethernet for example, is reported as Wi-Fi.
			if (info != null && info.isConnected()) {
				if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
					nMode = NETWORK_MODE_MOBILE;
				} else {
					nMode = NETWORK_MODE_WIFI;
				}
			}
		} catch (Exception e) {
		}
		return nMode;
	}

	// 모바일 네트워크일 때의 단말 IP
	public String getLocalIpAddress() {
		return LocalNetworkInfoUtil.getInstance().getLocalIpAddress();
	}

	// Wi-Fi 의 DHCP 정보 (단말 IP, 게이트웨이 ...)
	public LocalNetworkInfoDomain getNetworkInfo(Context context) {
		return LocalNetworkInfoUtil.getInstance().getNetworkInfo(context);
	}
}
