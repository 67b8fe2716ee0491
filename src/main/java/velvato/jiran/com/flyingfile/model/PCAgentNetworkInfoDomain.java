/*
 * Mutable holder for a PC agent's addressing details, filled through setters. It holds the key,
 * the internal and external IPs, the UDP port, subnet, PC name, gateway and relay host. Gateway
 * and relay host have setters only.
 */
package velvato.jiran.com.flyingfile.model;

/**
 * 웹 서버가 알려준 PC 에이전트 정보
 */
public class PCAgentNetworkInfoDomain {

	private String StrMac = null;		// 에이전트 키
	private String StrIP = null;		// 에이전트의 내부 IP
	/**
	 * Stays 0 until setnPort is called. Readers can treat 0 as "not yet known".
	 */
	private int nPort = 0;				// 에이전트의 UDP 포트
	private String StrRealIP = null;	// 에이전트의 외부 IP
	private String StrSubnet = null;
	private String StrPCName = null;
	private String StrGateway = null;
	private String StrRelayHost = null;	// 중계 서버

	public String getStrMac() {
		return StrMac;
	}

	/**
	 * Fields start with a capital letter, so the setters assign them without "this."; a parameter
	 * spelled like the field would shadow it.
	 */
	public void setStrMac(String strMac) {
		StrMac = strMac;
	}

	public String getStrIP() {
		return StrIP;
	}

	public void setStrIP(String strIP) {
		StrIP = strIP;
	}

	public int getnPort() {
		return nPort;
	}

	public void setnPort(int nPort) {
		this.nPort = nPort;
	}

	public String getStrRealIP() {
		return StrRealIP;
	}

	public void setStrRealIP(String strRealIP) {
		StrRealIP = strRealIP;
	}

	public String getStrSubnet() {
		return StrSubnet;
	}

	public void setStrSubnet(String strSubnet) {
		StrSubnet = strSubnet;
	}

	public String getStrPCName() {
		return StrPCName;
	}

	public void setStrPCName(String strPCName) {
		StrPCName = strPCName;
	}

	public void setStrGateway(String strGateway) {
		StrGateway = strGateway;
	}

	public void setStrRelayHost(String strRelayHost) {
		StrRelayHost = strRelayHost;
	}
}
