/*
 * Moves files over a socket stream as framed chunks and keeps the progress dialog and transfer
 * counters in step. sendFile reads a file in BUFFSIZE pieces: each full piece goes out as a 0xFA
 * byte plus the whole buffer, and the last piece goes out as 0xFD, a 4-byte length and that many
 * bytes. receiveFile reads the same frames back, writes them to an output stream and stops after
 * the 0xFD frame. Both methods reuse one scratch buffer, bTempBuf, and update
 * FileProgressDialog.instance and the static total-size counter. The static cancel helpers mark
 * the dialog as canceled and record failed paths, and mkdirs creates the folders for received
 * files.
 */
package velvato.jiran.com.flyingfile.config;

import android.annotation.SuppressLint;
import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import velvato.jiran.com.flyingfile.custom.Crypt;
import velvato.jiran.com.flyingfile.dialog.FileProgressDialog;
import velvato.jiran.com.flyingfile.fileid.http.TcpUtil;
import velvato.jiran.com.flyingfile.model.FileInfoItem_PC;
import velvato.jiran.com.flyingfile.model.FileItem;
import velvato.jiran.com.flyingfile.model.FileItemList;
import velvato.jiran.com.flyingfile.pctransfer.job.FileReceiveJobRequestMobile;
import velvato.jiran.com.flyingfile.pctransfer.service.BackgroundService;
import velvato.jiran.com.flyingfile.pctransfer.udp.UDPMessageRequestFactory;
import velvato.jiran.com.flyingfile.util.DocumentUtil;
import velvato.jiran.com.flyingfile.util.FileManager;
import velvato.jiran.com.flyingfile.util.Log;
import velvato.jiran.com.flyingfile.util.UnitTransfer;
import velvato.jiran.com.velvato.R;

@SuppressLint("NewApi")
public class FileTransfer {
	/**
	 * 다이얼로그 상태 저장용 변수.
	 */
	public final static int STATUS_FILE_TRANSFER_COMPLETE = 0;    // 파일전송완료.
	public final static int STATUS_FILE_READY = 1;                            // 파일 전송중..
	public final static int STATUS_REQUIRE_MEMORY = 2;                   // 메모리 확보 필요.
	public final static int STATUS_PERMISSION_DENY = 3;                   // 접근 권한 없음.
	public final static int STATUS_UNKNOWN_ERROR = 4;                      // 알 수 없는 에러.
	public final static int STATUS_FAIL_CREATEFILE = 5;
	
	/**
	 * PC/Mobile 간 File Send/Receive 처리용 상수 값.
	 */
	public final static int TYPE_RECV_FILE_INFO_PC_TO_MOBILE_FROM_AGENTREQUEST = 100;
	public final static int TYPE_RECV_FILE_POINTER_PC_TO_MOBILE_FROM_AGENTREQUEST = 110;
	public final static int TYPE_RECV_FILE_INFO_MOBILE_TO_PC_FROM_AGENTREQUEST = 150;
	public final static int TYPE_SEND_MTOM_USING_FLAG = 120;
	
	public final static int TYPE_SEND_FILE_INFO_PC_TO_MOBILE_FROM_MOBILEREQUEST = 200;
	public final static int TYPE_SEND_FILE_STATUS_PC_TO_MOBILE_FROM_AGENTREQUEST = 115;
	public final static int TYPE_SEND_FILE_POINTER_PC_TO_MOBILE_FROM_AGENTREQUEST = 105;
	public final static int TYPE_SEND_FILE_CRYPT_PRESIZE_MOBILE_TO_PC_AGENTREQUEST = 151;
	public final static int TYPE_RECV_FILE_CRYPT_PRESIZE_PC_TO_MOBILE_MOBILEREQUEST = 201;
	
	public final static int TYPE_RES_CREATE_FOLDER = 191;
	public final static int TYPE_REQ_CREATE_FOLDER = 190;
	public final static int TYPE_REQ_FILELIST_DATA_IN_TRANSFER = 143;
	public final static int TYPE_RES_FILELIST_DATA_IN_TRANSFER = 144;
	
	public final static int TYPE_MOBILE_TO_PC_MOBILEREQUEST = 152;
	public final static int TYPE_MOBILE_TO_PC_MOBILERESPONSE = 153;
	public final static int TYPE_MOBILE_TO_PC_STATUS = 155;
	public final static int TYPE_MOBILE_TO_PC_APPEND = 154;

	public final static boolean USE_MAKE_FOLDER = true;
	public final static boolean USE_FOLDER_RENAME = false;
	
	/*
	 * 0xF9 : TYPE_FILE_CRYPT_HEADER
	 * 0xFA : TYPE_FILE_DATA
	 * 0xFD : TYPE_FILE_DATA_END
	 * 0xFE : TYPE_FILE_DATA_READ_JUMP
	 * 0xFF : Error. (File Read or local file write)
	 */
	
	public final static int TYPE_FILE_CRYPT_HEADER = 0xF9;        // 0xF9
	public final static int TYPE_FILE_DATA = 0xFA;                         // 0xFA
	public final static int TYPE_FILE_DATA_END = 0xFD;             // 0xFD
	public final static int TYPE_FILE_DATA_READ_JUMP = 0xFE; // 0xFE
	public final static int TYPE_FILE_DATA_READ_ERROR = 0xFF;  //0xFF
	
	/**
	 * 262144 bytes: the payload size of every 0xFA frame and of the shared buffer, so the sender
	 * and the receiver must agree on it.
	 */
	public final static int BUFFSIZE = 1024 * 256;
	
	public class FileInputWrapper {
		private FileInputStream fis = null;
		
		public void setFis(FileInputStream fis) {
			this.fis = fis;
		}
		
		public FileInputStream getFis(){
			return this.fis;
		}
	}
	
	public class FileOutputWrapper {
		private OutputStream fos = null;
		
		public OutputStream getFos() {
			return fos;
		}
		public void setFos(OutputStream fos) {
			this.fos =fos;
		}
	}
	
	/**
	 * 파일 전송 결과 상수.
	 */
	public final static int RECV_ERROR_LOCAL_IO_ERROR = 1;
	public final static int RECV_ERROR_REMOTE_IO_ERORR = 2;
	public final static int RECV_SUCCESS = 3;
	public final static int RECV_ERROR_UNKNOWN = 4;
	public final static int RECV_ERROR_TIMEOUT = 5;
	
	public final static int BUFFEREDOUTPUTSTREAM_SIZE = 1024 * 256; 
	public final static int BUFFEREDINPUTSTREAN_SIZE = 1024 * 256;
	
	private static String strCurrentDownloadFilePath = null;
	
	/**
	 * Empty hook that receiveFile calls after each chunk is written, passing idx, 0, the chunk
	 * size, 0 and null.
	 */
	public synchronized void callbackFileTransferInfo(int nCurrentFileCnt, int nTotalFileCnt, long nCurrentFileSize,
			long nTotalFileSize, String strCurrentFileName) {
		//Do Nothing

	}

	public synchronized void callbackFileTransferFail(String strFailFileName) {
		//Do Nothing
	}

	/**
	 * The static queue and total size are reset each time an instance is built, so a new
	 * FileTransfer clears any state left by an earlier one.
	 */
	protected FileTransfer(BackgroundService service) {

		// 파일 전송 작업을 담아놓는 큐.
		STATIC_qSelectedPCFile = new LinkedList<FileInfoItem_PC>();
		// 파일 전송이 수행하기 위한 용량 계산.
		STATIC_nFileTransferTotalSize = 0;
		bTempBuf = new byte[BUFFSIZE];
	}

	/**
	 * Returns false if a wrapper or stream is null, if the file is missing or empty, or if a read
	 * throws, and returns true once the 0xFD frame is written; write failures are thrown as
	 * IOException. nSkipSize only changes the chunk count, so the reader must already be
	 * positioned past the skipped bytes.
	 */
	public boolean sendFile(int idx, String strPath, FileInputWrapper fis, Socket socket, BufferedOutputStream bos, boolean isRequestMobile, long nSkipSize, boolean isCrypt)
			throws IOException {
		Log.d("KHY", "[sendFile] 파일경로 : " + strPath + "!" + nSkipSize);
		
		if (fis == null || bos == null) {
			return false;
		}
		
		// Zeroes the shared buffer before the first read, so bytes left from an earlier call are
		// not in it.
		Arrays.fill(bTempBuf, (byte)0);
		
		File file = new File(strPath);
		if (!file.exists() || file.length() == 0) {
			return false;
		}

		// 파일 길이.
		long nFileSize = file.length();
		int nCurrent = 0;

		// One Timer per call carries the per-write watchdog tasks; it is canceled on a read error
		// and after the loop.
		Timer t = new Timer();
		int nFileReadSize = 0;
		
		// Counts the chunks still to send; for example, 614400 bytes with no skip gives
		// ceil(614400 / 262144) = 3.
		int nCnt = (int)Math.ceil((nFileSize - nSkipSize) / (double)BUFFSIZE); 

		while ( true) {
			long nTempSaveTime;

			try {
				nTempSaveTime = System.currentTimeMillis();

				// Any read shorter than BUFFSIZE, including -1 at the end of the stream, is
				// handled as the final chunk below.
				nFileReadSize = fis.getFis().read(bTempBuf, 0, BUFFSIZE);
				Log.d("KHY", "[sendFile_001] nFileReadSize : " + nFileReadSize);

				Log.d("KHY", "[sendFile] nFileReadSize : " + nFileReadSize + "(" +(System.currentTimeMillis() - nTempSaveTime) + ")ms");
			} catch (IOException e2) {
				e2.printStackTrace();
				try{
					t.cancel();
				}catch (Exception e) {
					e.printStackTrace();
				}
				Log.d("KHY", "[sendFile_e_001] IOException : " +e2.getMessage());
				
				return false;
			}
			
			nCurrent++;
			
			if (nFileReadSize < 0) {
				// 따로 메시지 전송하지 않는다.
				nFileReadSize = 0;
			}

			// The nCurrent == nCnt test sends an exactly full last chunk as the end frame. A
			// 524288-byte file has nCnt 2, so its second 262144-byte read goes out as 0xFD with
			// length 262144 and not as 0xFA. A 614400-byte file sends two 0xFA frames and then
			// 0xFD with length 90112.
			if (nFileReadSize < BUFFSIZE || nCurrent == nCnt) {
				
				Log.d("KHY", " < BUFFSIZE " );
				int nTempTotalPacketLen = 0;
				byte[] bType = new byte[1];
				bType[0] = (byte)TYPE_FILE_DATA_END;

				nTempTotalPacketLen += bType.length;

				// This length must fit the 4 bytes that receiveFile reads and decodes with
				// byteArrayToInt.
				byte[] bDataLen = UnitTransfer.getInstance().intToByteArray(nFileReadSize);

				nTempTotalPacketLen += bDataLen.length;
				// 파일 실제 내용이 들어간다.
				nTempTotalPacketLen += bTempBuf.length;

				nTempSaveTime = System.currentTimeMillis();
				
				/**
				 * Write Lock Timer, 전송 준비 단계에서 전송하는데 2분 이상 걸리면 걍 소켓 날려서 뜨게한다.
				 */
				TimerTask localTask = new WriteTimeoutTask(socket);
				
				// Each of the three writes gets its own 120000 ms task. If a write has not
				// finished within two minutes, the socket is closed, and canceling the task right
				// after the flush keeps it from firing.
				t.schedule(localTask, 120000);
				
				bos.write(bType, 0, bType.length);
				bos.flush();
				
				localTask.cancel();
				
				Log.d("KHY", "[sendFile_002] outputstream length : " + bType.length);
				Log.d("KHY","[< BUFFSIZE]" + bType.length);
				
				
				TimerTask localTask2 = new WriteTimeoutTask(socket);
				
				t.schedule(localTask2, 120000);
				
				bos.write(bDataLen, 0, bDataLen.length);
				bos.flush();
				
				localTask2.cancel();
				
				Log.d("KHY", "[sendFile_003] outputstream length : " + bDataLen.length);
				Log.d("KHY","[< BUFFSIZE]" + bDataLen.length);

				TimerTask localTask3 = new WriteTimeoutTask(socket);

				t.schedule(localTask3, 120000);
				// With encryption, the whole buffer is encrypted and the first nFileReadSize bytes
				// of the result are written.
				if ( isCrypt )
				{
					Crypt crypt = new Crypt();
					byte[] temp = crypt.encrypt(bTempBuf);
					bos.write(temp, 0, nFileReadSize);
				}
				else
				{
					bos.write(bTempBuf, 0, nFileReadSize);
				}
				bos.flush();
				
				localTask3.cancel();
				
				Log.d("KHY", "[sendFile_004] outputstream content : " + nFileReadSize);
				
				Log.d("KHY", "[< BUFFSIZE] write : " + nTempTotalPacketLen + "(" +(System.currentTimeMillis() - nTempSaveTime) + ")ms");

				// Progress advances only for mobile-initiated transfers whose dialog exists and
				// has not been canceled.
				if (FileProgressDialog.instance != null && isRequestMobile) {
					
					if( !FileProgressDialog.instance.isCanceled() )
						FileProgressDialog.instance.setDownLoadingCountValue(nFileReadSize);
				}

				break;
			} else if (nFileReadSize == BUFFSIZE) {
				
				Log.d("KHY", "[== BUFFSIZE][sendFile_005] 읽은 파일 사이즈가 버퍼 사이즈와 같다.");
				
				int nTempTotalPacketLen = 0;

				byte[] bType = new byte[1];
				bType[0] = (byte)TYPE_FILE_DATA;
				
				nTempTotalPacketLen += bType.length;
				// 파일 실제 내용이 들어간다.
				nTempTotalPacketLen += bTempBuf.length;

				// The frame is the type byte plus the whole buffer, 1 + 262144 = 262145 bytes,
				// sent in a single write.
				ByteBuffer bSendPacket = ByteBuffer.allocate(nTempTotalPacketLen);
				bSendPacket.put(bType);
				if ( isCrypt )
				{
					Crypt crypt = new Crypt();
					byte[] temp = crypt.encrypt(bTempBuf);
					bSendPacket.put(temp);
				}
				else
				{
					bSendPacket.put(bTempBuf);
				}
				
				

				nTempSaveTime = System.currentTimeMillis();
				
				TimerTask localTask = new WriteTimeoutTask(socket);
				t.schedule(localTask, 120000);
				Log.d("KHY", "[== BUFFSIZE] write - S");
				bos.write(bSendPacket.array(), 0, nTempTotalPacketLen);
				Log.d("KHY", "[== BUFFSIZE] write - E");
				Log.d("KHY", "[== BUFFSIZE] flush - S");
				bos.flush();
				Log.d("KHY", "[== BUFFSIZE] flush - E");
				localTask.cancel();
				
				Log.d("KHY", "[sendFile_006] outputstream length : " + nTempTotalPacketLen);
				
				Log.d("KHY", "[== BUFFSIZE] write : " + nTempTotalPacketLen + "(" +(System.currentTimeMillis() - nTempSaveTime) + ")ms");
				
				if (FileProgressDialog.instance != null && isRequestMobile) {
					
					if( !FileProgressDialog.instance.isCanceled() )
						FileProgressDialog.instance.setDownLoadingCountValue(BUFFSIZE);
				}
				Log.d("KHY", "[== BUFFSIZE]"  + nTempTotalPacketLen);
				// clear only resets the position; the ByteBuffer is not reused after this
				// iteration.
				bSendPacket.clear();
				Log.d("KHY", "[== BUFFSIZE] init Buffer");
			}

			if (nFileReadSize == 0) {
				break;
			}
		}
		
		Log.d("KHY", "Loof를 탈출하자");
		
		try{
			t.cancel();
		}catch (Exception ex) {
		
		}

		return true;
	}
	
	/**
	 * Watchdog that closes the socket when it fires, which breaks off a write that has stalled on
	 * it.
	 */
	class WriteTimeoutTask extends TimerTask {

		private Socket socket = null;
		
		public WriteTimeoutTask(Socket socket) {
			  super();
			  this.socket = socket;
		}
		
		@Override
		public void run() {
			
			if( socket != null ){
				try {				
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}	
			}
		}
		
	}
	
	class TimeoutTaskItem {
		public int nCnt;
		public BufferedOutputStream bos;
	}
	
	/**
	 * Takes a snapshot of item.nCnt when created and closes item.bos only if the count is still
	 * the same when the task runs, so any progress bumped into nCnt in between keeps the stream
	 * open.
	 */
	class TimeoutTask extends TimerTask {

		private TimeoutTaskItem item = null;
		private int nStoredCnt = 0;

		public TimeoutTask(TimeoutTaskItem item) {
			super();
			if( item != null ){
				this.item = item;
				nStoredCnt = item.nCnt;
			}
		}
		
		@Override
		public void run() {
			
			if( nStoredCnt == item.nCnt ){
				if( item.bos != null ){
					try {
						item.bos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}	
			}
		}
		
	}

	private boolean isBreak = false;

	private void setLoofBreak(boolean isBreak) {
		this.isBreak = isBreak;
	}

	public boolean getLoofBreak() {
		return isBreak;
	}

	private UDPMessageRequestFactory.MessageSendJobCallback currentMsgSendJobCallback = null;

	private long nTransferData = 0;
	private long nTrasferTotalData = 0;
	private long nSendData = 0;
	/**
	 * Shared by all instances through the static field; the constructor replaces it with an empty
	 * queue.
	 */
	public static Queue<FileInfoItem_PC> STATIC_qSelectedPCFile = new LinkedList<FileInfoItem_PC>();
	public static FileItemList STATIC_listSelectedMobileFile = new FileItemList();
	public static long STATIC_nFileTransferTotalSize = 0;

	/**
	 * Scratch buffer of BUFFSIZE bytes, reused by sendFile for each read and by receiveFile for
	 * each full-data frame.
	 */
	byte[] bTempBuf;

	int whileCnt = 0;

	public static boolean isSendStop = false;
	public static final int STAGE = 1;

	


	/**
	 * Loops over frames until the 0xFD frame and then closes the output and returns RECV_SUCCESS.
	 * It returns RECV_ERROR_TIMEOUT or RECV_ERROR_LOCAL_IO_ERROR when writing the output fails,
	 * and RECV_ERROR_REMOTE_IO_ERORR on a 0xFF frame. It throws IOException on a null input, a
	 * failed socket read, a zero type byte or a bad length.
	 */
	public synchronized int receiveFile(int idx, FileOutputWrapper fos,	BufferedInputStream bis, boolean isRequestMobile, boolean isCrypt) 	throws IOException {

		if (bis == null) {
			throw new IOException();
		}

		boolean isFinish = false;

		while (!isFinish) {
			byte[] bType = new byte[1];
			long nSaveTime = System.currentTimeMillis();

			Log.d("KHY", "타입 받아야됨 whileCnt: " + whileCnt);
			// Each frame starts with exactly one type byte; a failed read is reported as a
			// connection reset.
			boolean bRes = new TcpUtil().recv(bType.length, bis, bType);
			if (!bRes) {
				Log.d("KHY", "[receiveFile_e_001] readSize -1");
				throw new IOException("ECONNRESET");
			}
			Log.d("KHY", "타입 받아야됨 bType[0]: " + bType[0]);
			// Java bytes are signed, so 0xFD arrives as -3 and -3 + 256 gives 253, which matches
			// TYPE_FILE_DATA_END.
			int nType = bType[0] < 0 ? bType[0] + 256 : bType[0];
			Log.d("KHY", "타입 : " + nType);
			

			Log.d("KHY", "타입 : " + nType);
			Log.d("KHY", "[receiveFile_002] nType : " + nType);

			Log.d("KHY","[receiveFile] type : " + nType + ", time : " + (System.currentTimeMillis() - nSaveTime) + "ms");

			switch (nType) {
			case TYPE_FILE_DATA: {
				Log.d("KHY", "case TYPE_FILE_DATA1");
				int nReceivedDataLen = 0;

				ByteBuffer bReceivedData = ByteBuffer.allocate(BUFFSIZE);
				Arrays.fill(bTempBuf, (byte)0);
				
				// A 0xFA frame always carries exactly BUFFSIZE bytes, so the whole shared buffer
				// is filled.
				boolean bTcpRes = new TcpUtil().recv(bTempBuf.length, bis, bTempBuf);
				
				if (!bTcpRes) {
					throw new IOException("ECONNRESET");
				}
				
				// addTransferData also adds to the send counter, so both totals grow by 262144
				// here.
				addTransferData(bTempBuf.length);
				Log.d("KHY", "[receiveFile] totalTransferCount : "	+ getTransferData());
				bReceivedData.put(bTempBuf);
				nReceivedDataLen += bTempBuf.length;
				
				Log.d("KHY", "case TYPE_FILE_DATA2");
				Log.d("KHY", "[receiveFile_004] nReceivedDataLen : " + nReceivedDataLen);

				// The static total grows only while the dialog is live, not canceled and the
				// request is mobile-initiated.
				if (FileProgressDialog.instance != null && isRequestMobile) {
					if (!FileProgressDialog.instance.isCanceled()) {
						FileProgressDialog.instance.setDownLoadingCountValue(BUFFSIZE);
						STATIC_nFileTransferTotalSize += (long) BUFFSIZE;
					}
				}

				Log.d("KHY", "case TYPE_FILE_DATA3");
				
				try {
					Log.d("KHY", "case TYPE_FILE_DATA4"); 
					if ( isCrypt )
					{
						Crypt crypt = new Crypt();
						byte[] temp = crypt.encrypt(bReceivedData.array());
						fos.getFos().write(temp, 0, temp.length);
					}
					else
					{
						fos.getFos().write(bReceivedData.array(), 0, BUFFSIZE);
					}
					fos.getFos().flush();
				} catch (SocketTimeoutException e1) {
					return RECV_ERROR_TIMEOUT;
				} catch (IOException e) {
					Log.d("KHY", "case TYPE_FILE_DATA5");
					return RECV_ERROR_LOCAL_IO_ERROR;
				}

				Log.d("KHY", "case TYPE_FILE_DATA6");

				callbackFileTransferInfo(idx, 0, BUFFSIZE, 0, null);

			}
				break;

			case TYPE_FILE_DATA_END: {  /** 0xFD */
				byte[] bDataLen = new byte[4];

				boolean bTcpRes = new TcpUtil().recv(bDataLen.length, bis, bDataLen);
				if (!bTcpRes) {
					fos.getFos().close();
					throw new IOException("ECONNRESET");
				}

				// The length must be between 0 and BUFFSIZE; anything else closes the output and
				// throws before any payload is read.
				int nDataLen = UnitTransfer.getInstance().byteArrayToInt(bDataLen);

				if (nDataLen < 0 || nDataLen > BUFFSIZE) {
					fos.getFos().close();
					throw new IOException("Invalid data length : " + nDataLen);
				}

				ByteBuffer bReceivedData = ByteBuffer.allocate(nDataLen);
				
				// This local array shadows the shared buffer and is sized to exactly nDataLen, so
				// only the tail bytes are read.
				byte[] bTempBuf = new byte[nDataLen];
				boolean bTcpRes2 = new TcpUtil().recv(bTempBuf.length, bis, bTempBuf);
				if (!bTcpRes2) {
					throw new IOException("ECONNRESET");
				}
				addTransferData(bTempBuf.length);
				
				bReceivedData.put(bTempBuf);

				if (FileProgressDialog.instance != null && isRequestMobile) {
					if (!FileProgressDialog.instance.isCanceled()) {
						FileProgressDialog.instance
								.setDownLoadingCountValue(nDataLen);
						STATIC_nFileTransferTotalSize += (long) nDataLen;
					}
				}

				try {
					if ( isCrypt )
					{
						Crypt crypt = new Crypt();
						byte[] temp = crypt.encrypt(bReceivedData.array());
						
						fos.getFos().write(temp, 0, temp.length);
						
					}
					else
					{
						System.out.println(bReceivedData.array());
						System.out.println(fos);
						System.out.println(fos.getFos());
						System.out.println(nDataLen);
						
						fos.getFos().write(bReceivedData.array(), 0, nDataLen);
					}
					fos.getFos().flush();
				} catch (SocketTimeoutException e1) {
					return RECV_ERROR_TIMEOUT;
				} catch (IOException ioe) {
					Log.d("KHY","[receiveFile_009] LOCAL FILE WRITE ERROR : IOException " 	+ ioe.getMessage());
					return RECV_ERROR_LOCAL_IO_ERROR;
				}

				callbackFileTransferInfo(idx, 0, nDataLen, 0, null);
				isFinish = true;

				break;
			}
			
			// Sent by sendFileIOError; the output is closed and the transfer ends with the
			// remote-error code.
			case TYPE_FILE_DATA_READ_ERROR:
				Log.d("KHY", "[receiveFile] TYPE_FILE_DATA_READ_ERROR");
				Log.d("KHY", "[receiveFile_010] TYPE_FILE_DATA_READ_ERROR");
				
				if (fos != null && fos.getFos() != null) {
					fos.getFos().close();
				}
				
				return RECV_ERROR_REMOTE_IO_ERORR;

			// A zero type byte is treated as a broken stream.
			case 0:
				Log.d("KHY", "[receiveFile_011] TYPE IS ZERO : 0");
				Log.d("KHY", "[receiveFile] 0");
				
				throw new IOException();
			// Any other type, such as the 0xFE skip marker from sendFileJump, is ignored and the
			// loop reads the next type byte.
			default:
				break;
			}
			
			}
			
		// Reached only after a 0xFD frame sets isFinish; error paths have already returned or
		// thrown.
		Log.e("KHY","[receiveFile]Loof 를 탈출했다");
		Log.d("KHY", "fos.getFos().close()");
		fos.getFos().close();
		
		Log.d("KHY", "return RECV_SUCCESS");
		return RECV_SUCCESS;
	}

	private static long nFileRequestIndex = 0;

	public static long getnFileRequestIndex() {
		return nFileRequestIndex;
	}

	/**
	 * Increments the counter first and returns the new value, so the first call after
	 * initNFileRequestIndex returns 1.
	 */
	public static long refreshnFileRequestIndex() {
		nFileRequestIndex++;
		return nFileRequestIndex;
	}

	private static long nFileThreadCreateIndex = 0;

	public static long getnFileThreadCreateIndex() {
		return nFileThreadCreateIndex;
	}

	/**
	 * Works like refreshnFileRequestIndex, but for the thread-creation counter.
	 */
	public static long refreshnFileThreadCreateIndex() {
		nFileThreadCreateIndex++;
		return nFileThreadCreateIndex;
	}

	public static void initNFileThreadCreateIndex() {
		nFileThreadCreateIndex = 0;
	}

	public static void initNFileRequestIndex() {
		nFileRequestIndex = 0;
	}
	
	/**
	 * Writes a lone 0xFF byte, which receiveFile answers by closing its output and returning
	 * RECV_ERROR_REMOTE_IO_ERORR. It also records the file as a write failure in a dialog that is
	 * not canceled.
	 */
	public void sendFileIOError(Context ctx, BufferedOutputStream bos, File file) throws IOException {
		
		Log.d("KHY", "[sendFileIOError] function");
		
		byte[] bType = new byte[1];
		bType[0] = (byte)TYPE_FILE_DATA_READ_ERROR;

		bos.write(bType, 0, bType.length);
		bos.flush();

		if( FileProgressDialog.instance != null ) {
			if ( file != null ){
				if( !FileProgressDialog.instance.isCanceled() ){
					FileProgressDialog.instance.setFailedCountValue(file.getAbsolutePath(), ctx.getString(R.string.FileDialog_FileWriteFail));
				}	
			}	
		}		
	}
	
	

	/**
	 * Writes a lone 0xFE byte, which receiveFile skips, and advances the progress by the whole
	 * file length so the skipped file counts as done.
	 */
	public void sendFileJump(Context ctx, BufferedOutputStream bos, File file) throws IOException 
	{
		Log.d("KHY", "[sendFileJump] function");
		byte[] bType = new byte[1];
		bType[0] = (byte)TYPE_FILE_DATA_READ_JUMP;
		
		bos.write(bType, 0, bType.length);
		bos.flush();

		if( FileProgressDialog.instance != null ) {
			if ( file != null ){
				if( !FileProgressDialog.instance.isCanceled() ){
					FileProgressDialog.instance.setDownLoadingCountValue(file.length());
				}	
			}	
		}
	}

	/**
	 * Marks the dialog as canceled and changes its button to Close, and when isLog is true records
	 * the given item and every queued receive job as failed. The receive queue is drained in every
	 * case. If draining throws, the exception is swallowed and the loop stops.
	 */
	public static synchronized void setDialogFileTransferCancel(Context ctx, BackgroundService service, String strFailReason, FileInfoItem_PC item, boolean isLog) {
		Log.d("KHY", "[setDialogFileTransferCancel] function");
		
		if (FileProgressDialog.instance != null) {
			Log.d("KHY", "[setDialogFileTransferCancel] DownloadDialog.instance is not null");
			
			FileProgressDialog.instance.setCanceled(true);
			FileProgressDialog.instance.setCancelBtnText(ctx.getString(R.string.Caption_Button_Close));
			
			if ( item != null ){
				final String[] strSplits = item.getStr_FileAbsolutePath().split("/");
				String strFileName = "";
				if( strSplits.length > 1 ){
					strFileName = strSplits[strSplits.length - 1];
				}else{
					strFileName = "";
				}
				
				if( FileProgressDialog.instance != null ){
					if( isLog ){
						FileProgressDialog.instance.setFailedCountValue(item.getStr_FileAbsolutePath(), strFailReason);
					}	
				}
				
				if( FileProgressDialog.instance != null ){
					if( FileProgressDialog.instance.isCancel() ){

					}
				}
			}
			
			try {
				FileInfoItem_PC tempItem = null;

				// poll removes each entry, so the job queue is empty after a normal pass.
				while ((tempItem = (FileInfoItem_PC) FileReceiveJobRequestMobile.getQueueFileInfo().poll()) != null) {

					String strFileName = tempItem.getStr_FileAbsolutePath();
					File pcFile = new File(strFileName);
					
					if( isLog ){
						FileProgressDialog.instance.setFailedCountValue(pcFile.getAbsolutePath(), strFailReason);
					}	
					
					Log.d("KHY","[setDialogFileTransferCancel] strFileName: " + strFileName);
					Log.d("KHY","[setDialogFileTransferCancel] strFailReason: " + strFailReason);
					Log.d("KHY","[setDialogFileTransferCancel] Fail Message Send file4 : "	+ strFileName + ", reason : " + strFailReason);
				}
			} catch (Exception ex) {

			}
		}else{
			Log.d("KHY", "[setDialogFileTransferCancel] DownloadDialog.instance is null");
		}
	}
	

	/**
	 * Marks the dialog as canceled and records currentFile and then every list entry as failed
	 * with strFailReason. Nothing is done when no dialog instance exists.
	 */
	public static synchronized void setDialogFileSendCancel(Context ctx, String strFailReason, FileItemList<FileItem> list, FileItem currentFile) {
		
		Log.d("KHY", "[setDialogFileTransferCancel] function");
		if (FileProgressDialog.instance != null) {
			Log.d("KHY", "[setDialogFileTransferCancel] DownloadDialog.instance is not null");
			FileProgressDialog.instance.setCanceled(true);
			FileProgressDialog.instance.setCancelBtnText(ctx.getString(R.string.Caption_Button_Close));
			
			if ( currentFile != null ){
				String temp = currentFile.getAbsolutePath();
				// Paths already in decomposed (NFD) form are recomposed to NFC before reporting; a
				// Korean name stored as separate jamo becomes composed syllables, while plain
				// ASCII passes through unchanged.
				boolean isNeedNormalize = Normalizer.isNormalized(temp,Normalizer.Form.NFD);
				if (isNeedNormalize)
					temp = Normalizer.normalize(temp, Normalizer.Form.NFC);
						
				String strFileName =  temp;
				if( FileProgressDialog.instance != null ){
					File file = new File(strFileName);
					FileProgressDialog.instance.setFailedCountValue(file.getAbsolutePath(), strFailReason);
				}
				Log.d("KHY","[setDialogFileTransferCancel] Fail Message Send file1 : "	+ strFileName + ", reason : " + strFailReason);
			}

			for (int i = 0; i < list.size(); i++) {
				FileItem tempItem = list.get(i);

				String temp = tempItem.getAbsolutePath();
				boolean isNeedNormalize = Normalizer.isNormalized(temp,Normalizer.Form.NFD);
				if (isNeedNormalize)
					temp = Normalizer.normalize(temp, Normalizer.Form.NFC);
				
				String strFileName = temp;
				
				File file = new File(strFileName);
				
				if( FileProgressDialog.instance != null && file != null){
					FileProgressDialog.instance.setFailedCountValue(file.getAbsolutePath(), strFailReason);
				}
								
				Log.d("KHY","[setDialogFileTransferCancel] Fail Message Send file2 : "	+ strFileName + ", reason : " + strFailReason);
			}
		}else{
			Log.d("KHY", "[setDialogFileTransferCancel] DownloadDialog.instance is null");
		}
	}

	protected void addSendData(long nData) {
		nSendData += nData;
	}
	
	protected long getSendData() {
		return nSendData;
	}

	/**
	 * Received bytes count toward both nTransferData and nSendData.
	 */
	protected void addTransferData(long nData) {
		this.nTransferData += nData;
		addSendData(nData);
	}

	protected long getTransferData() {
		return nTransferData;
	}

	protected void setTransferData(long nData) {
		this.nTransferData = nData;
	}

	protected void addTransferTotalData(long nData) {
		this.nTrasferTotalData += nData;
	}

	protected long getTransferTotalData() {
		return nTrasferTotalData;
	}

	protected void setTransferTotalData(long nData) {
		this.nTrasferTotalData = nData;
	}

	public static String getStrCurrentDownloadFilePath() {
		return strCurrentDownloadFilePath;
	}

	public static void setStrCurrentDownloadFilePath(
			String strCurrentDownloadFilePath) {
		FileTransfer.strCurrentDownloadFilePath = strCurrentDownloadFilePath;
	}

	/**
	 * When isExternelURI returns false, the work goes to DocumentUtil.mkdirs. Otherwise the path
	 * is built one level at a time, and the result is only the mkdir result for the last
	 * component: false if it already exists or if an intermediate folder could not be made.
	 */
	public boolean mkdirs(Context ctx, File file) 
	{
		
		boolean bRet = false;
		
		if(!FileManager.getInstance().isExternelURI(ctx, file))
		{
			bRet = DocumentUtil.mkdirs(ctx, file);
		}
		else
		{
			// 경로의 각 상위 폴더를 차례로 생성한다.
			String strFullPath = file.getAbsolutePath();
			int nIdx = 0;
			do
			{
				// Tracing /sdcard/A/B: the slash at 0 gives an empty prefix, which is skipped; the
				// slash at 7 gives /sdcard; the slash at 9 gives /sdcard/A; then no slash is left,
				// so /sdcard/A/B itself is created.
				nIdx = strFullPath.indexOf("/", nIdx);
				
				if( nIdx < 0 ) 
				{
					File folder = new File(strFullPath);
					
					// A zero-length regular file standing where a folder should be is deleted so
					// the folder can be made in its place.
					if( folder.exists() && !folder.isDirectory() && folder.length() == 0 ) {
						folder.delete();
					}
					
					if( !folder.exists() )
					{
						bRet = folder.mkdir();
					}
					break;
				}
				String strPath = strFullPath.substring(0, nIdx);
				
				nIdx++;
				
				// The leading slash of an absolute path yields an empty prefix; continue in a
				// do-while(true) loop jumps back to the search.
				if( strPath.length() == 0 ) 
				{
					continue;
				}
				
				File folder = new File(strPath);
				
				if( folder.exists() && !folder.isDirectory() && folder.length() == 0 ) {
					folder.delete();
				}
				
				if( !folder.exists() ){
					boolean isSuccess = folder.mkdir();
					// If an intermediate folder cannot be created, the walk stops and the method
					// returns false.
					if( isSuccess == false ) {
						break;
					}	
				}
				
			}while(true);
		}
		
		return bRet;
	}
}
