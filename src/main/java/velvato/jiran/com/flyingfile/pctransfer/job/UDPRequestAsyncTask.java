/*
 * Runs a STUN-assisted UDP connection attempt off the main thread. doInBackground derives a key
 * from the installation ID and asks StunClient for a UDP socket toward the PC named by its MAC
 * string. It then loops reading datagrams. Each datagram starts with an 8-byte CRC over the
 * remaining bytes, and when it matches, the next byte is read as an unsigned message type and
 * logged. The loop ends only through an exception, which becomes the fail or error code passed to
 * onPostExecute.
 */
package velvato.jiran.com.flyingfile.pctransfer.job;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.util.zip.CRC32;

import velvato.jiran.com.flyingfile.model.PCAgentNetworkInfoDomain;
import velvato.jiran.com.flyingfile.pctransfer.rudp.stun.PublicEndPoint;
import velvato.jiran.com.flyingfile.pctransfer.rudp.stun.StunClient;
import velvato.jiran.com.flyingfile.pctransfer.rudp.util.Utils;
import velvato.jiran.com.flyingfile.util.HashUtil;
import velvato.jiran.com.flyingfile.util.Installation;

public class UDPRequestAsyncTask extends AsyncTask<Void, Void, Integer> {

	/* 접속시 return 상태 값 설정 */
	protected final static int CONNECT_SUCCESS_STUN = 0x06;
	protected final static int CONNECT_STUN_FAIL    = 0x07;
	protected final static int CONNECT_STUN_DENY    = 0x08;
	protected final static int CONNECT_STUN_ERROR   = 0x09;
	
	private PCAgentNetworkInfoDomain mInfo = null;
	private Context mContext = null;
	
	DatagramSocket socket = null;
	PublicEndPoint endpoint = null;
	
	public UDPRequestAsyncTask(PCAgentNetworkInfoDomain info, Context context) {
		mInfo = info;
		mContext = context;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Integer doInBackground(Void... params) {
		String strPCUUID = mInfo.getStrMac();	// PC의 Mac Address 정보를 접속 대상 식별자로 사용한다.
		String strKey = Installation.id(mContext);
		
		// 설치 ID 값에서 대쉬(-)를 삭제한다.
		strKey = strKey.replace("-", "");
		
		// SHA256 방식을 이용하여 Payload를 생성한다.
		strKey = HashUtil.getInstance().SHA256(strKey);
		
		byte[] buf;
		
		try {
			StunClient client = new StunClient(strKey, 5000);
			
			socket = client.connectUDP(strPCUUID);
			
			buf = new byte[1024];
			
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			
			// There is no exit other than an exception: a SocketTimeoutException returns
			// CONNECT_STUN_FAIL and any other exception returns CONNECT_STUN_ERROR, so
			// CONNECT_SUCCESS_STUN and CONNECT_STUN_DENY are not returned here.
			while(true){
				
				socket.receive(packet);
				
				// Copying exactly getLength() bytes matters because the 1024-byte packet buffer is
				// reused on every receive and can still hold bytes from a longer earlier datagram.
				byte[] data = new byte[packet.getLength()];
	            System.arraycopy(packet.getData(), 0, data, 0, data.length);
	            
	            endpoint = client.getEndPoint();
	            
	            int offset = 0;
	            
	            byte[] bCRC = new byte[8];
	            
                // A datagram shorter than 8 bytes makes this copy throw, which ends the task with
                // CONNECT_STUN_ERROR.
                System.arraycopy(data, offset, bCRC, 0, bCRC.length);
 	            offset += bCRC.length;
 	            
 	            CRC32 crc = new CRC32();
	            // The checksum covers everything after the 8-byte header, including the type byte
	            // read below.
	            crc.update(data, offset, data.length - offset);
	            
	            long nCRC = Utils.byteArraytoLong(bCRC);
	            
	            if(crc.getValue() == nCRC) {
	                byte[] bType = new byte[1];
	                
	                System.arraycopy(data, offset, bType, 0, bType.length);
	                offset += bType.length;
	                
	                int nType = bType[0];
	                
		    		// Turns the signed byte into the range 0 to 255, so a byte read as -1 becomes
		    		// 255.
		    		if(nType < 0) {
		    			nType += 256;
		    		}
		    		
		    		Log.d("KHY", "UDPRequestAsyncTask: " + nType);
	            }
				
			}
			
		} catch (SocketTimeoutException e) {
			// Time-Out...
			return CONNECT_STUN_FAIL;
		} catch (Exception e) {
			// 소켓 연결중 오류 발생...
			return CONNECT_STUN_ERROR;
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		
	}
}
