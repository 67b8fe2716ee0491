/*
 * Two no-argument notifications: a network state change and PC connection information.
 */
package velvato.jiran.com.flyingfile.callback;

public interface WithAgentHomeFragmentCallback {
    void onNetworkStateChange();
    void onConnectPCInformation();
}
