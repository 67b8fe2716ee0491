package velvato.jiran.com.flyingfile.wifidirect.model;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Wi-Fi Direct 로 연결된 상대 장치와의 소켓 (Group Owner 는 서버 소켓도 가진다)
 */
public class WifiDirectSocket {

	private static WifiDirectSocket instance = null;

	private Socket socket = null;
	/**
	 * Only the Group Owner sets this.
	 */
	private ServerSocket srvSocket = null;

	public static synchronized WifiDirectSocket getInstance() {
		if (instance == null) {
			instance = new WifiDirectSocket();
		}
		return instance;
	}

	public void setSocket(Socket socket) {
		this.socket = socket;
	}

	public void setSrvSocket(ServerSocket srvSocket) {
		this.srvSocket = srvSocket;
	}

	// 상대 장치와 연결되어 있는지
	public boolean isConnecting() {
		// Socket.isConnected stays true after close, hence the isClosed check.
		return socket != null && socket.isConnected() && !socket.isClosed();
	}

	// 소켓과 서버 소켓을 닫는다
	public void close() {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) { }
		try {
			if (srvSocket != null)
				srvSocket.close();
		} catch (IOException e) { }
		// Cleared even if close throws, so isConnecting is false afterwards.
		socket = null;
		srvSocket = null;
	}
}
