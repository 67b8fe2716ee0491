/*
 * Static holder for the current Wi-Fi Direct session: the P2P channel, the group connection info,
 * this device, and the peer's name and address from the handshake. Values stay until overwritten,
 * since nothing here resets them. Each getter returns null until its setter runs.
 */
package velvato.jiran.com.flyingfile.wifidirect.model;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager.Channel;

/**
 * Wi-Fi Direct 연결 정보 : 채널, 연결 정보, 내 장치, 상대 장치의 이름과 주소
 */
public class WifiDirect {

	private static Channel p2pChannel = null;
	private static WifiP2pInfo p2pInfo = null;
	private static WifiP2pDevice p2pDev = null;

	// 핸드쉐이크로 받은 상대 장치의 이름, 주소
	private static String strOtherDeviceName = null;
	/**
	 * SocketClientService sets the address only when the Group Owner answers 'F', while the name
	 * is set whenever a reply is read.
	 */
	private static String strOtherDeviceAddress = null;

	public static Channel getP2pChannel() {
		return p2pChannel;
	}

	public static void setP2pChannel(Channel channel) {
		p2pChannel = channel;
	}

	public static WifiP2pInfo getP2pInfo() {
		return p2pInfo;
	}

	public static void setP2pInfo(WifiP2pInfo info) {
		p2pInfo = info;
	}

	public static WifiP2pDevice getP2pDev() {
		return p2pDev;
	}

	public static void setP2pDev(WifiP2pDevice dev) {
		p2pDev = dev;
	}

	public static String getStrOtherDeviceName() {
		return strOtherDeviceName;
	}

	public static void setStrOtherDeviceName(String strName) {
		strOtherDeviceName = strName;
	}

	public static String getStrOtherDeviceAddress() {
		return strOtherDeviceAddress;
	}

	public static void setStrOtherDeviceAddress(String strAddress) {
		strOtherDeviceAddress = strAddress;
	}
}
