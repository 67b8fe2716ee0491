/*
 * Client side of the Wi-Fi Direct handshake, run on the IntentService worker thread. It connects
 * to the Group Owner's port with a 15-second limit and sends this device's name, address, busy
 * flag and version code. Unless it is busy, it then reads the owner's reply. A host reply with 'F'
 * stores the socket in WifiDirectSocket and opens MainActivity. A 'T' reply, a local transfer or
 * an error closes the socket and stops all Wi-Fi Direct services. User notices go through
 * FakeDialogActivity via the handler.
 */
package velvato.jiran.com.flyingfile.wifidirect.task;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteOrder;

import velvato.jiran.com.flyingfile.dialog.FakeDialogActivity;
import velvato.jiran.com.flyingfile.dialog.FileStorageTransfer;
import velvato.jiran.com.flyingfile.util.Common;
import velvato.jiran.com.flyingfile.util.UnitTransfer;
import velvato.jiran.com.flyingfile.wifidirect.WifiDirectServiceManager;
import velvato.jiran.com.flyingfile.wifidirect.activity.WifiDirectFileExplorerActivityUtil;
import velvato.jiran.com.flyingfile.wifidirect.model.WifiDirect;
import velvato.jiran.com.flyingfile.wifidirect.model.WifiDirectSocket;

/**
 * Group Client : Group Owner(SocketServerService, TCP 10101)에 접속해서 인사를 보내고 응답을 받는다.
 * 인사 : type 'n', 이름 길이(int32 BE) + 이름, 주소 길이(int32 BE) + 주소, 전송중 여부 'T'/'F', 버전
 * 응답 : WifiDirectFileSender.sendTypeIsHost
 */
@SuppressLint("NewApi")
public class SocketClientService extends IntentService {

	public static final String ACTION_CLIENT = "velvato.jiran.com.flyingfile.wifi_direct.FILE_CLIENT";
	public static final String EXTRAS_GROUP_OWNER_ADDRESS = "go_host";
	private static final int SOCKET_TIMEOUT = 15000;

	/**
	 * Static guard: an intent that arrives while this is true is dropped without any work.
	 */
	public static boolean isRunning = false;

	/**
	 * Built when the service object is constructed on the main thread, so posted runnables run
	 * there rather than on the worker thread.
	 */
	public Handler handlerClient = new Handler();

	public SocketClientService() {
		super("SocketClientService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final Context context = getApplicationContext();

		if (ACTION_CLIENT.equals(intent.getAction()) && isRunning == false) {
			isRunning = true;
			Log.d("SocketClientService", "[onHandleIntent] function");

			Socket socket = new Socket();
			try {
				// A connect that fails or exceeds SOCKET_TIMEOUT throws before any bytes are sent,
				// leaving isConnected false so the catch shows notice 4.
				socket.connect(new InetSocketAddress(intent.getStringExtra(EXTRAS_GROUP_OWNER_ADDRESS), SocketServerService.SOCKET_PORT), SOCKET_TIMEOUT);

				boolean isUseFileTransfer = FileStorageTransfer.getInstance().isUseFileTransfer();
				if (isUseFileTransfer) {
					// Notice 1 is shown both here and when the owner replies 'T'.
					showMessage(context, 1);
				}

				// 인사
				byte pName[] = WifiDirect.getP2pDev().deviceName.getBytes();
				byte pAddress[] = WifiDirect.getP2pDev().deviceAddress.getBytes();
				BufferedOutputStream bos = new BufferedOutputStream(socket.getOutputStream());
				// Frame: one type byte, a 4-byte big-endian length then the name bytes, the same
				// for the address, one 'T'/'F' byte, one version byte; a name "Phone" is preceded
				// by 00 00 00 05. write(int) sends only the low 8 bits, so version code 300 goes
				// out as 44.
				bos.write('n');
				bos.write(UnitTransfer.getInstance().intToByteArray(pName.length, ByteOrder.BIG_ENDIAN));
				bos.write(pName);
				bos.write(UnitTransfer.getInstance().intToByteArray(pAddress.length, ByteOrder.BIG_ENDIAN));
				bos.write(pAddress);
				bos.write(isUseFileTransfer ? 'T' : 'F');
				bos.write(Common.getInstance().getCurrentVersionCode(context));
				// BufferedOutputStream holds the frame until flushed, so the owner would see
				// nothing without this.
				bos.flush();

				if (isUseFileTransfer) {
					// 전송 중이면 Group Owner 는 응답하지 않는다
					socket.close();
					WifiDirectServiceManager.getInstance().finishAllService(context);
				} else {
					// Group Owner 의 응답
					BufferedInputStream bis = new BufferedInputStream(socket.getInputStream());
					// Reads the fields in the order sendTypeIsHost writes them; each 4-byte prefix
					// is decoded big-endian to give the count of bytes read next.
					byte pType[] = SocketServerService.recvBytes(bis, 1);
					byte pOtherName[] = SocketServerService.recvBytes(bis, UnitTransfer.getInstance().byteArrayToInt(SocketServerService.recvBytes(bis, 4), ByteOrder.BIG_ENDIAN));
					WifiDirect.setStrOtherDeviceName(new String(pOtherName));
					byte pOtherAddress[] = SocketServerService.recvBytes(bis, UnitTransfer.getInstance().byteArrayToInt(SocketServerService.recvBytes(bis, 4), ByteOrder.BIG_ENDIAN));
					byte pFlag[] = SocketServerService.recvBytes(bis, 1);
					byte pVersionCode[] = SocketServerService.recvBytes(bis, 1);
					byte pCrypt[] = SocketServerService.recvBytes(bis, 1);
					// The crypt byte is only logged here and drives no branch.
					Log.d("SocketClientService", "[onHandleIntent] host appversion : " + pVersionCode[0] + ", crypt : " + (char) pCrypt[0]);

					// A flag other than 'T' or 'F' takes neither branch.
					if (pFlag[0] == 'T') {
						showMessage(context, 1);
						socket.close();
						WifiDirectServiceManager.getInstance().finishAllService(context);
					} else if (pFlag[0] == 'F') {
						WifiDirect.setStrOtherDeviceAddress(new String(pOtherAddress));

						// Only a host-typed reply hands the socket to WifiDirectSocket, where
						// later transfers and finishAllService find it.
						if (pType[0] == WifiDirectFileSender.TYPE_HOST) {
							WifiDirectSocket.getInstance().setSocket(socket);

							// The screen opens only if connection info is already stored; posting
							// moves startActivity onto the handler's thread.
							if (WifiDirect.getP2pInfo() != null) {
								handlerClient.post(new Runnable() {
									public void run() {
										WifiDirectFileExplorerActivityUtil.run(context, WifiDirect.getP2pInfo());
									};
								});
							}
						} else
							Log.d("SocketClientService", "[onHandleIntent] is not host");
					}
				}
			} catch (Exception e) {
				Log.d("SocketClientService", "[onHandleIntent] socket error");
				// Captured before close so a failed connect can be told apart from a failure after
				// connecting; only the former shows notice 4.
				boolean isConnected = socket.isConnected();
				try {
					socket.close();
				} catch (IOException e1) { }
				WifiDirectServiceManager.getInstance().finishAllService(context);

				// Group Owner 에 접속하지 못함
				if (!isConnected) {
					showMessage(context, 4);
				}
			}
			// Reached after both the normal and the error path, because the catch takes every
			// Exception.
			isRunning = false;
			stopSelf();
		}
	}

	/**
	 * Posts a FakeDialogActivity launch carrying nFlag as the "flag" extra; NEW_TASK is needed
	 * because the context is the application context.
	 */
	private void showMessage(final Context context, final int nFlag) {
		handlerClient.post(new Runnable() {
			public void run() {
				Intent i = new Intent(context, FakeDialogActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra("flag", nFlag);
				context.startActivity(i);
			};
		});
	}
}
