/*
 * Downloads a list of files that arrive as one continuous byte stream, either over an already
 * connected TCP socket or as the body of an HTTP POST, and cuts that stream into files using each
 * item's declared size. doInBackground resumes from a global byte offset and a per-index skip map,
 * writes each file through a storage-access tree URI or a plain FileOutputStream, and reports its
 * steps through publishProgress. onProgressUpdate then forwards each step to the listener on the
 * UI thread. A shared transfer-in-use flag in Common is set at the start and cleared when a finish
 * or error progress is delivered. shutdown closes the HTTP connection manager or the socket to
 * break a blocked read and marks the run as cancelled. Unless the run is realtime, a JSON resume
 * header keyed by the file id is saved when the run is incomplete and removed when it completes or
 * is cancelled.
 */
package velvato.jiran.com.flyingfile.fileid.task;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.provider.DocumentFile;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import velvato.jiran.com.flyingfile.callback.MultidownloadTaskListener;
import velvato.jiran.com.flyingfile.callback.MultidownloadTaskProgress;
import velvato.jiran.com.flyingfile.custom.Crypt;
import velvato.jiran.com.flyingfile.fileid.http.TcpUtil;
import velvato.jiran.com.flyingfile.model.ExistFileItemParam;
import velvato.jiran.com.flyingfile.model.FileListTaskItem;
import velvato.jiran.com.flyingfile.model.MultidownloadTaskParams;
import velvato.jiran.com.flyingfile.model.MultidownloadTaskResult;
import velvato.jiran.com.flyingfile.util.Common;
import velvato.jiran.com.flyingfile.util.DocumentUtil;
import velvato.jiran.com.flyingfile.util.FileManager;
import velvato.jiran.com.flyingfile.util.SDMemoryChecker;
import velvato.jiran.com.flyingfile.util.SharedPreferenceUtil;
import velvato.jiran.com.flyingfile.util.UnitTransfer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.simple.JSONObject;

/**
 * AsyncTask that takes one parameter object (only params[0] is read), publishes
 * MultidownloadTaskProgress objects and always returns a null result. Every outcome reaches the
 * caller through the listener callbacks, not through onPostExecute.
 */
@SuppressLint("NewApi")
public class MultidownloadTask extends AsyncTask<MultidownloadTaskParams, MultidownloadTaskProgress, MultidownloadTaskResult> {

	private final static String DEBUG_LOG = "multidownloadtask_debug";
	
	/**
	 * Values stored in MultidownloadTaskProgress.flag. onProgressUpdate switches on them to choose
	 * the listener callback.
	 */
	public final static int PROGRESS_DOWNLOADING = 1;
	public final static int PROGRESS_FINISH = 2;
	public final static int PROGRESS_ERROR = 3;
	public final static int PROGRESS_FILECOMPLETE = 4;
	public final static int PROGRESS_START = 5;
	
	/**
	 * Messages put on a PROGRESS_ERROR progress. TIMEOUT and UNKNOWNHOST are set by the matching
	 * catch blocks, and LOCALMEMORYLOW is thrown as an exception message when free space is below
	 * the total size.
	 */
	public final static String PROGRESS_ERROR_TIMEOUT = "PROGRESS_ERROR_TIMEOUT";
	public final static String PROGRESS_ERROR_CLOSED = "PROGRESS_ERROR_CLOSED";
	public final static String PROGRESS_ERROR_UNKNOWNHOST = "PROGRESS_ERROR_UNKNOWNHOST";
	public final static String PROGRESS_ERROR_CONNECTION_CLOSED = "PROGRESS_ERROR_CONNECTION_CLOSED";
	public final static String PROGRESS_ERROR_LOCALMEMORYLOW = "PROGRESS_ERROR_LOCALMEMORYLOW";
	
	/**
	 * Maps an index in the item list to the number of bytes of that file already on disk. It is
	 * null when the parameters carry no skip list, and every lookup is wrapped so that a null map
	 * or an absent index leaves the pointer at 0.
	 */
	private Map<Integer, Long> skipList = null;
	
	private MultidownloadTaskListener listener;
	/**
	 * Set only by shutdown, and only when it had a client or socket to close. It is passed to the
	 * error callback and, after the transfer, forces the resume header to be deleted.
	 */
	private boolean isForceShutdown;
	
	/**
	 * Created only on the HTTP path and kept after the download ends. While it is non-null,
	 * shutdown targets its connection manager instead of the socket.
	 */
	private DefaultHttpClient client;
	
	private Context m_Context;
	
	/**
	 * On the TCP path this is the sum of the item sizes, and on the HTTP path it is the
	 * Content-Length. Success and resume-header handling both hinge on whether the received byte
	 * count reaches it.
	 */
	private long m_nTotalSize;
	
	/**
	 * Together with a connected socket, this flag selects the TCP path. Otherwise the HTTP path
	 * runs.
	 */
	private boolean isServerConnect = false;
	
	private Socket socket = null;
	
	/**
	 * Path of the file currently being written. It is handed to the error callback so the caller
	 * knows which file was partial.
	 */
	private String strCurrentSavePath;
	
	/**
	 * Resume header loaded from FileManager for the file id. After every chunk its "offset" is set
	 * to the cumulative byte count and its "lastfilepath" to the current path, but it is only
	 * persisted after the transfer ends.
	 */
	private JSONObject fileDownliadInfoJSON;
	
	/**
	 * Counts append-mode files whose existing length already equals their skip pointer. It is
	 * reported with both the finish and the error callback.
	 */
	private int jumpCnt = 0;
	
	public String getStrCurrentSavePath() {
		return strCurrentSavePath;
	}

	/**
	 * The socket is expected to be connected already. It is used only when isServerConnect is
	 * true, and in that case this task also closes it.
	 */
	public MultidownloadTask(Context context, MultidownloadTaskListener listener, boolean isServerConnect, Socket socket) {
		this.listener = listener;
		m_Context = context;
		isForceShutdown = false;
		this.isServerConnect = isServerConnect;
		this.socket = socket;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(MultidownloadTaskResult result) {
		super.onPostExecute(result);
	}
	
	/**
	 * Runs on the UI thread and reads only values[0]. Every case checks the listener for null, but
	 * FINISH and ERROR clear the Common transfer flag even when there is no listener.
	 */
	@Override
	protected void onProgressUpdate(MultidownloadTaskProgress... values) {
		MultidownloadTaskProgress progress = values[0];
		
		switch (progress.getFlag()) {
		case PROGRESS_DOWNLOADING:
			if(this.listener != null){
				this.listener.onMultiDownloadProgress(progress.getTarget(),
						progress.getIdx(),
						progress.getTotal(),
						progress.getCurrentSize(),
						progress.getTotalSize());
			}
			break;
		case PROGRESS_FINISH:
			if(this.listener != null){
				this.listener.onMultiDownloadFinish(progress.getTarget(),
						progress.getIdx(),
						progress.getTotal(),
						progress.getCurrentSize(),
						progress.getTotalSize(),
						jumpCnt);
			}
			// Clearing the flag here and for ERROR ends the transfer-in-use state set at the top
			// of doInBackground. Both network paths end by publishing one of these two flags.
			Common.getInstance().setUseFileTransfer(false);
			break;
		case PROGRESS_ERROR:
			if(this.listener != null){
				this.listener.onMultiDownloadError(progress.getMsg(), isForceShutdown(), getStrCurrentSavePath(), jumpCnt);
			}
			Common.getInstance().setUseFileTransfer(false);
			break;
		case PROGRESS_FILECOMPLETE:
			if(this.listener != null){
				this.listener.onMultiDownloadFileComplete(progress.getTarget());
			}
			break;
		case PROGRESS_START:
			if(this.listener != null){
				this.listener.onMultiDownloadStart(progress.getTotalSize());
			}
			break;
		}
		
		super.onProgressUpdate(values);
	}

	/**
	 * Prefers the HTTP client whenever it exists, even after a download has finished. The socket
	 * is closed only in server-connect mode. On the TCP path, closing the socket makes the pending
	 * chunk read fail inside its own try, so the file loop sees zero bytes, marks an error and
	 * ends with a PROGRESS_ERROR whose message is null.
	 */
	public void shutdown(){
		if(client != null){
			isForceShutdown = true;
			client.getConnectionManager().shutdown();
		}else if(isServerConnect && socket != null){
			isForceShutdown = true;
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public boolean isForceShutdown(){
		return isForceShutdown;
	}
	
	@Override
	protected MultidownloadTaskResult doInBackground(MultidownloadTaskParams... params) {
		
		// 파일 송수신 시작
		Common.getInstance().setUseFileTransfer(true);
		
		// Only the first parameter object is read. Its buffer size, item list, receive path,
		// global offset and file id drive every later step.
		String strUrl = params[0].getUrl();
		int nBufSize = params[0].getBufsize();
		List<FileListTaskItem> list = params[0].getItemlist();
		String recvPath = params[0].getRecvpath();
		String myEmail = params[0].getMyemail();
		long offset = params[0].getOffset();
		String strFileid = params[0].getFileid();
		params[0].getLang();
		boolean isRealtime = params[0].isRealtime();
		
		ExistFileItemParam existFiles = params[0].getExistFiles();
		String strExistFiles = "";
		// 이어받기 처리
		if(existFiles != null){
			if(existFiles.getParam() != null){
				if(existFiles.getParam().length() != 0){
					strExistFiles = existFiles.getParam();
				}
			}
		}
		
		int skipTotalCnt = 0;
		// If existFiles itself or its skip list is null, the call throws and the catch resets the
		// map to null and the count to 0. The TCP handshake then sends a zero count.
		try{
			skipList = existFiles.getSkipList();
			skipTotalCnt = skipList.size();
		}catch(Exception ex){
			skipList = null;
			skipTotalCnt = 0;
		}
		
		// 폴더예외처리
		File file = new File(recvPath);
		// Ensures the receive directory exists before any file in it is opened.
		if(!file.exists()){
			DocumentUtil.mkdirs(m_Context, file);
		}
		
		if(socket != null && socket.isConnected()){
			Log.e("KHY", "MultidownloadTask 아싸 소캣은 살아 있다");
		}else{
			Log.e("KHY", "MultidownloadTask 소캣 디졌다 ㅜㅜ");
		}
		
		Log.e("KHY", "isServerConnect: " + isServerConnect);
		// TCP 소켓 송수신 
		if(isServerConnect && socket != null && socket.isConnected()){
			
			Log.e("KHY", "지금부터 TCP 전송 시작이다~~~");
			
			long nTotalRecvSize = 0;
			
			int nIDX = 0;
			try {
				
				// Read timeout of 120 seconds. A timeout inside the chunk read of the file loop is
				// caught there and treated as zero bytes, so the timeout catch below only sees
				// timeouts from other socket calls.
				socket.setSoTimeout(120000);
				BufferedOutputStream bos = new BufferedOutputStream(socket.getOutputStream(), 256 * 1024);
				
				// 이어받아야 하는 경우 제일 먼저 동기화를 해야함
				// 실제 다운 받아야 할 파일 이름 리스트를(skip();) 동기화 해야함
				// total skip cnt
				byte[] bTotalCnt;
				// The handshake order is fixed: the skip count as a big-endian int, then, only if
				// it is positive, the UTF-8 byte length of the resume string and its bytes. After
				// that comes one OS-type byte, and then one byte is read back. The length is a
				// byte count, so multibyte names make it larger than the character count.
				bTotalCnt = UnitTransfer.getInstance().intToByteArray(skipTotalCnt, ByteOrder.BIG_ENDIAN);
				bos.write(bTotalCnt, 0, bTotalCnt.length);
				bos.flush();
				// skip cnt
				if(skipTotalCnt > 0){
					// string length
					byte[] bOffesetLength = UnitTransfer.getInstance().intToByteArray(strExistFiles.getBytes("UTF-8").length, ByteOrder.BIG_ENDIAN);
					bos.write(bOffesetLength, 0, bOffesetLength.length);
					bos.flush();
					// string skip list
					byte[] bOffesetPath = new byte[bOffesetLength.length];
					bOffesetPath = strExistFiles.getBytes("UTF-8");
					bos.write(bOffesetPath, 0, bOffesetPath.length);
					bos.flush();
				}
				
				// UI에 전체 사이즈를 알려줌
				MultidownloadTaskProgress publishObj = new MultidownloadTaskProgress();
				publishObj.setFlag(PROGRESS_START);
				long nFileSize = 0;
				for(int i=0; i<list.size(); i++){
					nFileSize += list.get(i).getSize();
				}
				publishObj.setTotalSize(nFileSize);
				m_nTotalSize = nFileSize;
				publishProgress(publishObj);
				
				Log.d("KHY", "m_nTotalSize : " + m_nTotalSize);

				long nSDCARDMemory  = 0;
				// Free space is taken from external or internal storage depending on where
				// recvPath lies, and it is compared with the full total, not with the bytes still
				// to receive.
				if(SDMemoryChecker.getInstance().isExternalStorage(m_Context, recvPath)){
					nSDCARDMemory = SDMemoryChecker.getInstance().getExternalFreeMemory(m_Context);
				}else{
					nSDCARDMemory = SDMemoryChecker.getInstance().getInternalFreeMemory(m_Context);
				}
					
				if(nSDCARDMemory < m_nTotalSize){
					throw new Exception(PROGRESS_ERROR_LOCALMEMORYLOW);
				}
			
				if(socket == null || !socket.isConnected()){
					throw new Exception();
				}

				boolean isCrypt = false;
				// Reads come through a buffer of the caller's size. Each chunk read below is
				// limited so it never passes the end of the current file.
				BufferedInputStream response = new BufferedInputStream(socket.getInputStream(), nBufSize);
				
				// 안드로이드
				byte[] bOsType = new byte[1];
				// The OS-type byte is 1 and must be sent before the encryption flag can be read.
				bOsType[0] = 1;

				ByteBuffer bBuf = ByteBuffer.allocate(bOsType.length);
				bBuf.put(bOsType);

				bos.write(bBuf.array(), 0, bBuf.array().length);
				bos.flush();
				
				// 1바이트로 암호화 유무 판단
				byte[] bCrypt = new byte[1];
				// A failed read of the flag raises an IOException whose message is "ECONNRESET",
				// and the generic catch passes that message to the error callback.
				if(!new TcpUtil().recv(bCrypt.length, response, bCrypt)){
					throw new IOException("ECONNRESET");
				}

				// Only the exact value 0x01 turns decryption on. Any other byte means plaintext.
				if(bCrypt[0] == (byte)0x01){
					isCrypt = true;
				}else{
					isCrypt = false;
				}

				Log.d("KHY", "[FileID Download] isCrypt : " + isCrypt);
				Log.d("KHY", "[FileID Download] send Ostype : " + bOsType[0]);

				long tempOffset = 0;
				int nSuccessedFileCnt = 0;
				boolean isAppend = false;
				
				// 이어받기를 위한 캐쉬 파일 조회
				Log.d("KHY", "캐시파일을 확인하자");
				fileDownliadInfoJSON = FileManager.getInstance().getPrefFileidHeader(m_Context, strFileid);
				if(fileDownliadInfoJSON == null){
					Log.d("KHY", "캐시파일이 null이네...");
				}else{
					Log.d("KHY", "캐시 : " + fileDownliadInfoJSON.toJSONString());
				}

				nSuccessedFileCnt = 0;
				
				// 이어받기
				if(offset > 0){
					Log.d("KHY", "이어받기를 하자");

					// offset 이후에 계산을 해야 할것임
					tempOffset = offset;
					for(int i=0; i<list.size(); i++){
						if(list.get(i).getSize() > tempOffset){
							break;
						}

						// 정상적으로 성공한 애들 카운트~
						nSuccessedFileCnt ++;
							
						tempOffset -= list.get(i).getSize();
					}
				}
				
				Log.d("KHY", "이번에 받아야 할 파일 사이즈 : " + m_nTotalSize);
				Log.d("KHY", "이전까지 받았던 사이즈 : " + offset);
				Log.d("KHY", "전체 사이즈 : " + (m_nTotalSize + offset));
				Log.d("KHY", "전체 오프셋이 " + offset + "이므로 " + nSuccessedFileCnt + "번째의 " + tempOffset + "부터 파일을 받자");
				
				int cnt = 0;
				boolean isError = false;
				// cnt is reset to 0 for each file, so the first chunk of every file always
				// publishes progress. isError stops the loop after the file that broke off has
				// been closed.
				for (int i = nSuccessedFileCnt; i < list.size() && (isError == false); i++, cnt = 0) {
					nIDX = i;
					String strDirpath = "";

					strDirpath = recvPath + "/" + list.get(i).getName();
					
					long nRecvSize = 0;
					long filePointer = 0;
					isAppend = false;
					
					// A null skip map or an absent index throws while unboxing. The catch leaves
					// filePointer at 0, so the file is written from scratch.
					try{
						// 이어받기를 해야 할 파일 이라면 이어받기를 하자
						filePointer = skipList.get(nIDX);
						if(filePointer > 0){
							isAppend = true;
						}else{
							isAppend = false;
						}
					}catch(Exception ex){
						
					}
					
					// An appended file must keep its exact existing path. A fresh file takes the
					// path returned by FileManager.getRenameFileSavePath.
					if(isAppend){
						strCurrentSavePath = strDirpath;
					}else{
						strCurrentSavePath = FileManager.getRenameFileSavePath(recvPath + "/" + list.get(i).getName());
					}
					long size = list.get(i).getSize();
					byte[] buf = new byte[nBufSize];
					
					// 이어받기 사이즈가 회신 된경우는 그 위치부터 읽어들이자
					Log.i("MultidownloadTask", "이어받기 사이즈 :  " + filePointer);
					// Bytes already on disk count as received both overall and for this file. For
					// example, size 500 with pointer 200 leaves 300 bytes to read.
					nTotalRecvSize    += filePointer;
					nRecvSize  += filePointer;
					
					MultidownloadTaskProgress progress = new MultidownloadTaskProgress();
					progress.setFlag(PROGRESS_DOWNLOADING);
					progress.setIdx(nIDX);
					progress.setTotal(list.size());
					progress.setTarget(list.get(nIDX).getName());
					progress.setCurrentSize(nTotalRecvSize + offset);
					progress.setTotalSize(m_nTotalSize + offset);
					publishProgress(progress);

					String str_uri = SharedPreferenceUtil.getInstance().getMobileDefaultUri(m_Context);
					BufferedOutputStream fos = null;
					OutputStream os = null;

					// With a stored tree URI the file goes through DocumentFile. An existing file
					// is opened in "wa" (append) or "wt" (truncate) mode, and a new one is created
					// inside the "FlyingFile" child. Without the URI, a plain FileOutputStream is
					// used.
					if(str_uri != null){
						Uri uri = Uri.parse(str_uri);
						DocumentFile pickedDir = DocumentFile.fromTreeUri(m_Context, uri);
						// The document name is the save path with the default mobile path and all
						// slashes removed. For example, the default path followed by "/a.txt"
						// yields "a.txt".
						String fileName = strCurrentSavePath.replace(SharedPreferenceUtil.getInstance().getMobileDefaultPath(m_Context), "").replace("/", "");

						File file2 = new File(strCurrentSavePath);
						if(file2.exists()){
							pickedDir = DocumentUtil.getDocumentFile(m_Context, strCurrentSavePath);
							// 이어받기
							if(isAppend){
								os = m_Context.getContentResolver().openOutputStream(pickedDir.getUri(), "wa");
								// When the file on disk is exactly as long as the skip pointer,
								// this counts a jump. On this path it also drops the read size to
								// 1000 for the rest of the transfer, since nBufSize is not reset
								// per file here, while buf keeps the size it was given above.
								if(filePointer == file2.length()){
									jumpCnt ++;
									nBufSize = 1000;
								}
							}else{
								os = m_Context.getContentResolver().openOutputStream(pickedDir.getUri(), "wt");
							}										
						}else{
							pickedDir = pickedDir.findFile("FlyingFile");
							pickedDir = pickedDir.createFile("*/*", fileName);
							os = m_Context.getContentResolver().openOutputStream(pickedDir.getUri());
						}
					}else{
						File file2 = new File(strCurrentSavePath);
						FileOutputStream fileOutputStream;
						// 이어받기
						if(isAppend){
							fileOutputStream = new FileOutputStream(file2, true);
							if(filePointer == file2.length()){
								jumpCnt ++;
							}
						}else{
							fileOutputStream = new FileOutputStream(file2);
						}								
						fos = new BufferedOutputStream(fileOutputStream, nBufSize);
					}
					
					long needSize = 0;	
					int realBufSize = 0;
					// 암호화된 데이터는 256KB 단위로 모아서 복호화
					byte[] buffer = new byte[256 * 1024];
					int bufferPosition = 0;

					while(true){
						int numBytesRead = 0;
						
						// Each read asks for at most the bytes still owed to this file. For
						// example, size 1000, tempOffset 300 and a 512 buffer read 512 bytes, then
						// 188, then 0, which ends the file.
						needSize = size-(nRecvSize+tempOffset);
						if(needSize > nBufSize){
							realBufSize = nBufSize;
						}else{
							realBufSize = (int)needSize;
						}
						
						// 파일 크기의 마지막 시점을 맞추기 위해 데이터를 떨어냄
						try {
							// Any read failure, including a timeout or a closed socket, is
							// swallowed here and leaves numBytesRead at 0. The else branch below
							// then decides whether that is an error.
							numBytesRead = response.read(buf, 0, realBufSize);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						nTotalRecvSize += numBytesRead;
						nRecvSize += numBytesRead;
						
						Log.d("KHY", "numBytesRead : " + numBytesRead);
						Log.d("KHY", "nTotalRecvSize : " + nTotalRecvSize);
						Log.d("KHY", "nRecvSize : " + nRecvSize);

						if(numBytesRead > 0){
							if(isCrypt){
								// When this chunk would fill the block, only enough bytes are
								// copied to fill it; the block is decrypted and all 256 KB
								// written, and the rest moves to the front. For example, position
								// 262000 plus 300 read copies 144 bytes, writes 262144 and leaves
								// 156 at position 156.
								if((bufferPosition+numBytesRead) >= buffer.length){
									System.arraycopy(buf, 0, buffer, bufferPosition, buffer.length-bufferPosition);
									
									byte []decrypted;
									Crypt rc4 = new Crypt();
									decrypted = rc4.decrypt(buffer);

									int nCopied = buffer.length - bufferPosition;
									if(fos != null){
										fos.write(decrypted, 0, buffer.length);
									}else if(os != null){
										os.write(decrypted, 0, buffer.length);
									}

									int nLeft = (numBytesRead-(buffer.length-bufferPosition));
									System.arraycopy(buf, nCopied, buffer, 0, nLeft);
									bufferPosition = nLeft;
								}else{
									System.arraycopy(buf, 0, buffer, bufferPosition, numBytesRead);
									bufferPosition += numBytesRead;

									System.out.println("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA buffer " + bufferPosition);
								}
							}else{
								if(fos != null){
									fos.write(buf, 0, numBytesRead);
								}else if(os != null){
									os.write(buf, 0, numBytesRead);
								}
							}

							// 캐쉬 파일 적용
							if(fileDownliadInfoJSON != null){
								Log.d("KHY", "json 입력 - nTotalRecvSize : " + nTotalRecvSize + ", offset : " + offset);
								fileDownliadInfoJSON.put("offset", (nTotalRecvSize + offset));
								fileDownliadInfoJSON.put("lastfilepath", strCurrentSavePath);
							}

							if(fos != null){
								fos.flush();
							}else if(os != null){
								os.flush();
							}

							if(realBufSize == 0){
								nSuccessedFileCnt ++;
							}
							Log.d("ServerRecvSize", "total recv size : " + nTotalRecvSize);
							
							// Publishes progress at most once per 100 ms bucket, plus once when
							// the grand total is reached. The int cast truncates the bucket
							// number, but both sides of the comparison are truncated the same way,
							// so a change of bucket is still detected.
							if((cnt != (int)(System.currentTimeMillis()/100)) || nTotalRecvSize == m_nTotalSize){
								progress = new MultidownloadTaskProgress();
								progress.setFlag(PROGRESS_DOWNLOADING);
								progress.setIdx(nIDX);
								progress.setTotal(list.size());
								progress.setTarget(list.get(nIDX).getName());
								progress.setCurrentSize(nTotalRecvSize + offset);
								progress.setTotalSize(m_nTotalSize + offset);
								publishProgress(progress);
							}
							cnt = (int)(System.currentTimeMillis()/100);
							
							// While bytes are still owed, the loop reads again. Otherwise it falls
							// through to flush, close and break.
							if((size-nRecvSize-tempOffset) > 0){
								continue;
							}
						}else{
							// stream이 끊겼으면 다음 파일이 아니다.
							if(needSize != 0){
								isError = true;
							}
						}

						// Writes the last partial block. The whole buffer is decrypted, but only
						// bufferPosition bytes are written.
						if(isCrypt && bufferPosition > 0){
							byte []decrypted;
							Crypt rc4 = new Crypt();
							decrypted = rc4.decrypt(buffer);

							if(fos != null){
								fos.write(decrypted, 0, bufferPosition);
							}else if(os != null){
								os.write(decrypted, 0, bufferPosition);
							}
						}

						if(fos != null){
							fos.flush();
							fos.close();
						}else if(os != null){
							os.flush();
							os.close();
						}

						break;
					}
					
					// 임시 오프셋을 다썼으니 초기화 해주자
					tempOffset = 0;
					Log.d("KHY", "파일을 다 받았다 tempOffset을 " + tempOffset + "으로 초기화 해주자");							
					
					Log.d("KHY", "recvComplete => strCurrentSavePath : " + strCurrentSavePath.toString());
					
                    // 파일 전송 완료됬다!
					if((size-(nRecvSize+tempOffset)) == 0){
						progress = new MultidownloadTaskProgress();
						progress.setFlag(PROGRESS_FILECOMPLETE);
						String strStoredPath = strCurrentSavePath.toString();
						progress.setTarget(strStoredPath);
						publishProgress(progress);
					}
				}

				// 오류 또는 중간에 취소되었을때
				if(nTotalRecvSize != m_nTotalSize){
					throw new Exception();
				}

				// FINISH reports the last index reached and the totals including the global
				// offset.
				MultidownloadTaskProgress progress = new MultidownloadTaskProgress();
				progress.setFlag(PROGRESS_FINISH);
				progress.setIdx(nIDX);
				progress.setTotal(list.size());
				progress.setTarget(list.get(nIDX).getName());
				progress.setCurrentSize(nTotalRecvSize + offset);
				progress.setTotalSize(m_nTotalSize + offset);
				publishProgress(progress);

				// Closing a socket's input stream also closes the socket, so the connection ends
				// here after a successful transfer.
				response.close();

			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				Log.d("KHY", "error msg : " + e.toString());
				Log.d("KHY", "exception : " + e.getMessage());
				MultidownloadTaskProgress publishObj = new MultidownloadTaskProgress();
				publishObj.setFlag(PROGRESS_ERROR);
				publishObj.setMsg(PROGRESS_ERROR_TIMEOUT);
				publishProgress(publishObj);
				Log.d("KHY", "예외");
			} catch (UnknownHostException e) {
				e.printStackTrace();
				Log.d("KHY", "error msg : " + e.toString());
				MultidownloadTaskProgress publishObj = new MultidownloadTaskProgress();
				publishObj.setFlag(PROGRESS_ERROR);
				publishObj.setMsg(PROGRESS_ERROR_UNKNOWNHOST);
				publishProgress(publishObj);
				Log.d("KHY", "예외");
			} catch (Exception e) {
				Log.d("KHY", "error msg : " + e.toString());
				e.printStackTrace();
				Log.d("KHY", "exception : " + e.getMessage());
				MultidownloadTaskProgress publishObj = new MultidownloadTaskProgress();
				publishObj.setFlag(PROGRESS_ERROR);
				String strObj = e.getMessage();
				publishObj.setMsg(strObj);
				publishProgress(publishObj);
				Log.d("KHY", "예외");
			}
			
			if(fileDownliadInfoJSON == null){
				Log.d("KHY", "캐시 파일이 null 이다");
			}else{
				Log.d("KHY", "캐시 파일이 null 이 아니다.");
			}
			
			// Realtime transfers never touch the resume header. Otherwise an incomplete run saves
			// it and a complete run removes it. A cancel removes it afterwards even if it was just
			// saved, so cancelling always discards resume state.
			if(!isRealtime){
				Log.d("KHY", "m_nTotalSize : " + m_nTotalSize);
				Log.d("KHY", "nTotalRecvSize : " + nTotalRecvSize);
				Log.d("KHY", "offset : " + offset);
				
				// 캐시데이터가 존재하고 파일다운로드를 다 받지 못하였을때 : 캐쉬 파일 등록
				if(fileDownliadInfoJSON != null && m_nTotalSize != nTotalRecvSize){
					Log.d("KHY", "파일다운로드를 다 완료하지 못했다. 캐쉬를 저장하자 : " + fileDownliadInfoJSON.toJSONString());
					if(FileManager.getInstance().setPrefFileidHeader(m_Context, strFileid, fileDownliadInfoJSON.toJSONString())){
						Log.d("KHY", "json : " + fileDownliadInfoJSON.toJSONString());
					}else{
						Log.d("KHY", "캐시 저장에 실패했다.");
					}
				}
				// 캐시데이터가 존재하고 파일다운로드를 받았을때 : 캐쉬 파일 제거
				else if(fileDownliadInfoJSON != null && m_nTotalSize == nTotalRecvSize){
					Log.d("KHY", "파일 다운로드를 완료 했다. 캐시를 제거하자");
					if(!FileManager.getInstance().removePrefFileidHeader(m_Context, strFileid)){
						Log.d("KHY", "캐시 제거에 실패했다.");
					}
				}
				
				// 사용자가 명시적으로 취소한거다 : 캐쉬 파일 제거
				if(isForceShutdown()){
					Log.d("KHY", "사용자가 명시적으로 취소한거다 캐쉬를 지워주자");
					if(!FileManager.getInstance().removePrefFileidHeader(m_Context, strFileid)){
						Log.d("KHY", "캐시 제거에 실패했다.");
					}					
				}
				
			}
			
		}
		// HTTP 송수신
		else{
			// existfiles is always sent, since strExistFiles starts as an empty string and is
			// never null. myemail is sent only when non-null, and offset only when non-zero.
			List<NameValuePair> list_PostParameter = new ArrayList<NameValuePair>();
	
			if(myEmail != null)
			  list_PostParameter.add(new BasicNameValuePair("myemail", myEmail));
			
			if(offset != 0)
			  list_PostParameter.add(new BasicNameValuePair("offset", offset + ""));
			
			if(strExistFiles != null)
			  list_PostParameter.add(new BasicNameValuePair("existfiles", strExistFiles));
			
			// Stored in the field before the request is made, so that shutdown can abort the
			// request or the body read.
			client = new DefaultHttpClient();
			
			HttpPost post = new HttpPost(strUrl);
	
			UrlEncodedFormEntity postentity = null;
			try {
				// Java platforms are required to support UTF-8, so this exception is not expected
				// here. If it occurred, the post would carry a null entity.
				postentity = new UrlEncodedFormEntity(list_PostParameter, "utf-8");
			} catch (UnsupportedEncodingException e) {
			}
	
			post.setEntity(postentity);
			
			long nTotalRecvSize = 0;
			
			int nIDX = 0;
			try {
				HttpResponse response = null;
				HttpEntity entity = null;
				response = client.execute(post);
				entity = response.getEntity();
				
				// Here the total is the body length from Content-Length, while START below still
				// reports the sum of the item sizes. If the header is absent, indexing the empty
				// header array throws into the generic catch.
				m_nTotalSize = Long.parseLong(response.getHeaders("Content-Length")[0].getValue());
				
				// UI에 전체 사이즈를 알려줌
				MultidownloadTaskProgress publishObj = new MultidownloadTaskProgress();
				publishObj.setFlag(PROGRESS_START);
				long nFileSize = 0;
				for(int i=0; i<list.size(); i++){
					nFileSize += list.get(i).getSize();
				}
				publishObj.setTotalSize(nFileSize);
				publishProgress(publishObj);
				
				Log.d("KHY", "m_nTotalSize : " + m_nTotalSize);
	
				long nSDCARDMemory  = 0;
				if(SDMemoryChecker.getInstance().isExternalStorage(m_Context, recvPath)){
					nSDCARDMemory = SDMemoryChecker.getInstance().getExternalFreeMemory(m_Context);
				}else{
					nSDCARDMemory = SDMemoryChecker.getInstance().getInternalFreeMemory(m_Context);
				}
					
				// The free-space check runs before the status check, so low storage is reported
				// even when the server answers with an error status.
				if(nSDCARDMemory < m_nTotalSize){
					throw new Exception(PROGRESS_ERROR_LOCALMEMORYLOW);
				}
	
				int statuscode = response.getStatusLine().getStatusCode();
				Log.d("KHY", "statuscode : " + statuscode);
				// Any status other than 200 becomes an exception whose message is a JSON object
				// with "code", plus "msg" for 250, 251 and 252. That JSON string is what the error
				// callback receives.
				if(statuscode != 200){
					JSONObject errorObj = new JSONObject();
					errorObj.put("code", statuscode);
					if(statuscode == 250){
						errorObj.put("msg", "non able storage");
					}else if(statuscode == 251){
						errorObj.put("msg", "server 오류");
					}else if(statuscode == 252){
						errorObj.put("msg", "server 오류");
					}
					throw new Exception(errorObj.toJSONString());
				}
	
				long tempOffset = 0;
				int nSuccessedFileCnt = 0;
				boolean isAppend = false;
				
				if(entity != null){
					// The body is read through a buffer of the caller's size. The same per-file
					// size limit as on the TCP path keeps reads inside each file.
					BufferedInputStream response2 = new BufferedInputStream(entity.getContent(), nBufSize);
	
					// 이어받기를 위한 캐쉬 파일 조회
					Log.d("KHY", "캐시파일을 확인하자");
					fileDownliadInfoJSON = FileManager.getInstance().getPrefFileidHeader(m_Context, strFileid);
					if(fileDownliadInfoJSON == null){
						Log.d("KHY", "캐시파일이 null이네...");
					}else{
						Log.d("KHY", "캐시 : " + fileDownliadInfoJSON.toJSONString());
					}
	
					nSuccessedFileCnt = 0;
					
					// 이어받기
					if(offset > 0){
						Log.d("KHY", "이어받기를 하자");
	
						// offset 이후에 계산을 해야 할것임
						tempOffset = offset;
						for(int i=0; i<list.size(); i++){
							if(list.get(i).getSize() > tempOffset){
								break;
							}
	
							// 정상적으로 성공한 애들 카운트~
							nSuccessedFileCnt ++;
								
							tempOffset -= list.get(i).getSize();
						}
					}
					
					Log.d("KHY", "이번에 받아야 할 파일 사이즈 : " + m_nTotalSize);
					Log.d("KHY", "이전까지 받았던 사이즈 : " + offset);
					Log.d("KHY", "전체 사이즈 : " + (m_nTotalSize + offset));
					Log.d("KHY", "전체 오프셋이 " + offset + "이므로 " + nSuccessedFileCnt + "번째의 " + tempOffset + "부터 파일을 받자");
					
					boolean isError = false;
					MultidownloadTaskProgress progress = new MultidownloadTaskProgress();
					for (int i = nSuccessedFileCnt; i < list.size() && (isError == false); i++) {
						nIDX = i;
						String strDirpath = "";
						
						strDirpath = recvPath + "/" + list.get(i).getName();
						
						long nRecvSize = 0;
						long filePointer = 0;
						isAppend = false;
						
						try{
							// 이어받기를 해야 할 파일 이라면 이어받기를 하자
							filePointer = skipList.get(nIDX);
							if(filePointer > 0){
								isAppend = true;
							}else{
								isAppend = false;
							}
						}catch(Exception ex){
							
						}
						
						if(isAppend){
							strCurrentSavePath = strDirpath;
						}else{
							strCurrentSavePath = FileManager.getRenameFileSavePath(recvPath + "/" + list.get(i).getName());
						}
						long size = list.get(i).getSize();
						
						// 이어받기 사이즈가 회신 된경우는 그 위치부터 읽어들이자
						nTotalRecvSize    += filePointer;
						nRecvSize  += filePointer;
						progress = new MultidownloadTaskProgress();
						
						progress.setFlag(PROGRESS_DOWNLOADING);
						progress.setIdx(nIDX);
						progress.setTotal(list.size());
						progress.setTarget(list.get(nIDX).getName());
						progress.setCurrentSize(nTotalRecvSize + offset);
						progress.setTotalSize(m_nTotalSize + offset);
						publishProgress(progress);
	
						// The read size is restored from the parameters for every file, so the
						// 1000-byte size set for a jump only affects the file that set it.
						nBufSize = params[0].getBufsize();
						String str_uri = SharedPreferenceUtil.getInstance().getMobileDefaultUri(m_Context);
						BufferedOutputStream fos = null;
						OutputStream os = null;
	
						if(str_uri != null){
							Uri uri = Uri.parse(str_uri);
							DocumentFile pickedDir = DocumentFile.fromTreeUri(m_Context, uri);
							String fileName = strCurrentSavePath.replace(SharedPreferenceUtil.getInstance().getMobileDefaultPath(m_Context), "").replace("/", "");
	
							File file2 = new File(strCurrentSavePath);
							if(file2.exists()){
								pickedDir = DocumentUtil.getDocumentFile(m_Context, strCurrentSavePath);
								// 이어받기
								if(isAppend){
									os = m_Context.getContentResolver().openOutputStream(pickedDir.getUri(), "wa");
									if(filePointer == file2.length()){
										jumpCnt ++;
										nBufSize = 1000;
									}
								}else{
									os = m_Context.getContentResolver().openOutputStream(pickedDir.getUri(), "wt");
								}										
							}else{
								pickedDir = pickedDir.findFile("FlyingFile");
								pickedDir = pickedDir.createFile("*/*", fileName);
								os = m_Context.getContentResolver().openOutputStream(pickedDir.getUri());
							}
						}else{
							File file2 = new File(strCurrentSavePath);
							FileOutputStream fileOutputStream;
							// 이어받기
							if(isAppend){
								fileOutputStream = new FileOutputStream(file2, true);
								if(filePointer == file2.length()){
									jumpCnt ++;
									nBufSize = 1000;
								}
							}else{
								fileOutputStream = new FileOutputStream(file2);
							}								
							fos = new BufferedOutputStream(fileOutputStream, nBufSize);
						}
						
						long needSize = 0;	
						int cnt = 0;
						// The chunk buffer is allocated after the read size may have been lowered
						// to 1000, so buffer and read limit always match on this path.
						byte[] buf = new byte[nBufSize];
						int realBufSize = 0;
						
						while(true){
							int numBytesRead = 0;
							
							needSize = size-(nRecvSize+tempOffset);
							if(needSize > nBufSize){
								realBufSize = nBufSize;
							}else{
								realBufSize = (int)needSize;
							}
							
							// 파일 크기의 마지막 시점을 맞추기 위해 데이터를 떨어냄
							numBytesRead = response2.read(buf, 0, realBufSize);
							
							nTotalRecvSize    += numBytesRead;
							nRecvSize  += numBytesRead;
							
							if(numBytesRead > 0){
								if(fos != null){
									fos.write(buf, 0, numBytesRead);
								}else if(os != null){
									os.write(buf, 0, numBytesRead);
								}
	
								// 캐쉬 파일 적용
								if(fileDownliadInfoJSON != null){
									fileDownliadInfoJSON.put("offset", (nTotalRecvSize + offset));
									fileDownliadInfoJSON.put("lastfilepath", strCurrentSavePath);
								}
	
								if(fos != null){
									fos.flush();
								}else if(os != null){
									os.flush();
								}
	
								if(realBufSize == 0){
									nSuccessedFileCnt ++;
								}
								
								if((cnt != (int)(System.currentTimeMillis()/100)) || nTotalRecvSize == m_nTotalSize){
									progress = new MultidownloadTaskProgress();
									progress.setFlag(PROGRESS_DOWNLOADING);
									progress.setIdx(nIDX);
									progress.setTotal(list.size());
									progress.setTarget(list.get(nIDX).getName());
									progress.setCurrentSize(nTotalRecvSize + offset);
									progress.setTotalSize(m_nTotalSize + offset);
									publishProgress(progress);
								}
								cnt = (int)(System.currentTimeMillis()/100);
								
								if((size-nRecvSize-tempOffset) > 0){
									continue;			
								}
							}else{
								// stream이 끊겼으면 다음 파일이 아니다.
								if(needSize != 0){
									isError = true;
								}
							}
	
							if(fos != null){
								fos.flush();
								fos.close();
							}else if(os != null){
								os.flush();
								os.close();
							}
	
							break;
						}
						
						// 임시 오프셋을 다썼으니 초기화 해주자
						tempOffset = 0;
						
						if((size-(nRecvSize+tempOffset)) == 0){
							progress = new MultidownloadTaskProgress();
							progress.setFlag(PROGRESS_FILECOMPLETE);
							String strStoredPath = strCurrentSavePath.toString();
							progress.setTarget(strStoredPath);
							publishProgress(progress);
						}
					}

					// 오류 또는 중간에 취소되었을때
					if(nTotalRecvSize != m_nTotalSize){
						throw new Exception();
					}
	
					progress = new MultidownloadTaskProgress();
					progress.setFlag(PROGRESS_FINISH);
					progress.setIdx(nIDX);
					progress.setTotal(list.size());
					progress.setTarget(list.get(nIDX).getName());
					progress.setCurrentSize(nTotalRecvSize + offset);
					progress.setTotalSize(m_nTotalSize + offset);
					publishProgress(progress);

					// After a complete body the stream is closed and the connection manager shut
					// down. The client field stays set, so a later shutdown call still targets it.
					response2.close();
					client.getConnectionManager().shutdown();
				}else{
					throw new Exception();
				}
				
			}catch (SocketTimeoutException e2) {
				Log.d("KHY", "error msg : " + e2.toString());
				Log.d("KHY", "exception : " + e2.getMessage());
				MultidownloadTaskProgress publishObj = new MultidownloadTaskProgress();
				publishObj.setFlag(PROGRESS_ERROR);
				publishObj.setMsg(PROGRESS_ERROR_TIMEOUT);
				publishProgress(publishObj);
				Log.d("KHY", "예외");
				if(client != null){
					client.getConnectionManager().shutdown();
				}
				
			}catch (UnknownHostException e3) {
				Log.d("KHY", "error msg : " + e3.toString());
				MultidownloadTaskProgress publishObj = new MultidownloadTaskProgress();
				publishObj.setFlag(PROGRESS_ERROR);
				publishObj.setMsg(PROGRESS_ERROR_UNKNOWNHOST);
				publishProgress(publishObj);
				Log.d("KHY", "예외");
				if(client != null){
					client.getConnectionManager().shutdown();
				}
				
			}catch (Exception e) {
				Log.d("KHY", "error msg : " + e.toString());
				Log.d("KHY", "exception : " + e.getMessage());
				MultidownloadTaskProgress publishObj = new MultidownloadTaskProgress();
				publishObj.setFlag(PROGRESS_ERROR);
				String strObj = e.getMessage();
				publishObj.setMsg(strObj);
				publishProgress(publishObj);
				Log.d("KHY", "예외");
				if(client != null){
					client.getConnectionManager().shutdown();
				}
			}
	
			if(fileDownliadInfoJSON == null){
				Log.d("KHY", "캐시 파일이 null 이다");
			}else{
				Log.d("KHY", "캐시 파일이 null 이 아니다.");
			}
			
			// On this path, completion means the received count reached the Content-Length, and
			// the header is then removed. A cancel removes it even when it was incomplete.
			if(!isRealtime){
				Log.d("KHY", "m_nTotalSize : " + m_nTotalSize);
				Log.d("KHY", "nTotalRecvSize : " + nTotalRecvSize);
				Log.d("KHY", "offset : " + offset);
				
				// 캐시데이터가 존재하고 파일다운로드를 다 받지 못하였을때 : 캐쉬 파일 등록
				if(fileDownliadInfoJSON != null && m_nTotalSize != nTotalRecvSize){
					Log.d("KHY", "파일다운로드를 다 완료하지 못했다. 캐쉬를 저장하자 : " + fileDownliadInfoJSON.toJSONString());
					if(FileManager.getInstance().setPrefFileidHeader(m_Context, strFileid, fileDownliadInfoJSON.toJSONString())){
						Log.d("KHY", "json : " + fileDownliadInfoJSON.toJSONString());
					}else{
						Log.d("KHY", "캐시 저장에 실패했다.");
					}
				}
				// 캐시데이터가 존재하고 파일다운로드를 받았을때 : 캐쉬 파일 제거
				else if(fileDownliadInfoJSON != null && m_nTotalSize == nTotalRecvSize){
					Log.d("KHY", "파일 다운로드를 완료 했다. 캐시를 제거하자");
					if(!FileManager.getInstance().removePrefFileidHeader(m_Context, strFileid)){
						Log.d("KHY", "캐시 제거에 실패했다.");
					}
				}
				
				// 사용자가 명시적으로 취소한거다 : 캐쉬 파일 제거
				if(isForceShutdown()){
					Log.d("KHY", "사용자가 명시적으로 취소한거다 캐쉬를 지워주자");
					if(!FileManager.getInstance().removePrefFileidHeader(m_Context, strFileid)){
						Log.d("KHY", "캐시 제거에 실패했다.");
					}					
				}
				
			}
		}
		
		
		// The result is always null; the outcome was already delivered through FINISH or ERROR
		// progress.
		return null;
	}
}
