package velvato.jiran.com.flyingfile.util;

/**
 * Wi-Fi Direct 를 열기 전에 연결되어 있던 Wi-Fi 의 SSID 를 기억한다.
 */
public class ScanWifiUtil {

	/**
	 * Static, so the value lasts for the process and is null until set.
	 */
	private static String strBeforeSSID = null;

	public static void setStrBeforeSSID(String strSSID) {
		strBeforeSSID = strSSID;
	}
}
