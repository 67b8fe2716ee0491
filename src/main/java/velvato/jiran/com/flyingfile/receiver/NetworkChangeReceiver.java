/*
 * Watches connectivity broadcasts and tells one static listener when the device has no connected
 * network. Only losses are reported; a restored connection produces no callback. The listener is
 * process-wide, so the most recent setChangeListener replaces any earlier one, and null turns
 * notification off.
 */
package velvato.jiran.com.flyingfile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import velvato.jiran.com.flyingfile.callback.NetworkChangeListener;

/**
 * 네트워크 상태 변경 수신기. 네트워크가 끊기면 등록된 리스너에 333 을 알린다.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

	public static final int FLAG_NETWORK_DISCONNECTED = 333;

	/**
	 * Static, so it is shared by every receiver instance and outlives any one broadcast.
	 */
	private static NetworkChangeListener changeListener = null;

	public static void setChangeListener(NetworkChangeListener listener) {
		changeListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Ignores any broadcast that is not a connectivity change.
		if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			return;
		}

		boolean isConnected = false;
		// If the lookup throws, isConnected stays false and the change is reported as a
		// disconnect.
		try {
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = manager.getActiveNetworkInfo();
			isConnected = info != null && info.isConnected();
		} catch (Exception e) {
		}

		// The broadcast's no-connectivity extra overrides the active-network check.
		if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
			isConnected = false;
		}

		// Reads the static field once, so the null check and the call use the same listener even
		// if another thread replaces it in between.
		NetworkChangeListener listener = changeListener;
		if (!isConnected && listener != null) {
			// Fires on every disconnect broadcast, so repeated broadcasts give repeated callbacks.
			listener.onChangeNetwork(FLAG_NETWORK_DISCONNECTED);
		}
	}
}
