/*
 * Receives datagrams on a caller-supplied socket, decodes the payload of each message type into
 * typed fields, and hands them to a handler. receive() runs a blocking loop that passes each
 * datagram to the UDPMessageHeaderParser singleton, with this object as the parser callback.
 * onMessage, the callback method this class implements, gets a type, a sequence and a payload, and
 * switches on the type. Each branch reads fields in a fixed order: one-byte-length strings,
 * four-byte-length strings, a two-byte port or a 16-byte session id. It then calls the registered
 * UDPMessageReceiverCallback if one is set, or else the matching abstract method. The callback
 * field is the only state shared between calls, so a callback set before receive() is used for
 * every message.
 */
package velvato.jiran.com.flyingfile.pctransfer.udp;

import android.content.Context;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;

import velvato.jiran.com.flyingfile.util.Log;
import velvato.jiran.com.flyingfile.util.UnitTransfer;
import velvato.jiran.com.flyingfile.util.WakeLockUtil;

public abstract class UDPMessageReceiver extends UDP implements UDPMessageHeaderParserCallback{

	/**
	 * When non-null, every branch of onMessage hands its decoded values to this object and skips
	 * the abstract methods. It starts null, so by default the subclass's own implementations
	 * handle all messages.
	 */
	private UDPMessageReceiverCallback callback; 

	public UDPMessageReceiver()
	{
		callback = null;
	}
	/**
	 * onMessage reads the field again for each message, so a change here applies from the next
	 * decoded message on. Passing null routes messages back to the abstract methods.
	 */
	public void setMessageReceiverCallback(UDPMessageReceiverCallback callback)
	{
		this.callback = callback;
	}
	
	/**
	 * Blocks the calling thread and returns only after socket.receive throws, for example when the
	 * socket is closed. The packet object is reused for every datagram, and isServerRelay is
	 * passed to the parser unchanged for each one.
	 */
	public void receive(Context context, DatagramSocket socket, DatagramPacket packet, int isServerRelay)
	{
		try
		{
			while (true)
			{
				//소켓에서 대기 중인 패킷을 받아 처리한다.
				try
				{
					// Runs before every blocking receive. A failure is only printed, so a
					// wake-lock problem never stops reception.
					WakeLockUtil.getInstance().changeToWakeMode(context);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				try
				{
					// A fresh array is needed on each pass. setData resets the packet length to
					// the full array size, whereas a completed receive shrinks the length to the
					// last datagram's size. Without the reset, a later datagram would be cut to
					// the size of the previous one.
					packet.setData(new byte[UDP.SIZE_OF_BUFFERSIZE]);
					
					//소켓에서 packet을 받기를 대기하는 부분(수신 시 동작) 
					socket.receive(packet);
					// These length checks only write logs and have no effect on which packets are
					// parsed.
					if(packet.getLength() == 29)
						Log.print("29바이트");
					if(packet.getLength() == 15)
					{
						Log.i("KHY", "15바이트 ip: "+  packet.getAddress().getHostAddress());
						Log.i("KHY", "15바이트 ip: "+  packet.getPort());
					}
				}
				catch (Exception e)
				{
					// 수신 실패 시 수신 루프를 종료한다.
					e.printStackTrace();
					// Leaving the loop here is the only normal way out of receive(). Later parse
					// errors are caught separately and do not end the loop.
					break;
				}
				try
				{
					//데이터가 9바이트 일경우에는 데이터를 처리하지 않는다.
					if (packet.getLength() != 9){
						// Exceptions from parsing, including any that propagate out of onMessage,
						// are caught just below. A single malformed datagram is then skipped and
						// the loop keeps receiving.
						UDPMessageHeaderParser.getInstance().parse(isServerRelay, packet, this);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void onMessage(int nType, char nSequence, UDPMessageDomain param, byte[] data) {
		ByteBuffer buffer;
		byte[] temp;
		int nEmailLen;
		String strEmail;
		Log.net("UDP",nType);
		String path;
		String pcname;
		String ip;
		//ip길이
		int nIPLen;
		switch (nType)
		{
		// Types such as this one carry nothing the handler needs beyond param and the sequence, so
		// the payload is not read.
		case 21:
			if(callback != null)
				callback.onDropAccount(param, nSequence);
			else
				onDropAccount(param, nSequence);
			break;
		case 17:
			// The copy gives an independent buffer with position 0 and limit data.length, ready
			// for relative reads.
			buffer = ByteBuffer.allocate(data.length);
			buffer.put(data);
			buffer.position(0);
			temp = new byte[1];
			buffer.get(temp, 0, temp.length);
			// Java bytes are signed, so a length byte of 0xC8 reads as -56; adding 256 gives 200.
			// String lengths with a one-byte prefix therefore range from 0 to 255.
			nEmailLen = temp[0];
			if(nEmailLen < 0)
				nEmailLen += 256;
			temp = new byte[nEmailLen];
			buffer.get(temp, 0, temp.length);
			try {
				// The named-charset constructor declares UnsupportedEncodingException. The
				// fallback decodes the same bytes with the platform default charset.
				strEmail = new String(temp, "utf-8");
			} catch (Exception e) {
				strEmail = new String(temp);
			}
			if(callback != null)
				callback.onPasswordChange(param, nSequence, strEmail);
			else
				onPasswordChange(param, nSequence, strEmail);
			break;
		// Same layout as the previous branch, a one-byte email length and the email bytes, but the
		// result is routed to the email-change handler.
		case 19:
			buffer = ByteBuffer.allocate(data.length);
			buffer.put(data);
			buffer.position(0);
			temp = new byte[1];
			buffer.get(temp, 0, temp.length);
			nEmailLen = temp[0];
			if(nEmailLen < 0)
				nEmailLen += 256;
			temp = new byte[nEmailLen];
			buffer.get(temp, 0, temp.length);
			try {
				strEmail = new String(temp, "utf-8");
			} catch (Exception e) {
				strEmail = new String(temp);
			}
			if(callback != null)
				callback.onEmailChange(param, nSequence, strEmail);
			else
				onEmailChange(param, nSequence, strEmail);
			break;
		// Same one-byte-length email layout, routed to the agent-shutdown handler.
		case 13:
			Log.net("UDP",13);
			buffer = ByteBuffer.allocate(data.length);
			buffer.put(data);
			buffer.position(0);
			temp = new byte[1];
			buffer.get(temp, 0, temp.length);
			nEmailLen = temp[0];
			if(nEmailLen < 0)
				nEmailLen += 256;
			temp = new byte[nEmailLen];
			buffer.get(temp, 0, temp.length);
			try {
				strEmail = new String(temp, "utf-8");
			} catch (Exception e) {
				strEmail = new String(temp);
			}
			if(callback != null)
				callback.onAgentShutdown(param, nSequence, strEmail);
			else
				onAgentShutdown(param, nSequence, strEmail);
			break;
		case 44:
			if(callback != null)
				callback.onResponseWifiTransfer(param, nSequence);
			else
				onResponseWifiTransfer(param, nSequence);
			break;
		// The leading fields depend on param.isServerrelay(). With 372 it reads the email, then a
		// 16-byte session id turned into hex text. With 371 it reads the email only. Any other
		// value reads the email, then a two-byte port. All three paths then read the same trailing
		// list-type section.
		case 121:
			buffer = ByteBuffer.allocate(data.length);
			buffer.put(data);
			buffer.position(0);
			// Initialised because the handler call below passes all of these on every path. Port
			// stays 0 unless the two-byte port is read, sessionName stays null unless the 372 path
			// runs, and strPath stays null unless the list type is 70.
			char port = 0;
			String sessionName = null;
			String strPath = null;
			boolean isExpand = false;
			Log.d("FilelistLog", "udp type : 121");
			Log.d("FilelistLog", "udp sequence : " + String.valueOf((int)nSequence));
			if(param.isServerrelay() == 372)
			{
				buffer.position(0);
				temp = new byte[1];
				buffer.get(temp, 0, temp.length);
				nEmailLen = temp[0];
				if(nEmailLen < 0)
					nEmailLen += 256;
				temp = new byte[nEmailLen];
				buffer.get(temp, 0, temp.length);
				try {
					strEmail = new String(temp, "utf-8");
				} catch (Exception e) {
					strEmail = new String(temp);
				}
				Log.d("FilelistLog", "udp email : " + strEmail);
				
				temp = new byte[16];
				buffer.get(temp, 0, temp.length);
				sessionName = UnitTransfer.getInstance().byteArrayToHex(temp);
				Log.d("FilelistLog", "udp sessionName : " + sessionName);
			}
			else if(param.isServerrelay() == 371)
			{
				// Re-copying data puts the buffer back at position 0, the same starting point as
				// the 372 path.
				buffer = ByteBuffer.allocate(data.length);
				buffer.put(data);
				buffer.position(0);
				
				temp = new byte[1];
				buffer.get(temp, 0, temp.length);
				nEmailLen = temp[0];
				if(nEmailLen < 0)
					nEmailLen += 256;
				temp = new byte[nEmailLen];
				buffer.get(temp, 0, temp.length);
				try {
					strEmail = new String(temp, "utf-8");
				} catch (Exception e) {
					strEmail = new String(temp);
				}
				Log.d("FilelistLog", "udp email : " + strEmail);
			}
			else
			{
				buffer = ByteBuffer.allocate(data.length);
				buffer.put(data);
				buffer.position(0);
				
				temp = new byte[1];
				buffer.get(temp, 0, temp.length);
				nEmailLen = temp[0];
				if(nEmailLen < 0)
					nEmailLen += 256;
				temp = new byte[nEmailLen];
				buffer.get(temp, 0, temp.length);
				try {
					strEmail = new String(temp, "utf-8");
				} catch (Exception e) {
					strEmail = new String(temp);
				}
				Log.d("FilelistLog", "udp email : " + strEmail);
				
				temp = new byte[2];
				buffer.get(temp, 0, temp.length);
				port = UnitTransfer.getInstance().byteArraytoChar(temp);
				Log.d("FilelistLog", "udp port : " + String.valueOf((int)port));
			}
			
			int listtype;
			temp = new byte[1];
			buffer.get(temp, 0, temp.length);
			// Read as unsigned in the same way as the email length, so 0xC6 becomes 198 instead of
			// -58.
			listtype = temp[0];
			if(listtype < 0)
				listtype = 256 + listtype;
			Log.d("FilelistLog", "udp listtype : " + listtype);
			// Only list type 70 carries a path. Other types reach the handler with strPath null
			// and isExpand false.
			if(listtype == 70)
			{
				int nPathLen;
				temp = new byte[4];
				buffer.get(temp, 0, temp.length);
				// The path length is four bytes, decoded by UnitTransfer. The check below throws
				// before the array is allocated, so a declared length larger than the remaining
				// payload fails without a large allocation.
				nPathLen = UnitTransfer.getInstance().byteArrayToInt(temp);
				if(nPathLen > buffer.remaining())
					throw new java.nio.BufferUnderflowException();
				temp = new byte[nPathLen];
				buffer.get(temp, 0, temp.length);
				try {
					strPath = new String(temp, "utf-8");
				} catch (Exception e) {
					strPath = new String(temp);
				}
				// The expand byte is optional. If the payload ends right after the path, the get
				// throws, the catch sets false, and the message is still delivered.
				try{
					temp = new byte[1];
					buffer.get(temp, 0, temp.length);
					// The comparison uses the signed byte, so values 1 to 127 give true, while 0
					// and 128 to 255 give false.
					if(temp[0] > 0)
						isExpand = true;
					else
						isExpand = false;
				} catch (Exception e) {
					isExpand = false;
				}
			}
			// clear() only resets position and limit. The buffer is local and is not read again.
			buffer.clear();
			if(callback != null)
				callback.onRequestMobileFilelist(param, nSequence, strEmail, port, sessionName, listtype, strPath, isExpand);
			else
				onRequestMobileFilelist(param, nSequence, strEmail, port, sessionName, listtype, strPath, isExpand);
			break;
		case 133:
			Log.d("KHY","133 M_SEND_LIST_CANCLE");
			if(callback != null)
				callback.onRequestMobileSendListCancle(param, nSequence);
			else
				onRequestMobileSendListCancle(param, nSequence);
			break;
		// Both types share the per-mode field parsing, and the type is checked again afterwards to
		// pick the handler.
		case 141:
		case 151:
			// Locals declared in an earlier case stay in scope here but are not definitely
			// assigned. They must be set before use, which also gives them their defaults for this
			// message.
			port = 0;
			sessionName = null;
			String strFolder = "";
			int nFolderLen;
			int listtype2 = 0;
			// With 372 the payload is the email followed by a 16-byte session id. Port stays 0,
			// listtype2 stays 0, and strFolder stays empty.
			if(param.isServerrelay() == 372)
			{
				buffer = ByteBuffer.allocate(data.length);
				buffer.put(data);
				buffer.position(0);
				
				temp = new byte[1];
				buffer.get(temp, 0, temp.length);
				nEmailLen = temp[0];
				if(nEmailLen < 0)
					nEmailLen += 256;
				temp = new byte[nEmailLen];
				buffer.get(temp, 0, temp.length);
				try {
					strEmail = new String(temp, "utf-8");
				} catch (Exception e) {
					strEmail = new String(temp);
				}
				
				temp = new byte[16];
				buffer.get(temp, 0, temp.length);
				sessionName = UnitTransfer.getInstance().byteArrayToHex(temp);
				buffer.clear();
			}
			else if(param.isServerrelay() == 371)
			{
				buffer = ByteBuffer.allocate(data.length);
				buffer.put(data);
				buffer.position(0);
				
				temp = new byte[1];
				buffer.get(temp, 0, temp.length);
				nEmailLen = temp[0];
				if(nEmailLen < 0)
					nEmailLen += 256;
				temp = new byte[nEmailLen];
				buffer.get(temp, 0, temp.length);
				try {
					strEmail = new String(temp, "utf-8");
				} catch (Exception e) {
					strEmail = new String(temp);
				}
				// Only type 141 on the 371 path carries a list type and folder. Type 151 stops
				// after the email, and the other modes never read these fields, so the handler
				// gets listtype2 0 and an empty folder.
				if(141 == nType)
				{
					temp = new byte[1];
					buffer.get(temp, 0, temp.length);
					listtype2 = temp[0];
					if(listtype2 < 0)
						listtype2 = 256 + listtype2;
					if(listtype2 == 70)
					{
						byte[] temp2 = new byte[4];
						buffer.get(temp2, 0, temp2.length);
						// The folder length is four bytes. The check below rejects a length above
						// the remaining bytes before any allocation.
						nFolderLen = UnitTransfer.getInstance().byteArrayToInt(temp2);
						if(nFolderLen > buffer.remaining())
							throw new java.nio.BufferUnderflowException();
						temp2 = new byte[nFolderLen];
						buffer.get(temp2, 0, temp2.length);
						try {
							strFolder = new String(temp2, "utf-8");
						} catch (Exception e) {
							strFolder = new String(temp2);
						}
					}
				}
				buffer.clear();
			}
			else
			{
				// Any mode other than 372 and 371 reads the email, then a two-byte port. No
				// session id is read, so sessionName stays null.
				buffer = ByteBuffer.allocate(data.length);
				buffer.put(data);
				buffer.position(0);
				
				temp = new byte[1];
				buffer.get(temp, 0, temp.length);
				nEmailLen = temp[0];
				if(nEmailLen < 0)
					nEmailLen += 256;
				temp = new byte[nEmailLen];
				buffer.get(temp, 0, temp.length);
				try {
					strEmail = new String(temp, "utf-8");
				} catch (Exception e) {
					strEmail = new String(temp);
				}
				temp = new byte[2];
				buffer.get(temp, 0, temp.length);
				port = UnitTransfer.getInstance().byteArraytoChar(temp);
				buffer.clear();
			}
			// The thumbnail handler gets the list type and folder. The delete handler gets only
			// the email, port and session id.
			if(141 == nType)
			{
				if(callback != null)
					callback.onRequestMobileThumbnail(param, nSequence, strEmail, listtype2, strFolder, port, sessionName);
				else
					onRequestMobileThumbnail(param, nSequence, strEmail, listtype2, strFolder, port, sessionName);
				
			}
			else if(151 == nType)
			{
				if(callback != null)
					callback.onRequestMobileFileDelete(param, nSequence, strEmail, port, sessionName);
				else
					onRequestMobileFileDelete(param, nSequence, strEmail, port, sessionName);
			}
			break;
		case 124:
			// Reset for the reasons given at the 141/151 branch. This branch has no email: with
			// 372 it reads a 16-byte session id, and every other mode, 371 included, reads a
			// two-byte port.
			port = 0;
			sessionName = null;
			if(param.isServerrelay() == 372)
			{
				buffer = ByteBuffer.allocate(data.length);
				buffer.put(data);
				buffer.position(0);
				
				temp = new byte[16];
				buffer.get(temp, 0, temp.length);
				sessionName = UnitTransfer.getInstance().byteArrayToHex(temp);
				buffer.clear();
			}
			else
			{
				buffer = ByteBuffer.allocate(data.length);
				buffer.put(data);
				buffer.position(0);
				
				temp = new byte[2];
				buffer.get(temp, 0, temp.length);
				port = UnitTransfer.getInstance().byteArraytoChar(temp);
				buffer.clear();
			}
			if(callback != null)
				callback.onResponsePCFilelist(param, nSequence, port, sessionName);
			else
				onResponsePCFilelist(param, nSequence, port, sessionName);
			break;
		// One-byte-length email, the same layout as the shutdown branch, routed to the
		// agent-logout handler.
		case 15:
			Log.net("UDP",15);
			buffer = ByteBuffer.allocate(data.length);
			buffer.put(data);
			buffer.position(0);
			temp = new byte[1];
			buffer.get(temp, 0, temp.length);
			nEmailLen = temp[0];
			if(nEmailLen < 0)
				nEmailLen += 256;
			temp = new byte[nEmailLen];
			buffer.get(temp, 0, temp.length);
			try {
				strEmail = new String(temp, "utf-8");
			} catch (Exception e) {
				strEmail = new String(temp);
			}
			if(callback != null)
				callback.onAgentLogout(param, nSequence, strEmail);
			else
				onAgentLogout(param, nSequence, strEmail);
			break;
		case 109:
			if(callback != null)
				callback.onResponseFileDownloadRequestIsAlready(param, nSequence);
			else
				onResponseFileDownloadRequestIsAlready(param, nSequence);
			break;
		case 30:
			if(callback != null)
				callback.onResponseMountEvent(param, nSequence);
			else
				onResponseMountEvent(param, nSequence);
			break;
		case 32:
			if(callback != null)
				callback.onResponseUnmountEvent(param, nSequence);
			else
				onResponseUnmountEvent(param, nSequence);
			break;
		case 36:
			if(callback != null)
				callback.onResponseMobileReceivedPathChange(param, nSequence);
			else
				onResponseMobileReceivedPathChange(param, nSequence);
			break;
		// The payload is a one-byte-length email, then a four-byte path length and a UTF-8 path.
		case 33:
			buffer = ByteBuffer.allocate(data.length);
			buffer.put(data);
			buffer.position(0);
			
			temp = new byte[1];
			buffer.get(temp, 0, temp.length);
			nEmailLen = temp[0];
			if(nEmailLen < 0)
				nEmailLen += 256;
			temp = new byte[nEmailLen];
			buffer.get(temp, 0, temp.length);
			try {
				strEmail = new String(temp, "utf-8");
			} catch (Exception e) {
				strEmail = new String(temp);
			}
			
			byte[] temp2 = new byte[4];
			buffer.get(temp2, 0, temp2.length);
			int nLen = UnitTransfer.getInstance().byteArrayToInt(temp2);
			// The length check runs before the array is allocated. For example, a declared length
			// of 300 with 120 bytes left throws BufferUnderflowException here.
			if(nLen > buffer.remaining())
				throw new java.nio.BufferUnderflowException();
			
			temp2 = new byte[nLen];
			buffer.get(temp2, 0, temp2.length);
			try {
				path = new String(temp2, "utf-8");
			} catch (Exception e) {
				path = new String(temp2);
			}
			
			if(callback != null)
				callback.onEventPCReceivedPathChange(param, nSequence, strEmail, path);
			else
				onEventPCReceivedPathChange(param, nSequence, strEmail, path);
			break;
		case 110:
			if(callback != null)
				callback.onResponseFileUploadRequestIsAlready(param, nSequence);
			else
				onResponseFileUploadRequestIsAlready(param, nSequence);
			break;
		// The payload is a one-byte-length email followed by a four-byte-length folder path. The
		// handler receives both.
		case 25:
			buffer = ByteBuffer.allocate(data.length);
			buffer.put(data);
			buffer.position(0);
			
			temp = new byte[1];
			buffer.get(temp, 0, temp.length);
			nEmailLen = temp[0];
			if(nEmailLen < 0)
				nEmailLen += 256;
			temp = new byte[nEmailLen];
			buffer.get(temp, 0, temp.length);
			try {
				strEmail = new String(temp, "utf-8");
			} catch (Exception e) {
				strEmail = new String(temp);
			}
			
			// This nPathLen is declared at switch scope. Later branches reuse it after assigning
			// it, unlike the one in the list-type block above, which is scoped to that block.
			int nPathLen;
			temp = new byte[4];
			buffer.get(temp, 0, temp.length);
			nPathLen = UnitTransfer.getInstance().byteArrayToInt(temp);
			if(nPathLen > buffer.remaining())
				throw new java.nio.BufferUnderflowException();
			temp = new byte[nPathLen];
			buffer.get(temp, 0, temp.length);
			try {
				strPath = new String(temp, "utf-8");
			} catch (Exception e) {
				strPath = new String(temp);
			}
			if(callback != null)
				callback.onRequestMobileFolderCreate(param, nSequence, strEmail, strPath);
			else
				onRequestMobileFolderCreate(param, nSequence, strEmail, strPath);
			break;
		// One-byte-length email only, passed to the storage-info handler.
		case 39:
			buffer = ByteBuffer.allocate(data.length);
			buffer.put(data);
			buffer.position(0);
			temp = new byte[1];
			buffer.get(temp, 0, temp.length);
			nEmailLen = temp[0];
			if(nEmailLen < 0)
				nEmailLen += 256;
			temp = new byte[nEmailLen];
			buffer.get(temp, 0, temp.length);
			try {
				strEmail = new String(temp, "utf-8");
			} catch (Exception e) {
				strEmail = new String(temp);
			}
			if(callback != null)
				callback.onRequestStorageinfo(param, nSequence, strEmail);
			else
				onRequestStorageinfo(param, nSequence, strEmail);
			break;
		// The fields before the single trailing byte depend on the mode: a 16-byte session id for
		// 372, nothing for 371, and a two-byte port otherwise. The handler receives only port and
		// sessionName. On the 371 path they keep their defaults of 0 and null.
		case 106:
			port = 0;
			sessionName = null;
			if(param.isServerrelay() == 372)
			{
				buffer = ByteBuffer.allocate(data.length);
				buffer.put(data);
				buffer.position(0);
				
				temp = new byte[16];
				buffer.get(temp, 0, temp.length);
				sessionName = UnitTransfer.getInstance().byteArrayToHex(temp);
				
				temp = new byte[1];
				buffer.get(temp, 0, temp.length);
				char extension = (char)temp[0];
				buffer.clear();
			}
			else if(param.isServerrelay() == 371)
			{
				buffer = ByteBuffer.allocate(data.length);
				buffer.put(data);
				buffer.position(0);
				
				temp = new byte[1];
				buffer.get(temp, 0, temp.length);
				char extension = (char)temp[0];
				buffer.clear();
			}
			else
			{
				buffer = ByteBuffer.allocate(data.length);
				buffer.put(data);
				buffer.position(0);
				
				temp = new byte[2];
				buffer.get(temp, 0, temp.length);
				port = UnitTransfer.getInstance().byteArraytoChar(temp);
				
				temp = new byte[1];
				buffer.get(temp, 0, temp.length);
				buffer.clear();
			}
			if(callback != null)
				callback.onResponsePCFileDownload(param, nSequence, port, sessionName);
			else
				onResponsePCFileDownload(param, nSequence, port, sessionName);
			break;
		// Same per-mode prefix as the previous branch, a session id or a port followed by one
		// byte. After that comes a four-byte-length path, which is passed to the upload handler.
		case 108:
			port = 0;
			sessionName = null;
			if(param.isServerrelay() == 372)
			{
				buffer = ByteBuffer.allocate(data.length);
				buffer.put(data);
				buffer.position(0);
				
				//세션이름
				temp = new byte[16];
				buffer.get(temp, 0, temp.length);
				sessionName = UnitTransfer.getInstance().byteArrayToHex(temp);
				
				//암호화 유무
				temp = new byte[1];
				buffer.get(temp, 0, temp.length);
				char extension = (char)temp[0];
				
				temp = new byte[4];
				buffer.get(temp, 0, temp.length);
				// The path length is checked against the remaining bytes before allocating, in
				// each of the three mode paths.
				nPathLen = UnitTransfer.getInstance().byteArrayToInt(temp);
				if(nPathLen > buffer.remaining())
					throw new java.nio.BufferUnderflowException();
				temp = new byte[nPathLen];
				buffer.get(temp, 0, temp.length);
				try {
					strPath = new String(temp, "utf-8");
				} catch (Exception e) {
					strPath = new String(temp);
				}
				buffer.clear();
			}
			else if(param.isServerrelay() == 371)
			{
				buffer = ByteBuffer.allocate(data.length);
				buffer.put(data);
				buffer.position(0);
				
				//암호화 유무
				temp = new byte[1];
				buffer.get(temp, 0, temp.length);
				char extension = (char)temp[0];
				
				temp = new byte[4];
				buffer.get(temp, 0, temp.length);
				nPathLen = UnitTransfer.getInstance().byteArrayToInt(temp);
				if(nPathLen > buffer.remaining())
					throw new java.nio.BufferUnderflowException();
				temp = new byte[nPathLen];
				buffer.get(temp, 0, temp.length);
				try {
					strPath = new String(temp, "utf-8");
				} catch (Exception e) {
					strPath = new String(temp);
				}
				buffer.clear();
			}
			else
			{
				buffer = ByteBuffer.allocate(data.length);
				buffer.put(data);
				buffer.position(0);
				
				//포트(2바이트)
				temp = new byte[2];
				buffer.get(temp, 0, temp.length);
				port = UnitTransfer.getInstance().byteArraytoChar(temp);
				
				//암호화유무(1바이트)
				temp = new byte[1];
				buffer.get(temp, 0, temp.length);
				
				temp = new byte[4];
				buffer.get(temp, 0, temp.length);
				nPathLen = UnitTransfer.getInstance().byteArrayToInt(temp);
				if(nPathLen > buffer.remaining())
					throw new java.nio.BufferUnderflowException();
				temp = new byte[nPathLen];
				buffer.get(temp, 0, temp.length);
				try {
					strPath = new String(temp, "utf-8");
				} catch (Exception e) {
					strPath = new String(temp);
				}
				buffer.clear();
			}
			if(callback != null)
				callback.onResponsePCFileUpload(param, nSequence, port, sessionName, strPath);
			else
				onResponsePCFileUpload(param, nSequence, port, sessionName, strPath);
			break;
		// Both types read the email, then a mode-dependent session id or port, then one flag byte.
		// Only the upload handler receives the flag.
		case 101:
		case 103:
			port = 0;
			sessionName = null;
			boolean isCrypt = false;
			if(param.isServerrelay() == 372)
			{
				buffer = ByteBuffer.allocate(data.length);
				buffer.put(data);
				buffer.position(0);
				temp = new byte[1];
				buffer.get(temp, 0, temp.length);
				nEmailLen = temp[0];
				if(nEmailLen < 0)
					nEmailLen += 256;
				temp = new byte[nEmailLen];
				buffer.get(temp, 0, temp.length);
				try {
					strEmail = new String(temp, "utf-8");
				} catch (Exception e) {
					strEmail = new String(temp);
				}
				
				//세션이름
				temp = new byte[16];
				buffer.get(temp, 0, temp.length);
				sessionName = UnitTransfer.getInstance().byteArrayToHex(temp);
				
				//암호화 유무
				temp = new byte[1];
				buffer.get(temp, 0, temp.length);
				char extension = (char)temp[0];
				// Only 'T' sets true. 'F' and any other byte leave the default false.
				if(extension == 'T')
					isCrypt = true;
				else if(extension == 'F')
					isCrypt = false;
				buffer.clear();
			}
			else if(param.isServerrelay() == 371)
			{
				buffer = ByteBuffer.allocate(data.length);
				buffer.put(data);
				buffer.position(0);
				temp = new byte[1];
				buffer.get(temp, 0, temp.length);
				nEmailLen = temp[0];
				if(nEmailLen < 0)
					nEmailLen += 256;
				temp = new byte[nEmailLen];
				buffer.get(temp, 0, temp.length);
				try {
					strEmail = new String(temp, "utf-8");
				} catch (Exception e) {
					strEmail = new String(temp);
				}
				
				//암호화 유무
				temp = new byte[1];
				buffer.get(temp, 0, temp.length);
				char extension = (char)temp[0];
				if(extension == 'T')
					isCrypt = true;
				else if(extension == 'F')
					isCrypt = false;
				buffer.clear();
			}
			else
			{
				buffer = ByteBuffer.allocate(data.length);
				buffer.put(data);
				buffer.position(0);
				
				temp = new byte[1];
				buffer.get(temp, 0, temp.length);
				nEmailLen = temp[0];
				if(nEmailLen < 0)
					nEmailLen += 256;
				temp = new byte[nEmailLen];
				buffer.get(temp, 0, temp.length);
				try {
					strEmail = new String(temp, "utf-8");
				} catch (Exception e) {
					strEmail = new String(temp);
				}
				
				//포트(2바이트)
				temp = new byte[2];
				buffer.get(temp, 0, temp.length);
				port = UnitTransfer.getInstance().byteArraytoChar(temp);
				
				//암호화유무(1바이트)
				temp = new byte[1];
				buffer.get(temp, 0, temp.length);
				char extension = (char)temp[0];
				if(extension == 'T')
					isCrypt = true;
				else if(extension == 'F')
					isCrypt = false;
				buffer.clear();
			}
			// These two handlers take strEmail before nSequence, unlike most of the other
			// handlers.
			if(nType == 101)
			{
				if(callback != null)
					callback.onRequestMobileFileDownload(param, strEmail, nSequence, port, sessionName);
				else
					onRequestMobileFileDownload(param, strEmail, nSequence, port, sessionName);
			}
			else if(nType == 103)
			{
				if(callback != null)
					callback.onRequestMobileFileUpload(param, strEmail, nSequence, port, sessionName, isCrypt);
				else
					onRequestMobileFileUpload(param, strEmail, nSequence, port, sessionName, isCrypt);
			}
			break;
		// Types 10 and 12 reach the same handler, with isRetry false for 10 and true for 12.
		case 10:
			if(callback != null)
				callback.onConnect(param, nSequence, false);
			else
				onConnect(param, nSequence, false);
			break;
		case 12:
			Log.net("UDP",12);
			if(callback != null)
				callback.onConnect(param, nSequence, true);
			else
				onConnect(param, nSequence, true);
			break;
		// The payload is a one-byte-length email, then two paths, each with its own four-byte
		// length. The original path is read before the new one.
		case 27:
			buffer = ByteBuffer.allocate(data.length);
			buffer.put(data);
			buffer.position(0);
			temp = new byte[1];
			buffer.get(temp, 0, temp.length);
			nEmailLen = temp[0];
			if(nEmailLen < 0)
				nEmailLen += 256;
			temp = new byte[nEmailLen];
			buffer.get(temp, 0, temp.length);
			try {
				strEmail = new String(temp, "utf-8");
			} catch (Exception e) {
				strEmail = new String(temp);
			}
			//길이 4 바이트 데이터
			byte[] tempByte = new byte[4];
			buffer.get(tempByte, 0, 4);
			nPathLen = UnitTransfer.getInstance().byteArrayToInt(tempByte);
			// The check is repeated for the second path because the first path has already used up
			// part of the payload.
			if(nPathLen > buffer.remaining())
				throw new java.nio.BufferUnderflowException();
			tempByte = new byte[nPathLen];
			buffer.get(tempByte, 0, nPathLen);
			String originPath;
			try {
				originPath = new String(tempByte, "utf-8");
			} catch (Exception e) {
				originPath = new String(tempByte);
			}
			tempByte = new byte[4];
			buffer.get(tempByte, 0, 4);
			nPathLen = UnitTransfer.getInstance().byteArrayToInt(tempByte);
			if(nPathLen > buffer.remaining())
				throw new java.nio.BufferUnderflowException();
			tempByte = new byte[nPathLen];
			buffer.get(tempByte, 0, nPathLen);
			String renamePath;
			try {
				renamePath = new String(tempByte, "utf-8");
			} catch (Exception e) {
				renamePath = new String(tempByte);
			}
			if(callback != null)
				callback.onRequestMobileFileRename(param, nSequence, strEmail, originPath, renamePath);
			else
				onRequestMobileFileRename(param, nSequence, strEmail, originPath, renamePath);
			break;
		case 24:
			Log.net("UDP",24);
			if(callback != null)
				callback.onResponseHeartbeat(param, nSequence);
			else
				onResponseHeartbeat(param, nSequence);
			break;
		case 42:
			if(callback != null)
				callback.onResponsePCShutdown(param, nSequence);
			else
				onResponsePCShutdown(param, nSequence);
			break;
		case 61:
			Log.net("UDP",60);
			if(callback != null)
				callback.onResponseMobileLogout(param, nSequence);
			else
				onResponseMobileLogout(param, nSequence);
			break;
			
		// No payload is read. Only param and the sequence reach the cancel handler.
		case 131:
			Log.d("KHY","131 M_PC_CANCLE");
			if(callback != null)
				callback.onResponseReceivePCCancleBtn(param, nSequence);
			else
				onResponseReceivePCCancleBtn(param, nSequence);
			break;
		// PC details arrive in this order: a one-byte-length name, a two-byte IP length, the IP
		// text, a four-byte-length path, and a version byte. Two more single bytes follow only
		// when the version is 2 or higher.
		case 38:
			buffer = ByteBuffer.allocate(data.length);
			buffer.put(data);
			buffer.position(0);
			
			temp = new byte[1];
			buffer.get(temp, 0, temp.length);
			int nPCNameLen = temp[0];
			if(nPCNameLen < 0)
				nPCNameLen += 256;
			temp = new byte[nPCNameLen];
			buffer.get(temp, 0, temp.length);
			try {
				pcname = new String(temp, "utf-8");
			} catch (Exception e) {
				pcname = new String(temp);
			}
			temp = new byte[2];
			buffer.get(temp, 0, temp.length);
			// The char result is unsigned, so the IP length ranges from 0 to 65535. This length
			// has no explicit remaining check, so a short payload fails in the get below with
			// BufferUnderflowException.
			char cIPLen = UnitTransfer.getInstance().byteArraytoChar(temp);
			nIPLen = cIPLen;
			
			Log.print("아이피 길이 : " + nIPLen);
			temp = new byte[nIPLen];
			buffer.get(temp, 0, temp.length);
			try {
				ip = new String(temp, "utf-8");
			} catch (Exception e) {
				ip = new String(temp);
			}
			Log.print("아이피 : " + ip);
			byte udpVersionByte;
			int udpVersion;
			temp = new byte[4];
			buffer.get(temp, 0, temp.length);
			nPathLen = UnitTransfer.getInstance().byteArrayToInt(temp);
			if(nPathLen > buffer.remaining())
				throw new java.nio.BufferUnderflowException();
			temp = new byte[nPathLen];
			buffer.get(temp, 0, temp.length);
			try {
				path = new String(temp, "utf-8");
			} catch (Exception e) {
				path = new String(temp);
			}
			
			temp = new byte[1];
			buffer.get(temp, 0, temp.length);
			udpVersionByte = temp[0];
			
			// The version byte is used signed, so 0x80 to 0xFF give negative versions and skip the
			// optional fields.
			udpVersion = udpVersionByte;
			
			int isExplorer = 0;
			int iAutoSending = 0;
			// Example: a version byte of 1 skips this block, and the handler gets isExplorer 0 and
			// iAutoSending 0. With version 2, the next two bytes become those two values, each
			// read as a signed byte.
			if(udpVersion >= 2)
			{
				temp = new byte[1];
				buffer.get(temp, 0, temp.length);
				isExplorer = temp[0];
				
				temp = new byte[1];
				buffer.get(temp, 0, temp.length);
				iAutoSending = temp[0];
			}
			if(callback != null)
				callback.onPCInformation(param, nSequence, pcname, ip, path, udpVersion, isExplorer, iAutoSending);
			else
				onPCInformation(param, nSequence, pcname, ip, path, udpVersion, isExplorer, iAutoSending);
			break;
		}
	}

	/**
	 * The abstract handlers run only when no UDPMessageReceiverCallback is registered. Each
	 * receives the fields decoded by its branch of onMessage, and a field absent in the current
	 * mode arrives as 0, null or false.
	 */
	public abstract void onConnect(UDPMessageDomain param, char nSequence, boolean isRetry);
	public abstract void onAgentShutdown(UDPMessageDomain param, char nSequence, String strEmail);
	public abstract void onAgentLogout(UDPMessageDomain param, char nSequence, String strEmail);
	public abstract void onResponseHeartbeat(UDPMessageDomain param, char nSequence);
	public abstract void onResponseWifiTransfer(UDPMessageDomain param, char nSequence);
	public abstract void onRequestMobileSendListCancle(UDPMessageDomain param, char nSequence);
	public abstract void onDropAccount(UDPMessageDomain param, char nSequence);
	public abstract void onEmailChange(UDPMessageDomain param, char nSequence, String strEmail);
	public abstract void onPasswordChange(UDPMessageDomain param, char nSequence, String strEmail);
	public abstract void onRequestMobileFilelist(UDPMessageDomain param, char nSequence, String strEmail, char port, String sessionName, int listtype, String strPath, boolean isExpand);
	public abstract void onRequestMobileFileDelete(UDPMessageDomain param, char nSequence, String strEmail, char port, String sessionName);  
	public abstract void onResponsePCFileDownload(UDPMessageDomain param, char nSequence, char port, String sessionName);
	public abstract void onResponseFileDownloadRequestIsAlready(UDPMessageDomain param, char nSequence);
	public abstract void onResponseMountEvent(UDPMessageDomain param, char nSequence);
	public abstract void onRequestMobileFolderCreate(UDPMessageDomain param, char nSequence, String strEmail, String strPath);
	public abstract void onRequestStorageinfo(UDPMessageDomain param, char nSequence, String strEmail);
	public abstract void onRequestMobileFileRename(UDPMessageDomain param, char nSequence, String strEmail, String originPath, String renamePath);
	public abstract void onRequestMobileFileDownload(UDPMessageDomain param, String strEmail, char nSequence, char port, String sessionName);
	public abstract void onRequestMobileFileUpload(UDPMessageDomain param, String strEmail, char nSequence, char port, String sessionName, boolean isCrypt);
	public abstract void onResponsePCFileUpload(UDPMessageDomain param, char nSequence, char port, String sessionName, String strPath);
	public abstract void onResponseFileUploadRequestIsAlready(UDPMessageDomain param, char nSequence);
	public abstract void onResponseUnmountEvent(UDPMessageDomain param, char nSequence);
	public abstract void onResponseMobileReceivedPathChange(UDPMessageDomain param, char nSequence);
	public abstract void onEventPCReceivedPathChange(UDPMessageDomain param, char nSequence, String strEmail, String path);
	public abstract void onResponsePCFilelist(UDPMessageDomain param, char nSequence, char port, String sessionName);
	public abstract void onResponsePCShutdown(UDPMessageDomain param, char nSequence);
	public abstract void onResponseMobileLogout(UDPMessageDomain param, char nSequence);
	public abstract void onResponseReceivePCCancleBtn(UDPMessageDomain param, char nSequence);
	public abstract void onRequestMobileThumbnail(UDPMessageDomain param, char nSequence, String strEmail, int listtype2, String strFolder, char port, String sessionName);
	public abstract void onRequestMobileSendCancle(UDPMessageDomain param, char nSequence);
	public abstract void onResponseMobileSendCancle(UDPMessageDomain param, char nSequence);
	public abstract void onPCInformation(UDPMessageDomain param, char nSequence, String pcname, String ip, String receivedpath, int udpVersion, int isExplorer, int iAutoSending);
	
	/**
	 * Left empty, so a sequence timeout reported through this callback triggers no action and
	 * reaches neither the registered callback nor any handler.
	 */
	@Override
	public void onSequenceTimeout(int nType, char nSequnce) {
		
	}
}
