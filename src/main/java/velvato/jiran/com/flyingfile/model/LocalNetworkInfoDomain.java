/*
 * Stores the Wi-Fi DHCP values passed to the constructor. Only the IP address can be read back.
 */
package velvato.jiran.com.flyingfile.model;

/**
 * Wi-Fi 의 DHCP 정보
 */
public class LocalNetworkInfoDomain {

	private String dns1;
	private String dns2;
	private String gateway;
	private String ipAddress;
	private String leaseDuration;
	private String subnetmask;
	private String serverIP;

	/**
	 * Every value is kept as the String it was given, with no parsing or checks.
	 */
	public LocalNetworkInfoDomain(String dns1, String dns2, String gateway, String ipAddress, String leaseDuration,
			String subnetmask, String serverIP) {
		this.dns1 = dns1;
		this.dns2 = dns2;
		this.gateway = gateway;
		this.ipAddress = ipAddress;
		this.leaseDuration = leaseDuration;
		this.subnetmask = subnetmask;
		this.serverIP = serverIP;
	}

	public String getIpAddress() {
		return ipAddress;
	}
}
