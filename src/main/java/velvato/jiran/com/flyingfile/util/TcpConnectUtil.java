/*
 * Speaks a one-byte request protocol to a relay server over TCP, then reads back a single reply
 * byte in which 14 means the session may go on and any other value means stop. Request type 1 asks
 * the server to hand out a 16-byte session name. Request type 2 asks it to find a session, with or
 * without the name bytes after the type byte. The methods that take a Socket connect it to the
 * relay host and port held in UDP and close it on their failure paths, so on success the connected
 * socket stays open for the caller. The methods that take streams expect an already connected
 * socket and leave closing to the caller. Failures and exceptions all end as a false return.
 */
package velvato.jiran.com.flyingfile.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

import velvato.jiran.com.flyingfile.fileid.http.TcpUtil;
import velvato.jiran.com.flyingfile.pctransfer.udp.UDP;

public class TcpConnectUtil {
	/**
	 * Receives isError true with a null array when no name was obtained, or false with the 16
	 * bytes read from the server.
	 */
	public interface ConnectCallback{
		void onSessionName(boolean isError,byte[] bSessionName);
	}
	/**
	 * Each value is sent as the first byte of a request to say which operation the server should
	 * run.
	 */
	private static final int TYPE_OF_RELAYSERVER_GET_SESSIONNAME = 1;
	private static final int TYPE_OF_RELAYSERVER_FIND_SESSION = 2;
	
	/**
	 * Created lazily on the first getInstance call and shared by every later caller.
	 */
	private static TcpConnectUtil instance = null;

	public static TcpConnectUtil getInstance() {
		if (instance == null) {
			instance = new TcpConnectUtil();
		}
		return instance;
	}

	private TcpConnectUtil() {
	}
	/**
	 * Works on streams of an already open connection and never closes them, so the caller keeps
	 * ownership of the socket either way.
	 */
	public boolean findSession(BufferedInputStream bis,BufferedOutputStream bos,byte[] bSessionName){
		boolean result = false;
		

		try {
//			4 -- send find-session request
			byte[] bType = new byte[1];
			bType[0] = TYPE_OF_RELAYSERVER_FIND_SESSION;
			// Sized to exactly the type byte plus the name, so the backing array written below is
			// the whole message with no trailing zeros.
			ByteBuffer buffer = ByteBuffer.allocate(bType.length + bSessionName.length);
			buffer.put(bType);
			buffer.put(bSessionName);
			bos.write(buffer.array(), 0, buffer.array().length);
			bos.flush();
//			5 -- if return 14 : can proceed. else : stop
			
			byte[] bRes = new byte[1];
			boolean bTcpRes = new TcpUtil().recv(bRes.length, bis, bRes);
			if(bTcpRes){
				// Java bytes are signed, so adding 256 maps negative values into 0..255, for
				// example a raw -16 becomes 240 before the comparison with 14.
				int nRes = bRes[0];
				if (nRes < 0)
					nRes = nRes + 256;
				if(nRes == 14){
					result = true;
				}	
			}

		} catch (Exception e) {
		}
		// Stays false when the reply is not 14, when the read fails or when anything throws.
		return result;
	}
	/**
	 * Sends the find-session type byte with no name after it, then reads the same one-byte reply
	 * as findSession.
	 */
	public boolean findStunSession(BufferedInputStream bis,BufferedOutputStream bos){
		boolean result = false;

		try {
			
			byte[] bType = new byte[1];
			bType[0] = TYPE_OF_RELAYSERVER_FIND_SESSION;
			ByteBuffer buffer = ByteBuffer.allocate(bType.length);
			buffer.put(bType);
			bos.write(buffer.array(), 0, buffer.array().length);
			bos.flush();
//			5 -- if return 14 : can proceed. else : stop
			
			byte[] bRes = new byte[1];
			boolean bTcpRes = new TcpUtil().recv(bRes.length, bis, bRes);
			if(bTcpRes){
				int nRes = bRes[0];
				if (nRes < 0)
					nRes = nRes + 256;
				if(nRes == 14){
					result = true;
				}	
			}

		} catch (Exception e) {
		}
		return result;
	}
	public boolean findSession(Socket socket, byte[] bSessionName){
		
		// The relay endpoint comes from UDP constants, so the socket passed in must not be
		// connected yet or connect will throw and the method returns false.
		InetSocketAddress addr = new InetSocketAddress(UDP.VALUE_OF_RELAYSERVER_HOST, UDP.VALUE_OF_RELAYSERVER_TCPPORT);

		try {
			// The call has no timeout argument, so it blocks until the connection succeeds or
			// fails.
			socket.connect(addr);

			BufferedOutputStream	bos	= new BufferedOutputStream(socket.getOutputStream());
//			4 -- send find-session request
			byte[] bType = new byte[1];
			bType[0] = TYPE_OF_RELAYSERVER_FIND_SESSION;
			ByteBuffer buffer = ByteBuffer.allocate(bType.length + bSessionName.length);
			buffer.put(bType);
			buffer.put(bSessionName);
			bos.write(buffer.array(), 0, buffer.array().length);
			bos.flush();
//			5 -- if return 14 : can proceed. else : stop
			BufferedInputStream		bis		= new BufferedInputStream(socket.getInputStream());
			byte[] bRes = new byte[1];
			boolean bTcpRes = new TcpUtil().recv(bRes.length, bis, bRes);
			if(!bTcpRes){
				try {
					socket.close();
				} catch (Exception e) {}

				return false;
			}
			int nRes = bRes[0];
			if (nRes < 0)
				nRes = nRes + 256;
			if(nRes == 14){
				// The socket is left open and connected here, so the caller can keep using it for
				// the session.
				return true;
			}
			else{
				try {
					socket.close();
				} catch (Exception e) {}

				return false;
			}
		} catch (Exception e) {
			try {
				socket.close();
			} catch (Exception e1) {}

			return false;
		}
	}
	/**
	 * Runs the full handshake on a fresh socket: request a name with type 1, read the 16-byte
	 * name, report it through the callback, then wait for the one-byte verdict.
	 */
	public boolean connectRequestSession(Socket socket, final ConnectCallback callback){
	
		
		InetSocketAddress addr = new InetSocketAddress(UDP.VALUE_OF_RELAYSERVER_HOST, UDP.VALUE_OF_RELAYSERVER_TCPPORT);

		try {
			socket.connect(addr);

			BufferedOutputStream	bos	= new BufferedOutputStream(socket.getOutputStream());
			BufferedInputStream		bis		= new BufferedInputStream(socket.getInputStream());
//			1 -- request session name
			byte[] bType = new byte[1];
			bType[0] = TYPE_OF_RELAYSERVER_GET_SESSIONNAME;
			bos.write(bType, 0, bType.length);
			bos.flush();
//			2 -- receive sessionName
			
			byte[] bSessionName = new byte[16];
			// Reads exactly 16 bytes for the name, and a short or failed read is reported as an
			// error through the callback.
			boolean bTcpRes = new TcpUtil().recv(bSessionName.length, bis, bSessionName);
			if(!bTcpRes){
				if(callback != null)	callback.onSessionName(true,null);
				try {
					socket.close();
				} catch (Exception e) {}

				return false;
			}
			
			// The name is handed to the callback before the verdict byte arrives, so the caller
			// can use it while the server is still deciding.
			if(callback != null)	callback.onSessionName(false,bSessionName);
			
//			3. if error -> out
			
			byte[] bRes = new byte[1];
			bTcpRes = new TcpUtil().recv(bRes.length, bis, bRes);
			if(!bTcpRes){
				try {
					socket.close();
				} catch (Exception e) {}

				return false;
			}
			int nRes = bRes[0];
			if (nRes < 0)
				nRes = nRes + 256;
			if(nRes == 14){
				return true;
			}
			else{

				try {
					socket.close();
				} catch (Exception e) {}

				return false;
			}
		} catch (Exception e) {
			// An exception thrown after the name was reported, including one from the callback
			// itself, also lands here, so a callback can then see a success followed by an error.
			if(callback != null)	callback.onSessionName(true,null);
			if (socket != null) {
				// A socket whose connect failed is not closed here, since only a connected socket
				// is closed.
				if (socket.isConnected()) {
					try {
						socket.close();
					} catch (Exception e1) {}
				}
			}

			return false;
		}
	}
}
