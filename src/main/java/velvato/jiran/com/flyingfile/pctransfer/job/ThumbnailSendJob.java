/*
 * Answers a PC's thumbnail requests by writing framed JPEG thumbnails back over a byte stream,
 * which is a TCP socket to a relay, a direct TCP socket, or the service's RUDP socket. When the
 * service relay value is not 371, run loops on requests: a one-byte count, that many
 * length-prefixed UTF-8 paths, a lookup of stored thumbnails, then sendThumbnail answers each
 * path. Otherwise run builds its own file list from listtype, sends it in batches through
 * sendHoleThumbnail with a 60-second watchdog on every write, then writes a single zero byte. The
 * cancel callback sets isStopList, and the send loops read it between files; threadExit closes the
 * session socket and leaves wake mode on every exit path.
 */
package velvato.jiran.com.flyingfile.pctransfer.job;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import velvato.jiran.com.flyingfile.callback.FileListReceiveJobCallback;
import velvato.jiran.com.flyingfile.fileid.http.TcpUtil;
import velvato.jiran.com.flyingfile.model.FileItem;
import velvato.jiran.com.flyingfile.model.TcpConnectDomain;
import velvato.jiran.com.flyingfile.pctransfer.service.BackgroundService;
import velvato.jiran.com.flyingfile.pctransfer.udp.UDP;
import velvato.jiran.com.flyingfile.pctransfer.udp.UDPMessageRequestFactory;
import velvato.jiran.com.flyingfile.thumbnail.ThumbnailGetter;
import velvato.jiran.com.flyingfile.util.Common;
import velvato.jiran.com.flyingfile.util.DialogUtil;
import velvato.jiran.com.flyingfile.util.FileFilterUtil;
import velvato.jiran.com.flyingfile.util.FileTypeUtil;
import velvato.jiran.com.flyingfile.util.ImageUtil;
import velvato.jiran.com.flyingfile.util.Log;
import velvato.jiran.com.flyingfile.util.TcpConnectUtil;
import velvato.jiran.com.flyingfile.util.UnitTransfer;
import velvato.jiran.com.flyingfile.util.WakeLockUtil;
import velvato.jiran.com.velvato.MyApplication;

public class ThumbnailSendJob implements Runnable {
	private BackgroundService service = null;
	private TcpConnectDomain param = null;
	/**
	 * Shared read bookkeeping for readRequestThumbnailPath: bytes still needed for the current
	 * field and bytes returned by the last read call.
	 */
	private int mNNeedCnt;
	private int mNReadCnt;
	private String mSessionName = null;
	/**
	 * Created only when the relay value is not 371, and registered with the service under
	 * mSessionName so that service.closeTCPSocket can close it by name.
	 */
	private Socket tcpSocket = null;
	/**
	 * Set to true from the dialog cancel callback registered in run; each send loop checks it once
	 * per file, resets it to false and returns -100.
	 */
	private boolean isStopList = false;
	private FileTypeUtil fileTypeUtil = new FileTypeUtil();
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private int listtype;
	private String strFolder;
    private String rootPath;
	/*10: 이전 조회 목록
	 * 20 : 그림조회
	 * 70 : 순차조회*/
	
	public ThumbnailSendJob(BackgroundService service,
			TcpConnectDomain param,int listtype,String rootPath){
		this.service = service;
		this.param = param;
		this.listtype = listtype;
        this.rootPath = rootPath;
	}
	
	static public int FILE_THUMBNAIL_REQUEST = 0xa0;
	/**
	 * Written as the first byte of every thumbnail frame; the other field is not referenced in the
	 * code shown.
	 */
	static public int FILE_THUMBNAIL_RESPONSE = 0xa1;
	
	/** 요청한 파일목록 개수를 읽는다 **/
	public int readRequestThumbnailCount(BufferedInputStream bis) {
		byte[] bCnt = new byte[1];
		int nCnt = -1;
		boolean bTcpRes;
		
		try {
			// TcpUtil.recv fills the one-byte buffer; a false result is rethrown as IOException so
			// that a failed read and a broken stream take the same exit path.
			bTcpRes = new TcpUtil().recv(bCnt.length, bis, bCnt);
			if(!bTcpRes){
				throw new IOException();
			} 
			// The Java byte is signed, so adding 256 maps a wire value such as 0xC8 (-56) back to
			// 200, which keeps the count in 0..255.
			nCnt = bCnt[0];
			if(nCnt < 0 ) {
				nCnt += 256;
			}
			Log.d("KHY", "[run]!!!!!!! request count : " + nCnt);
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			threadExit();
		} catch (IOException e) {
			e.printStackTrace();
			threadExit();
		}
		
		// Returns -1 after threadExit if the read failed, so run sees a count of zero or less and
		// ends the job.
		return nCnt;
	}

	/** 요청 번호를 읽는다 **/
	public int readRequestNum(BufferedInputStream bis) {
		byte[] bCnt = new byte[1];
		int nCnt = -1;
		boolean bTcpRes;
		
		try {
			// Reads one unsigned byte the same way as readRequestThumbnailCount, and returns -1
			// after closing the session on failure.
			bTcpRes = new TcpUtil().recv(bCnt.length, bis, bCnt);
			if(!bTcpRes){
				throw new IOException();
			} 
			nCnt = bCnt[0];
			if(nCnt < 0 ) {
				nCnt += 256;
			}
			Log.d("KHY", "[run]!!!!!!! readRequestNum : " + nCnt);
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			threadExit();
		} catch (IOException e) {
			e.printStackTrace();
			threadExit();
		}
		
		return nCnt;
	}
	//thumnail request
	public synchronized ArrayList<String> readRequestThumbnailPath(BufferedInputStream bis, int nCnt) {
		ArrayList<String> requestedFileList = new ArrayList<String>();
		
		// For each of the nCnt requested paths, reads a 4-byte length field and then that many
		// path bytes; any failure discards the whole list and returns null.
		for(int i = 0; i < nCnt; i++) {
			byte[] bFilePathLen = new byte[4];
			int nFilePathLen = 0;
			
			try {
				mNNeedCnt = bFilePathLen.length;
				ByteBuffer tempBuf = ByteBuffer.allocate(mNNeedCnt);
				// The loop keeps reading until mNNeedCnt reaches zero, because a read with length
				// 0 returns 0; partial reads are appended to tempBuf in order.
				while( (mNReadCnt = bis.read(bFilePathLen, 0, mNNeedCnt)) > 0 ) {
					tempBuf.put(bFilePathLen, 0, mNReadCnt);
					mNNeedCnt = mNNeedCnt - mNReadCnt;
				}
				bFilePathLen = tempBuf.array();
				
				// UnitTransfer turns the four collected bytes into the path length used to size
				// the next read.
				nFilePathLen = UnitTransfer.getInstance().byteArrayToInt(bFilePathLen);	
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				threadExit();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				threadExit();
				return null;
			}
			
			String strLog = "[run] filepath length : " + nFilePathLen + "\n";
			Log.d("ThumbnailSendJob_PC_Request", strLog);
			
			try {
				// Lengths outside 0..1000 are treated as a protocol error: a length of 1500, for
				// example, throws, closes the session and makes the method return null. A length
				// of 0 adds an empty path.
				if(nFilePathLen > 1000 || nFilePathLen < 0) {
					throw new IOException();
				}
				byte[] bFilePath = new byte[nFilePathLen];
				
				mNNeedCnt = bFilePath.length;
				ByteBuffer tempBuf = ByteBuffer.allocate(mNNeedCnt);
				while( (mNReadCnt = bis.read(bFilePath, 0, mNNeedCnt)) > 0 ) {
					tempBuf.put(bFilePath, 0, mNReadCnt);
					mNNeedCnt = mNNeedCnt - mNReadCnt;
				}
				bFilePath = tempBuf.array();
				
				
				// Path bytes are decoded as UTF-8, matching the encoding used for the path that
				// sendThumbnail echoes back.
				String strFilePath = new String(bFilePath, "utf-8");
				
				String strLog1 = "[run] filepath : " + strFilePath + "\n";
				Log.d("ThumbnailSendJob_PC_Request", strLog1);
				
				requestedFileList.add(strFilePath);
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				threadExit();
				requestedFileList = null;
				break;
			} catch (IOException e) {
				e.printStackTrace();
				threadExit();
				requestedFileList = null;
				break;
			} catch (Exception e) {
				e.printStackTrace();
				threadExit();
				requestedFileList = null;
				break;
			}
		}
		return requestedFileList;
	}
	
	public int sendThumbnail(BufferedOutputStream bos, int nCnt, ArrayList<String> requestedFileList, Map<String, String> thumbsMap) {
		int nSendCnt = 0;
		
		Log.d("KHY", "requestedFileList: " + requestedFileList.size());		

		for(int i = 0; i < requestedFileList.size(); i++) {
			String strPath = requestedFileList.get(i);
			// Only file type numbers 21 and 22 are answered. Other paths are skipped without
			// writing a frame or counting, so a request for 3 paths with one other type returns 2,
			// and run's loop ends because 2 != 3.
			int fileType=fileTypeUtil.getStrFileTypeNum(new File(strPath));
			if(fileType != 21 && fileType != 22){
				continue;
			}
			
			// Cancellation is checked before each frame is built, so a frame that has already
			// started writing is always finished.
			if(isStopList) {
				Log.d("KHY", "isStopList");
				isStopList = false;
				return -100;
			}
			
			byte[] bType = new byte[1];
			byte[] bfileType = new byte[1];
			bType[0] = (byte) (FILE_THUMBNAIL_RESPONSE & 0xff);
			bfileType[0] = (byte) (fileType & 0xff);
			String strThumbPath = null;
			
			//thumbsMap 이 null 일 경우 방어코드
			if(thumbsMap != null){
				strThumbPath = thumbsMap.get(strPath);
			}
			
			if(strThumbPath == null) {
				Log.d("KHY", "strThumbPath ==  null");	
			}
			
			byte[] bFilePath;
			try {
				bFilePath = strPath.getBytes("utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				threadExit();
				break;
			}
			
			String strLog = "[run] Send FilePathLen : " + bFilePath.length + "\n";
			Log.d("KHY", strLog);
			Log.d("KHY", strPath);
			
			// The frame carries the path in raw UTF-8 bytes, so this length is a byte count and
			// not a character count.
			byte[] bFilePathLen = UnitTransfer.getInstance().intToByteArray(bFilePath.length);
			
			
			ByteArrayInputStream bais = null;
			File fileThumbnail = null;
			
			if(strThumbPath != null)
				fileThumbnail = new File(strThumbPath);
			
			Bitmap bmThumbnail = null;
			
			// A video thumbnail is tried only when no stored thumbnail path was found for this
			// file.
			if(fileThumbnail == null)
				bmThumbnail = ThumbnailGetter.getInstance().getVideoThumbnail(service, strPath);
			
			byte[] bThumbnailDataLen;
			// Thumbnail sources are tried in order: a video bitmap, then the stored thumbnail
			// file, then the image's embedded EXIF thumbnail, then a 120x120 resize of the image
			// itself. Each result is re-encoded as JPEG at quality 100.
			if(bmThumbnail != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bmThumbnail.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				byte[] bTempThumbnailData = baos.toByteArray();
				bais = new ByteArrayInputStream(bTempThumbnailData);
				
				bmThumbnail.recycle();
				
				int nThumbSize = bTempThumbnailData.length;
				bThumbnailDataLen = UnitTransfer.getInstance().intToByteArray(nThumbSize);
			} else if(strThumbPath != null && (fileThumbnail == null || fileThumbnail.exists())) {
				Log.d("KHY", "저장된 썸네일이 있다");
				BitmapFactory.Options bmOptions = new BitmapFactory.Options();
				// inSampleSize 2 decodes the stored thumbnail at half width and half height, so a
				// 320x240 file becomes 160x120 before it is rotated to the source image's EXIF
				// orientation.
				bmOptions.inSampleSize = 2;
				Bitmap bitmapThumbnail = BitmapFactory.decodeFile(strThumbPath, bmOptions);
				
				int degree = ImageUtil.GetExifOrientation(strPath);
				bitmapThumbnail = ImageUtil.GetRotatedBitmap(bitmapThumbnail, degree);
				
				if(bitmapThumbnail != null){ 
								
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					bitmapThumbnail.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					byte[] bTempThumbnailData = baos.toByteArray();
					bais = new ByteArrayInputStream(bTempThumbnailData);
					
					bitmapThumbnail.recycle();
					
					int nThumbSize = bTempThumbnailData.length;
					bThumbnailDataLen = UnitTransfer.getInstance().intToByteArray(nThumbSize);
					
					if(baos != null)
						try {
							baos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
				}else{
					// If the stored thumbnail cannot be decoded, the file is skipped without a
					// frame and is not counted in nSendCnt.
					continue;
				}
			} else {
				Log.d("KHY", "저장된 썸네일이 없다");
				Bitmap bitmapThumbnail=null;
				try {
					ExifInterface exif = null;
					try {
						exif = new ExifInterface(strPath);
					} catch (IOException e) {
						e.printStackTrace();
					}
		            byte[] imageData = exif.getThumbnail();
		            
		            if(imageData != null){
		            	bitmapThumbnail = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
		            	int degree = ImageUtil.GetExifOrientation(strPath);
						bitmapThumbnail = ImageUtil.GetRotatedBitmap(bitmapThumbnail, degree);
		            }
		            if(bitmapThumbnail == null){
						// Fallback when the image has no usable EXIF thumbnail: ImageUtil builds a
						// 120x120 resized and rotated bitmap from the full image.
						bitmapThumbnail = ImageUtil.getResizeAndRotateBitmap(strPath, 120, 120);
		            }
				} catch (Exception e) {
					e.printStackTrace();
					bitmapThumbnail=null;
				}			
				if(bitmapThumbnail != null){ 				
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					bitmapThumbnail.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					byte[] bTempThumbnailData = baos.toByteArray();
					bais = new ByteArrayInputStream(bTempThumbnailData);
					
					bitmapThumbnail.recycle();
					
					int nThumbSize = bTempThumbnailData.length;
					bThumbnailDataLen = UnitTransfer.getInstance().intToByteArray(nThumbSize);
				}else{
					// With no bitmap at all, the frame still goes out with a zero data length and
					// no payload bytes, and the file is still counted as sent.
					bThumbnailDataLen = UnitTransfer.getInstance().intToByteArray(0);
				}
			}		
			
			if(strThumbPath == null)
				Log.d("KHY", "strThumbPath == null");
			
			try {
				// Frame order on the wire: the response type byte, the 4-byte path length, the
				// path bytes, the 4-byte thumbnail length, then exactly that many JPEG bytes.
				bos.write(bType, 0, bType.length);
				bos.flush();
			} catch (Exception e) {
				e.printStackTrace();
				threadExit();
				break;
			}
			
			try {
				bos.write(bFilePathLen, 0, bFilePathLen.length);
				bos.flush();
				bos.write(bFilePath, 0, bFilePath.length);
				bos.flush();
				bos.write(bThumbnailDataLen, 0, bThumbnailDataLen.length);
				bos.flush();
			} catch (Exception e) {
				e.printStackTrace();
				threadExit();
				Log.d("aa", "aa");
				break;
			}
			
			if(bais != null) {
				try {
					// The in-memory JPEG is copied to the stream in 256 KiB chunks, the same size
					// as the stream buffers created in run.
					int nBufferSize = 262144;
					byte[] bBuf = new byte[nBufferSize];
					int nReadSize = 0;
					
					while( (nReadSize = bais.read(bBuf, 0, nBufferSize)) > 0 ) {
						bos.write(bBuf, 0, nReadSize);
						bos.flush();
					}
					
					if(bais != null)
						bais.close();
			
				} catch (Exception e) {
					e.printStackTrace();
					threadExit();
					
					// A failed payload write returns -1 instead of the count, which never equals a
					// positive request count, so run stops looping.
					return -1;
				}
			}
			
			nSendCnt++;
		}
		
		return nSendCnt;
	}
	
	public int sendHoleThumbnail(BufferedOutputStream bos, int nCnt, ArrayList<String> requestedFileList, Map<String, String> thumbsMap) {
		int nSendCnt = 0;
		
		// One Timer per call runs the watchdog tasks scheduled around each write. It is cancelled
		// on every return path so that its thread ends.
		Timer stunTimer = new Timer();
		
		Log.d("KHY", "requestedFileList: " + requestedFileList.size());		

		for(int i = 0; i < requestedFileList.size(); i++) {
			String strPath = requestedFileList.get(i);
			
			int fileType=fileTypeUtil.getStrFileTypeNum(new File(strPath));
			if(fileType != 21 && fileType != 21){
				continue;
			}
			
			
			if(isStopList) {
				Log.d("KHY", "isStopList");
				isStopList = false;
				try {
					stunTimer.cancel();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return -100;
			}
			
			byte[] bType = new byte[1];
			byte[] bfileType = new byte[1];
			bType[0] = (byte) (FILE_THUMBNAIL_RESPONSE & 0xff);
			bfileType[0] = (byte) (fileType & 0xff);
			
			String strThumbPath = thumbsMap.get(strPath);
			
			if(strThumbPath == null) {
				Log.d("KHY", "strThumbPath ==  null");	
			}
			
			byte[] bFilePath;
			try {
				bFilePath = strPath.getBytes("utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				threadExit();
				// Unlike sendThumbnail, write failures here return the number of frames already
				// sent instead of breaking out of the loop.
				return nSendCnt;
			}
			
			String strLog = "[run] Send FilePathLen : " + bFilePath.length + "\n";
			Log.d("KHY", strLog);
			Log.d("KHY", strPath);
			
			byte[] bFilePathLen = UnitTransfer.getInstance().intToByteArray(bFilePath.length);
			
			
			ImageUtil.getBitmapOfWidth(strPath);
			ImageUtil.getBitmapOfHeight(strPath);
			
			ByteArrayInputStream bais = null;
			File fileThumbnail = null;
			
			if(strThumbPath != null)
				fileThumbnail = new File(strThumbPath);
			
			Bitmap bmThumbnail = null;
			
			if(fileThumbnail == null)
				bmThumbnail = ThumbnailGetter.getInstance().getVideoThumbnail(service, strPath);
			
			byte[] bThumbnailDataLen;
			if(bmThumbnail != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bmThumbnail.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				byte[] bTempThumbnailData = baos.toByteArray();
				bais = new ByteArrayInputStream(bTempThumbnailData);
				
				bmThumbnail.recycle();
				
				int nThumbSize = bTempThumbnailData.length;
				bThumbnailDataLen = UnitTransfer.getInstance().intToByteArray(nThumbSize);
			} else if(strThumbPath != null && (fileThumbnail == null || fileThumbnail.exists())) {
				Log.d("KHY", "저장된 썸네일이 있다");
				BitmapFactory.Options bmOptions = new BitmapFactory.Options();
				bmOptions.inSampleSize = 2;
				Bitmap bitmapThumbnail = BitmapFactory.decodeFile(strThumbPath, bmOptions);
				
				int degree = ImageUtil.GetExifOrientation(strPath);
				bitmapThumbnail = ImageUtil.GetRotatedBitmap(bitmapThumbnail, degree);
				
				// If the stored thumbnail cannot be decoded, the file is skipped and not counted.
				if(bitmapThumbnail == null)
					continue;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bitmapThumbnail.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				byte[] bTempThumbnailData = baos.toByteArray();
				bais = new ByteArrayInputStream(bTempThumbnailData);
				
				bitmapThumbnail.recycle();
				
				int nThumbSize = bTempThumbnailData.length;
				bThumbnailDataLen = UnitTransfer.getInstance().intToByteArray(nThumbSize);
			} 

			else {
				Bitmap bitmapThumbnail=null;
				try {
					ExifInterface exif = null;
					try {
						exif = new ExifInterface(strPath);
					} catch (IOException e) {
						e.printStackTrace();
					}

		            byte[] imageData = exif.getThumbnail();
		            if(imageData != null){
		            	bitmapThumbnail = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
		            	int degree = ImageUtil.GetExifOrientation(strPath);
						bitmapThumbnail = ImageUtil.GetRotatedBitmap(bitmapThumbnail, degree);
		            }
		            
		            if(bitmapThumbnail == null){
						bitmapThumbnail = ImageUtil.getResizeAndRotateBitmap(strPath, 120, 120);
		            }
				} catch (Exception e) {
					e.printStackTrace();
					bitmapThumbnail=null;
				}				
				if(bitmapThumbnail != null){				
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					bitmapThumbnail.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					byte[] bTempThumbnailData = baos.toByteArray();
					bais = new ByteArrayInputStream(bTempThumbnailData);
					
					bitmapThumbnail.recycle();
					
					int nThumbSize = bTempThumbnailData.length;
					bThumbnailDataLen = UnitTransfer.getInstance().intToByteArray(nThumbSize);
				}else{
					bThumbnailDataLen = UnitTransfer.getInstance().intToByteArray(0);
				}
			}		
			
			if(strThumbPath == null)
				Log.d("KHY", "strThumbPath == null");
			
			try {
				// Each write is guarded by its own task: if write and flush have not returned
				// within 60000 ms, the task fires, asks the peer to cancel the RUDP transfer and
				// closes the service's datagram socket. The task is cancelled once the write
				// returns.
				ThumbnailStunTimeoutTask thumbnailStunTimeoutTask = new ThumbnailStunTimeoutTask(service.getDatagramSocket());
				stunTimer.schedule(thumbnailStunTimeoutTask, 60000L);
				bos.write(bType, 0, bType.length);
				bos.flush();
				thumbnailStunTimeoutTask.cancel();
			} catch (Exception e) {
				e.printStackTrace();
				stunTimer.cancel();
				threadExit();
				return nSendCnt;
			}
			
			try {
				ThumbnailStunTimeoutTask thumbnailStunTimeoutTask = new ThumbnailStunTimeoutTask(service.getDatagramSocket());
				stunTimer.schedule(thumbnailStunTimeoutTask, 60000L);
				bos.write(bFilePathLen, 0, bFilePathLen.length);
				bos.flush();
				thumbnailStunTimeoutTask.cancel();
			} catch (Exception e) {
				e.printStackTrace();
				stunTimer.cancel();
				threadExit();
				Log.d("aa", "aa");
				return nSendCnt;
			}
			
			try {
				ThumbnailStunTimeoutTask thumbnailStunTimeoutTask = new ThumbnailStunTimeoutTask(service.getDatagramSocket());
				stunTimer.schedule(thumbnailStunTimeoutTask, 60000L);
				bos.write(bFilePath, 0, bFilePath.length);
				bos.flush();
				thumbnailStunTimeoutTask.cancel();
			} catch (Exception e) {
				e.printStackTrace();
				stunTimer.cancel();
				threadExit();
				Log.d("aa", "aa");
				return nSendCnt;
			}
			
			try {
				ThumbnailStunTimeoutTask thumbnailStunTimeoutTask = new ThumbnailStunTimeoutTask(service.getDatagramSocket());
				stunTimer.schedule(thumbnailStunTimeoutTask, 60000L);
				bos.write(bThumbnailDataLen, 0, bThumbnailDataLen.length);
				bos.flush();
				thumbnailStunTimeoutTask.cancel();
			} catch (Exception e) {
				e.printStackTrace();
				stunTimer.cancel();
				threadExit();
				Log.d("aa", "aa");
				return nSendCnt;
			}
			
			if(bais != null) {
				try {
					int nBufferSize = 262144;
					byte[] bBuf = new byte[nBufferSize];
					int nReadSize = 0;
					
					while( (nReadSize = bais.read(bBuf, 0, nBufferSize)) > 0 ) {
						// A separate 60-second watchdog guards each 256 KiB chunk, so a stall on
						// any chunk can trigger the cancel.
						ThumbnailStunTimeoutTask thumbnailStunTimeoutTask = new ThumbnailStunTimeoutTask(service.getDatagramSocket());
						stunTimer.schedule(thumbnailStunTimeoutTask, 60000L);
						bos.write(bBuf, 0, nReadSize);
						bos.flush();
						thumbnailStunTimeoutTask.cancel();
					}
			
				} catch (Exception e) {
					stunTimer.cancel();
					e.printStackTrace();
					threadExit();
					// A payload failure returns -1; the batching loops in run only stop on -100,
					// so they go on to the next batch.
					return -1;
				}
			}
			
			nSendCnt++;
		}
		Log.e("KHY", "ThumbNail Loof 탈출했다");
		try {
			stunTimer.cancel();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return nSendCnt;
	}

	@Override
	public synchronized void run() {
		Log.d("KHY","[run]ThumbnailSendJob thread start ");
		
		if(param.isServerRelay() != 371){
			tcpSocket = new Socket();
			
			if(param.getStrSessionName() == null) {
				// Without a session name from the caller, a random UUID with its hyphens removed
				// (32 hex characters) names the socket in the service map.
				mSessionName = UUID.randomUUID().toString();
				mSessionName = mSessionName.replace("-", "");
			} else {
				mSessionName = param.getStrSessionName();
			}
			
			service.putSocketMap(mSessionName, tcpSocket);
		}
		
		BufferedOutputStream bos = null;
		BufferedInputStream bis = null;
		
		// Relay value 372 connects to the relay server, allowing 120 s for the connect, then
		// findSession must succeed on the new streams before any request is read.
		if(param.isServerRelay() == 372){
			InetSocketAddress addr = new InetSocketAddress(UDP.VALUE_OF_RELAYSERVER_HOST, UDP.VALUE_OF_RELAYSERVER_TCPPORT);
			try {
				tcpSocket.connect(addr, 120000);
				
				bos = new BufferedOutputStream(tcpSocket.getOutputStream(), 262144);
				bis = new BufferedInputStream(tcpSocket.getInputStream(), 262144);
				
			} catch (Exception e1) {
				e1.printStackTrace();
				service.closeTCPSocket(mSessionName);
				threadExit();
				return;
			}
			
			boolean res = TcpConnectUtil.getInstance().findSession(bis, bos, param.getSessionName());
			
			if(!res){
				service.closeTCPSocket(mSessionName);
				threadExit();
				return;
			}
			
		}else if(param.isServerRelay() == 370){
			try {
				InetSocketAddress addr = new InetSocketAddress(param.getHost(), param.getPort());
				tcpSocket.connect(addr, 120000);
				
				bos = new BufferedOutputStream(tcpSocket.getOutputStream(), 262144);
				bis = new BufferedInputStream(tcpSocket.getInputStream(), 262144);
			} catch (Exception e1) {
				e1.printStackTrace();
				service.closeTCPSocket(mSessionName);
				threadExit();
				return;
			}
		} else {
			// Any other value uses the service's RUDP socket streams and reports the start of the
			// upload to the fragment listener first.
			try {			
				if (service.getRudpSocket() != null) {
					if(service.getWitPCFragmentListener() != null){
						service.getWitPCFragmentListener().onStartFileListUploadOnPC();
					}
					bos = new BufferedOutputStream(service.getRudpSocket().getOutputStream(), 262144);
					bis = new BufferedInputStream(service.getRudpSocket().getInputStream(), 262144);
				}
			} catch (Exception e) {
				e.printStackTrace();
				threadExit();
				return;
			}
		}
		
		Log.d("KHY","[run] Thumbnail Socket connect");
		
		try {
			if(param.isServerRelay() != 371){
				// The 120 s read timeout makes a blocked request read throw
				// SocketTimeoutException, which ends the job through threadExit.
				tcpSocket.setSoTimeout(120000);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			service.closeTCPSocket(mSessionName);
			threadExit();
			return;
		}
		
		boolean isSocketClose = false;
		// The cancel callback only sets isStopList; the actual stop happens at the next per-file
		// check inside a send method.
		DialogUtil.getInstance().setFileListReceiveJobCallback(new FileListReceiveJobCallback() {
			@Override
			public void cancelFileListRecv() {
				Log.e("KHY", "ThumbnailSendJob cancelFileList()");
				isStopList = true;
			}
		});
		
		// The mode is chosen from the service's relay value here, while the socket setup above
		// used param's value.
		if(service.isServerRelay() != 371){
			while(true) {
				if(isSocketClose) {
					break;
				}
				//thumnail server
				int nCnt = readRequestThumbnailCount(bis);
				// A count of zero, or -1 from a failed read, ends the job without writing
				// anything.
				if(nCnt <= 0) {
					Log.e("KHY", "nCnt <= 0 Break;");
					threadExit();
					return;
				}
				
				String strLog = "[run] Request Count : " + nCnt + "\n";
				Log.d("KHY", strLog);
				
				ArrayList<String> requestedFileList = readRequestThumbnailPath(bis, nCnt);
				if(requestedFileList == null) {
					Log.e("KHY", "requestedFileList == null Break;");
					threadExit();
					return;
				}
				
				// The map links each requested source path to a stored thumbnail path, if one
				// exists; sendThumbnail falls back to other sources for paths that have no entry.
				Map<String, String> thumbsMap = ThumbnailGetter.getInstance().getImageThumbnailMap(service, requestedFileList);
				
				int nSendCnt = sendThumbnail(bos, nCnt, requestedFileList, thumbsMap);
				
				// The request loop continues only while every requested path was answered with a
				// frame.
				if(nSendCnt != nCnt) {
					Log.e("KHY", "nSendCnt != nCnt Break;");
					break;
				}
			}
		}else{
			Log.d("KHY","listtype"+listtype);
			File rootRecvPath;
			List<FileItem> fileArray = null ;
			
			switch(listtype) {
			//이전조회 목록
			case 10:
				rootRecvPath = new File(MyApplication.getInstance().getReceivedStorage(service));
				try {
					fileArray = Common.getInstance().functionSearchAllFileItemList(rootRecvPath, FileFilterUtil.getInstance().getBaseFileFilter());
				} catch (Exception e) {
					e.printStackTrace();					
				}
				if(fileArray != null && fileArray.size() != 0) {
					ArrayList<String> requestedFileList = new ArrayList<String>();
					for(int i = 0; i < fileArray.size(); i++){
						requestedFileList.add(fileArray.get(i).getAbsolutePath());
						// A batch is sent at the last index or when i is a multiple of 100 above
						// 99. With 250 files the batches hold indices 0..100 (101 paths), 101..200
						// (100) and 201..249 (49).
						if(fileArray.size()==i+1 || (i>99 && i%100 == 0)){
							if(requestedFileList != null){
								Map<String, String> thumbsMap = ThumbnailGetter.getInstance().getImageThumbnailMap(service, requestedFileList);
								int nSendCnt = sendHoleThumbnail(bos, fileArray.size(), requestedFileList, thumbsMap);
								// -100 means the user cancelled; the loop stops, but the end byte
								// below is still written.
								if(nSendCnt == -100){
									break;
								}
								requestedFileList.clear();
							}
						}
					}
				}
				break;
			//gallery
			case 20:
				fileArray=Common.getInstance().functionSearchPictureFileItemList(service, false);
				if(fileArray != null && fileArray.size() != 0) {
					ArrayList<String> requestedFileList = new ArrayList<String>();
					for(int i = 0; i < fileArray.size(); i++){
						requestedFileList.add(fileArray.get(i).getAbsolutePath());
						if(fileArray.size()==i+1 || (i>99 && i%100 == 0)){
							if(requestedFileList != null){
								Map<String, String> thumbsMap = ThumbnailGetter.getInstance().getImageThumbnailMap(service, requestedFileList);
								int nSendCnt = sendHoleThumbnail(bos, fileArray.size(), requestedFileList, thumbsMap);
								if(nSendCnt == -100){
									break;
								}
								requestedFileList.clear();
							}
						}
					}
				}
				break;
				//순차조회
			case 70:
				Log.e("KHY" , "rootPath: " + rootPath);
				
				if(!Common.isNullorEmpty(rootPath)) {
					if(rootPath.equals("root")) { //rootPath 값이 root일때
						// The value "root" is replaced with the parent directory of the external
						// storage directory.
						rootPath = Environment.getExternalStorageDirectory().getParentFile().getAbsolutePath();
					}
					String state = Environment.getExternalStorageState();
				    
				    // While external storage is in the MEDIA_SHARED state nothing is listed, so
				    // the PC receives only the end byte.
				    if (Environment.MEDIA_SHARED.equals(state)){
				    	
				    }else{
				    	List<FileItem> list = Common.getInstance().functionSearchFileItemList(rootPath, FileFilterUtil.getInstance().getBaseFileFilter());
						if(list != null && list.size() != 0){
							ArrayList<String> requestedFileList = new ArrayList<String>();
							outerloop:
							for(int i = 0;  i < list.size(); i++) {
								// Only type number 21 is queued, but batch boundaries count every
								// listed entry. A batch can therefore be empty, and then
								// sendHoleThumbnail returns 0 without writing anything.
								if(fileTypeUtil.getStrFileTypeNum(new File(list.get(i).getAbsolutePath()))==21){
									requestedFileList.add(list.get(i).getAbsolutePath());
								}
								if(list.size() == i+1|| (i>99 && i%100 == 0)){
									if(requestedFileList != null){
										Map<String, String> thumbsMap = ThumbnailGetter.getInstance().getImageThumbnailMap(service, requestedFileList);
										int nSendCnt = sendHoleThumbnail(bos, list.size(), requestedFileList, thumbsMap);
										if(nSendCnt == -100){
											break outerloop;
										}
										requestedFileList.clear();
									}
								}
							}
						}
				    }
				}				
				break;
			}
			Log.e("KHY", "ThumbNail Loof를 탈출했다");
			// A single 0x00 byte ends the pushed list; it differs from the 0xa1 byte that opens
			// every frame.
			byte[] bEnd = new byte[]{(byte)0x00};
			try {
				bos.write(bEnd, 0, bEnd.length);
				bos.flush();
			} catch (Exception e) {
				e.printStackTrace();
				threadExit();
			}
			
			if(service.getWitPCFragmentListener() != null){
				service.getWitPCFragmentListener().onFinishFileListUploadOnPC();
			}
		}
		
		// Runs on normal completion too, so a job that already called threadExit on a failure path
		// may run it a second time.
		threadExit();
	}
	
	public void threadExit() {
		Log.e("KHY","threadExit()");
		
		// The session socket is closed only in modes that created one; in mode 371 the service's
		// RUDP socket is left open. Wake-mode errors are ignored so that exit always completes.
		if(param.isServerRelay() != 371){
			service.closeTCPSocket(mSessionName);
		}
		try {
			WakeLockUtil.getInstance().changeToNonWakeMode(service);
		} catch (Exception e) {}
	}
	
	/**
	 * Watchdog scheduled for 60 s around each write in sendHoleThumbnail. When it fires it queues
	 * an RUDP send-file cancel request with the service's next sequence and empty callbacks, waits
	 * 2000 ms, then closes the datagram socket it was given.
	 */
	class ThumbnailStunTimeoutTask extends TimerTask {

		private DatagramSocket socket = null;

		public ThumbnailStunTimeoutTask(DatagramSocket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {
			Log.e("KHY", "xxxxxxxxx ThumbnailStunTimeoutTask 소캣 타이머 동작 xxxxxxxxx");
						
			//소켓을 닫아버린다.
			
			if(socket != null) {
				try {
					//stun 취소 요청을 보낸다
					UDPMessageRequestFactory.MessageSendJobCallback currentMsgSendJobCallback = new UDPMessageRequestFactory.MessageSendJobCallback() {
						@Override
						public void onSuccess(char sequence) {
						}
						
						@Override
						public void onFailed(char sequence) {
						}
					};
					
					char sequence = service.getSequence();
					DatagramPacket packet = UDPMessageRequestFactory.getInstance().buildRequestRudpSendFileCancle(
							service.getSessionInformation().getMessageParam(),
							sequence,
							service
						);
					UDPMessageRequestFactory.getInstance().callSendJob(service, packet, sequence, currentMsgSendJobCallback);
					
					// The loop polls the clock until 2000 ms have passed since the cancel request
					// was queued, and only then closes the socket.
					long tempTime = System.currentTimeMillis();
					
					while(true){
						if( (System.currentTimeMillis() - tempTime) >= 2000L){
							break;
						}
					}
					
					socket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
}
