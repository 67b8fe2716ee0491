package velvato.jiran.com.flyingfile.callback;

/**
 * Receives network change flags from NetworkChangeReceiver.
 */
public interface NetworkChangeListener {
	// nFlag : NetworkChangeReceiver.FLAG_NETWORK_DISCONNECTED(333) 네트워크 끊김
	void onChangeNetwork(int nFlag);
}
