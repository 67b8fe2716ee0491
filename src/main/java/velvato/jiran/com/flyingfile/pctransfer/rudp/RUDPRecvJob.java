/*
 * Reads framed messages from a buffered TCP or reliable-UDP input stream, chosen by
 * BaseBackgroundService.USE_TCP, and reports each one to the listener. Each frame starts with a
 * one-byte type. Type 1 carries a 4-byte big-endian length and UTF-8 text, type 2 a length and raw
 * bytes, type 3 nothing, and type 4 an 8-byte size value. Any exception or end of stream ends the
 * loop without a report, after which onFinishListen is called once.
 */
package velvato.jiran.com.flyingfile.pctransfer.rudp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteOrder;

import velvato.jiran.com.flyingfile.pctransfer.rudp.util.Utils;
import velvato.jiran.com.flyingfile.pctransfer.service.BaseBackgroundService;

public class RUDPRecvJob implements Runnable {
	
	RUDPRecvtaskListener listener = null;
	RUDPRecvParam param = null;
	
	public RUDPRecvJob(RUDPRecvtaskListener listener, RUDPRecvParam param) {
		this.listener = listener;
		this.param = param;
	}
	
	/**
	 * Reads exactly nLength bytes in steps of up to 8 KB and throws EOFException if the stream
	 * ends early. The initial capacity is capped at 256 KB, so a large declared length does not
	 * reserve all its memory up front. For example, nLength 20000 reads 8192, 8192, then 3616.
	 */
	private static byte[] readBody(BufferedInputStream bis, int nLength) throws IOException {
		if(nLength < 0) throw new IOException("invalid length: " + nLength);
		ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(nLength, 262144));
		byte[] chunk = new byte[8192];
		int nRemain = nLength;
		while(nRemain > 0) {
			int nReadCnt = bis.read(chunk, 0, Math.min(chunk.length, nRemain));
			if(nReadCnt < 0) throw new EOFException();
			bos.write(chunk, 0, nReadCnt);
			nRemain -= nReadCnt;
		}
		return bos.toByteArray();
	}
	
	@Override
	public void run() {
		try {
			RUDPSocket socket = param.getSocket();
			Socket tcp = param.getTcp();
			BufferedInputStream bis = null;
			
			if(BaseBackgroundService.USE_TCP) {
				bis = new BufferedInputStream(tcp.getInputStream(), 262144);
			} else {
				bis = new BufferedInputStream(socket.getInputStream(), 262144);
			}

			byte[] bType = new byte[1];
			
			// An unknown type value is skipped without reading a body, so the next byte is taken
			// as a new type.
			while(bis.read(bType, 0, bType.length) > 0) {
				int nType = bType[0];
				
				if(nType == 1) {
					// 텍스트: 4바이트 길이 + UTF-8 본문
					byte[] bLength = new byte[4];
					int nTotalReadCnt = 0;
					int nReadCnt = 0;
					
					// Loops because a single read can return fewer than the four length bytes.
					do {
						nReadCnt = bis.read(bLength, nTotalReadCnt, bLength.length - nTotalReadCnt);
						nTotalReadCnt += nReadCnt;
					} while(nTotalReadCnt < bLength.length);
					
					// For example, the bytes 00 00 01 00 give a length of 256.
					int nLength = Utils.byteArrayToInt(bLength, ByteOrder.BIG_ENDIAN);
					
					byte[] bText = readBody(bis, nLength);

					String strText = new String(bText, "utf-8");
					
					RUDPRecvTaskProgress progress = new RUDPRecvTaskProgress(nType, strText, null);
					if(listener != null) listener.onRecv(progress);
				} else if(nType == 2) {
					// 바이너리: 4바이트 길이 + 데이터
					byte[] bLength = new byte[4];
					int nTotalReadCnt = 0;
					
					do {
						int nReadCnt = bis.read(bLength, nTotalReadCnt, bLength.length - nTotalReadCnt);
						nTotalReadCnt += nReadCnt;
					} while(nTotalReadCnt < bLength.length);
					
					int nLength = Utils.byteArrayToInt(bLength, ByteOrder.BIG_ENDIAN);
					byte[] bData = readBody(bis, nLength);
					
					RUDPRecvTaskProgress progress = new RUDPRecvTaskProgress(nType, null, bData);
					if(listener != null) listener.onRecv(progress);
				} else if(nType == 3) {
					RUDPRecvTaskProgress progress = new RUDPRecvTaskProgress(nType, null, null);
					if(listener != null) listener.onRecv(progress);
				} else if(nType == 4) {
					// 8바이트 크기 값
					byte[] bSize = new byte[8];
					int nTotalReadCnt = 0;
					
					do {
						int nReadCnt = bis.read(bSize, nTotalReadCnt, bSize.length - nTotalReadCnt);
						nTotalReadCnt += nReadCnt;
					} while(nTotalReadCnt < bSize.length);
					
					// The eight size bytes are passed raw in the data slot, and the listener
					// decodes them.
					RUDPRecvTaskProgress progress = new RUDPRecvTaskProgress(nType, null, bSize);
					if(listener != null) listener.onRecv(progress);
				}	
			}
		} catch (Exception e) {
		}
		
		// Runs on every exit path, whether the stream ended or an exception was swallowed.
		if(listener != null) listener.onFinishListen();
	}
}
