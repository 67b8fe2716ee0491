package velvato.jiran.com.flyingfile.wifidirect.task;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteOrder;

import velvato.jiran.com.flyingfile.util.UnitTransfer;

/**
 * Wi-Fi Direct 소켓으로 보내는 메세지
 */
public class WifiDirectFileSender {

	// 핸드쉐이크 응답 : Group Owner 임을 알림
	public static final byte TYPE_HOST = 'h';

	private static WifiDirectFileSender instance = null;

	public static synchronized WifiDirectFileSender getInstance() {
		if (instance == null) {
			instance = new WifiDirectFileSender();
		}
		return instance;
	}

	/**
	 * Group Owner 의 응답 : type 'h', 이름 길이(int32 BE) + 이름, 주소 길이(int32 BE) + 주소,
	 * 전송중 여부 'T'/'F', 버전, 암호화 여부 'T'/'F'
	 */
	public void sendTypeIsHost(Socket socket, String strName, String strAddress, boolean isUseFileTransfer, int nVersionCode, boolean isCrypt) throws IOException {
		byte pName[] = strName.getBytes();
		byte pAddress[] = strAddress.getBytes();

		BufferedOutputStream bos = new BufferedOutputStream(socket.getOutputStream());
		bos.write(TYPE_HOST);
		bos.write(UnitTransfer.getInstance().intToByteArray(pName.length, ByteOrder.BIG_ENDIAN));
		bos.write(pName);
		bos.write(UnitTransfer.getInstance().intToByteArray(pAddress.length, ByteOrder.BIG_ENDIAN));
		bos.write(pAddress);
		bos.write(isUseFileTransfer ? 'T' : 'F');
		// Only the low 8 bits are sent, e.g. 300 arrives as 44.
		bos.write(nVersionCode);
		bos.write(isCrypt ? 'T' : 'F');
		// The socket and stream are left open. flush pushes the buffered reply out.
		bos.flush();
	}
}
