/*
 * Carries what is needed to open a file-transfer TCP connection. Every field starts at null or 0
 * until its setter runs. The session name is stored twice, as raw bytes and as a string, and the
 * setters do not keep the two in step.
 */
package velvato.jiran.com.flyingfile.model;

/**
 * 파일 전송 TCP 연결 정보
 */
public class TcpConnectDomain {

	private String host = null;
	private int port = 0;
	private byte[] sessionName = null;		// 중계 세션 이름
	private String strSessionName = null;	// 중계 세션 이름 (16진수 문자열)
	private int serverRelay = 0;			// 연결 방식 (UDP.METHOD_OF_*)

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public byte[] getSessionName() {
		return sessionName;
	}

	public void setSessionName(byte[] sessionName) {
		this.sessionName = sessionName;
	}

	public String getStrSessionName() {
		return strSessionName;
	}

	public void setStrSessionName(String strSessionName) {
		this.strSessionName = strSessionName;
	}

	/**
	 * Despite the "is" prefix, this returns the stored int connection method, not a boolean.
	 */
	public int isServerRelay() {
		return serverRelay;
	}

	public void setServerRelay(int serverRelay) {
		this.serverRelay = serverRelay;
	}
}
