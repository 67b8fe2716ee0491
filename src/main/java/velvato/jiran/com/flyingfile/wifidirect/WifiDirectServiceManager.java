/*
 * Records the component names of the socket server and client services and tears them down
 * together. finishAllService first closes the shared WifiDirectSocket. It then stops each recorded
 * service and clears its name, so a repeated call only closes the socket again.
 */
package velvato.jiran.com.flyingfile.wifidirect;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import velvato.jiran.com.flyingfile.wifidirect.model.WifiDirectSocket;

/**
 * Wi-Fi Direct 소켓 서비스(SocketServerService, SocketClientService) 관리
 */
public class WifiDirectServiceManager {

	private static WifiDirectServiceManager instance = null;

	private static ComponentName serviceServer = null;
	private static ComponentName serviceClient = null;

	public static synchronized WifiDirectServiceManager getInstance() {
		if (instance == null) {
			instance = new WifiDirectServiceManager();
		}
		return instance;
	}

	public static void setServiceServer(ComponentName name) {
		serviceServer = name;
	}

	public static void setServiceClient(ComponentName name) {
		serviceClient = name;
	}

	// 소켓을 닫고 (서버는 accept 에서 빠져 나온다) 실행 중인 서비스를 모두 종료
	public synchronized void finishAllService(Context context) {
		WifiDirectSocket.getInstance().close();

		// A service is stopped here only if its name was recorded through setServiceServer or
		// setServiceClient beforehand.
		if (serviceServer != null) {
			context.stopService(new Intent().setComponent(serviceServer));
			serviceServer = null;
		}
		if (serviceClient != null) {
			context.stopService(new Intent().setComponent(serviceClient));
			serviceClient = null;
		}
	}
}
