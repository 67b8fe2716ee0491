/*
 * Single no-argument callback signalling that a request packet was sent.
 */
package velvato.jiran.com.flyingfile.callback;

public interface UDPMessageRequestFactoryCallback {
    public void onRequestPacketSend();
}
