/*
 * Receives files that a PC pushes to this device, over a relay-server TCP socket, a direct TCP
 * socket or the service's RUDP socket, and writes them to plain files or to SAF storage. run()
 * connects and sends a two-byte type/flag handshake. It then reads the encryption byte and, from
 * protocol version 2, trades the auto-send flag and a resume index. Next it reads a file count and
 * loops over entries. processStep1Read parses each header; folders are created and acknowledged;
 * files go through a size check, an optional resume handshake (processStep2Send,
 * processStep3Receive), output opening (processStep4Send, with processStep5Send as the SAF route)
 * and receiveFile. The streams, socket and strFilePathResult are shared fields; error paths
 * generally call processSocketError and then processThreadExit before returning.
 */
package velvato.jiran.com.flyingfile.pctransfer.job;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.UUID;

import velvato.jiran.com.flyingfile.config.FileTransfer;
import velvato.jiran.com.flyingfile.dialog.FileProgressDialog;
import velvato.jiran.com.flyingfile.dialog.FileStorageTransfer;
import velvato.jiran.com.flyingfile.fileid.http.TcpUtil;
import velvato.jiran.com.flyingfile.model.DomainFileInfo;
import velvato.jiran.com.flyingfile.model.TcpConnectDomain;
import velvato.jiran.com.flyingfile.pctransfer.service.BackgroundService;
import velvato.jiran.com.flyingfile.pctransfer.udp.UDP;
import velvato.jiran.com.flyingfile.util.AutoSendingUtil;
import velvato.jiran.com.flyingfile.util.DocumentUtil;
import velvato.jiran.com.flyingfile.util.FileManager;
import velvato.jiran.com.flyingfile.util.FileTypeUtil;
import velvato.jiran.com.flyingfile.util.Log;
import velvato.jiran.com.flyingfile.util.PermissionUtil;
import velvato.jiran.com.flyingfile.util.SDMemoryChecker;
import velvato.jiran.com.flyingfile.util.SharedPreferenceUtil;
import velvato.jiran.com.flyingfile.util.TcpConnectUtil;
import velvato.jiran.com.flyingfile.util.UnitTransfer;
import velvato.jiran.com.velvato.MyApplication;

//file receive JOB
@SuppressLint({"SimpleDateFormat", "NewApi"}) @SuppressWarnings("ResultOfMethodCallIgnored")
public class FileReceiveJobRequestPC extends FileTransfer implements Runnable {
	// Header type byte meaning the path that follows is a full save path; processStep1Read uses it
	// unchanged and then reads an 8-byte size.
	public static final int TYPE_FILESOCKET_REQUESTFROM_AGENT__REQUEST_FILEINFO_FILEPATH_RECVFILE = 100;
	// Header type byte meaning the path that follows is relative; processStep1Read prefixes it
	// with the received-storage folder before reading the 8-byte size.
	public static final int TYPE_FILESOCKET_REQUESTFROM_AGENT__REQUEST_FILEINFO_FILENAME_RECVFILE = 101;
	// Path actually opened for the current file, set by processStep4Send and reset to null when it
	// replies with a failing status; processStep5Send, the media-scan broadcast and run's check
	// for a missing SAF stream all read it.
	private String strFilePathResult;
	// Set from the one-byte handshake reply (1 means true, any other value false) and handed to
	// receiveFile for every file.
	private boolean isCrypt = false;
	/** 파일정보 수신 테스트 플래그 */
	boolean bTcpRes = false;
	// Start time for the per-step timing logs in run.
	private long nTempMSecond = 0;
	private HashMap<String, String> folderRenameMap = null;

	// Connection settings; isServerRelay() picks the transport, and the host, port and session
	// names come from here.
	private TcpConnectDomain param = null;
	// Created only for the two TCP transports and left null for RUDP, so every use sits behind an
	// isServerRelay check.
	private Socket socket = null;
	private BackgroundService service = null;
	// Key under which the TCP socket is registered with the service; closeTCPSocket uses it to
	// tear the socket down.
	private String mSessionName = null;
	// Resume index sent to the PC on protocol version 2 and up; each success stores i + 1 +
	// nRevIndex so a later session can continue from there.
	private int nRevIndex = 0;
	// Both streams wrap the active transport with 256 KB buffers; processSocketError closes them
	// and sets them back to null.
	private BufferedInputStream bis = null;
	private BufferedOutputStream bos = null;
	// True when the PC's version-2 byte equals 1; only then does a stored jump path replace the
	// save path for resuming.
	boolean isAutoSend;

	// Both transfer counters start at zero so totals count only this job.
	public FileReceiveJobRequestPC(BackgroundService service, TcpConnectDomain param) {
		super(service);
		this.service = service;
		this.param = param;
		setTransferData(0);
		setTransferTotalData(0);
	}

	// Runs the whole receive job on its own thread: transport setup, handshake, the per-entry
	// loop, then teardown. Every exit, success or failure, ends through processThreadExit.
	@Override
	public void run() {
		Log.print("파일 받기 쓰레드 시작");
		// Only the RUDP transport announces the start to the listener here.
		if (service.getWitPCFragmentListener() != null) {
			if (param.isServerRelay() == UDP.METHOD_OF_RUDP) {
				Log.print("파일 받기 쓰레드 시작 이벤트 전송");
				service.getWitPCFragmentListener().onStartFileDownloadOnAgent();
			}
		}
		
		// A progress dialog still on screen is closed; any exception from dismiss is ignored so
		// the job still runs.
		if(FileProgressDialog.instance != null && FileProgressDialog.instance.isShowing()) {
			try {
				FileProgressDialog.instance.dismiss();
			} catch (Exception e) {
				
			}
		}

		// TCP transports need a fresh socket registered with the service; without a session name
		// in param, a random UUID with its dashes removed (32 hex characters) is used.
		if (param.isServerRelay() != UDP.METHOD_OF_RUDP) {
			socket = new Socket();
			if (param.getStrSessionName() == null) {
				mSessionName = UUID.randomUUID().toString();
				mSessionName = mSessionName.replace("-", "");
			}else {
				mSessionName = param.getStrSessionName();
			}
			service.putSocketMap(mSessionName, socket);
		}
		// Relay mode connects to the fixed relay host with a 120000 ms (two minute) timeout, then
		// findSession must match param's session name before any payload flows.
		if (param.isServerRelay() == UDP.METHOD_OF_ASYNC_TCP_SOCKET) {
			InetSocketAddress addr = new InetSocketAddress(UDP.VALUE_OF_RELAYSERVER_HOST, UDP.VALUE_OF_RELAYSERVER_TCPPORT);
			try {
				socket.connect(addr, 120000);
				bis = new BufferedInputStream(socket.getInputStream(), 256 * 1024);
				bos = new BufferedOutputStream(socket.getOutputStream(), 256 * 1024);
			} catch (Exception e) {
				processSocketError(e);
				processThreadExit();
				service.closeTCPSocket(mSessionName);
				e.printStackTrace();
				return;
			}
			boolean res = TcpConnectUtil.getInstance().findSession(bis, bos, param.getSessionName());
			// A false result from findSession takes the same teardown path as a failed connect.
			if (socket == null || !res) {
				processSocketError(null);
				processThreadExit();
				service.closeTCPSocket(mSessionName);
				return;
			}
			Log.print("서버경유 소켓 커넥트 성공");
		} else if (param.isServerRelay() == UDP.METHOD_OF_DIRECT_TCP_SOCKET) {
			// Direct mode connects straight to the host and port in param, with the same
			// two-minute connect timeout.
			try {
				InetSocketAddress addr = new InetSocketAddress(param.getHost(), param.getPort());
				socket.connect(addr, 120000);
				bis = new BufferedInputStream(socket.getInputStream(), 256 * 1024);
				bos = new BufferedOutputStream(socket.getOutputStream(), 256 * 1024);
			} catch (Exception e) {
				processSocketError(e);
				processThreadExit();
				service.closeTCPSocket(mSessionName);
				e.printStackTrace();
				return;
			}
			Log.print("직접연결 소켓 커넥트 성공");
		} else {
			try {
				// RUDP reuses the service's socket, which must have init() and then initStream()
				// called before its streams are wrapped.
				if (service.getRudpSocket() != null) {
					service.getRudpSocket().init();
					service.getRudpSocket().initStream();
					bis = new BufferedInputStream(service.getRudpSocket().getInputStream(), 256 * 1024);
					bos = new BufferedOutputStream(service.getRudpSocket().getOutputStream(), 256 * 1024);
				}
			} catch (Exception e) {
				processSocketError(e);
				processThreadExit();
				e.printStackTrace();
				return;
			}
			Log.print("직접연결 소켓 커넥트 성공");
		}

		// A 120 second read timeout on TCP makes a stalled peer raise an exception in a blocking
		// read instead of hanging the thread.
		if (param.isServerRelay() != UDP.METHOD_OF_RUDP) {
			try {
				socket.setSoTimeout(120000);
			} catch (Exception e) {
				processSocketError(e);
				processThreadExit();
				service.closeTCPSocket(mSessionName);
				e.printStackTrace();
				return;
			}
		}
		// 파일서버를 사용하는 경우
		boolean isUsingFileid = FileStorageTransfer.getInstance().isUseFileTransfer();
		// 소켓스트림상 사용할 Type 및 업무유형 플래그
		byte[] bType = new byte[1];
		// The handshake type byte is 'x'; the flag that follows is 'T' when the file-server mode
		// is on and 'F' otherwise.
		bType[0] = 'x';
		byte[] bFlag = new byte[1];
		Log.d("KHY", "FileReceiveJobRequestPC isUsingFileid: " + isUsingFileid);
		bFlag[0] = isUsingFileid == true ? (byte) 'T' : (byte) 'F';

		// type && flag 전송 후 암호화 여부 수신
		try {
			// Writes the two bytes, for example 'x','F', flushes, then blocks for one reply byte;
			// a failed recv is turned into an exception so it reaches the common error path.
			ByteBuffer bBuf = ByteBuffer.allocate(bType.length + bFlag.length);
			bBuf.put(bType);
			bBuf.put(bFlag);
			bos.write(bBuf.array(), 0, bBuf.array().length);
			bos.flush();
			byte[] bCrypt = new byte[1];
			bTcpRes = new TcpUtil().recv(bCrypt.length, bis, bCrypt);
			if (bTcpRes) {
				isCrypt = (bCrypt[0] == 1 ? true : false);
				Log.d("KHY", "[FileReceiveJobRequestPC] isCrypt : " + isCrypt);
			} else {
				throw new Exception();
			}
		} catch (Exception e) {
			processSocketError(e);
			processThreadExit();
			if (param.isServerRelay() != UDP.METHOD_OF_RUDP) {
				service.closeTCPSocket(mSessionName);
			}
			e.printStackTrace();
			return;
		}

		// 일반통신 수행시
		if (isUsingFileid == false) {
			// pc -> agent 자동전송 여부 수신 및 이어받을 index 전송
			try {
				// Only version-2 peers send the auto-send byte. When it is not 1, the stored index
				// is cleared before reading, so nRevIndex becomes the fresh stored value, which is
				// then sent back as 4 bytes. Errors in this exchange are swallowed by the empty
				// catch, and the job still goes on to read the file count.
				if (service.getSessionInformation().getUdpVersion() >= 2) {

					byte[] bAutoSend = new byte[1];
					bTcpRes = new TcpUtil().recv(bAutoSend.length, bis, bAutoSend);
					if (bTcpRes) {
						isAutoSend = (bAutoSend[0] == (byte) 1 ? true : false);

						if (service != null && service.getSelectedAgentInfo() != null
								&& service.getSelectedAgentInfo().getStrMac() != null) {

							if (!isAutoSend) {
								AutoSendingUtil.getInstance().removePCReceiveIdx(service,
										service.getSelectedAgentInfo().getStrMac());
							}
							nRevIndex = AutoSendingUtil.getInstance().getPCReceiveFailIdx(service,
									service.getSelectedAgentInfo().getStrMac());
						}
						Log.i("시스템으로 보낸 index : ", nRevIndex + "," + isAutoSend);
						byte[] bRevIndex = UnitTransfer.getInstance().intToByteArray(nRevIndex);
						bos.write(bRevIndex, 0, bRevIndex.length);
						bos.flush();
					} else {
						throw new Exception();
					}
				}
			} catch (Exception e) {
			}

			// The stored send and receive lists for this agent's MAC are cleared before the new
			// batch starts.
			if (service != null && service.getSelectedAgentInfo() != null
					&& service.getSelectedAgentInfo().getStrMac() != null) {
				AutoSendingUtil.getInstance().setSendList(service, service.getSelectedAgentInfo().getStrMac(), null);
				AutoSendingUtil.getInstance().setReceiveList(service, service.getSelectedAgentInfo().getStrMac(), null);
			}
			int nFileCnt = 0;
			byte[] bFileCnt = new byte[4];
			try {
				bTcpRes = new TcpUtil().recv(bFileCnt.length, bis, bFileCnt);
				if (!bTcpRes) {
					throw new Exception();
				}
			} catch (Exception e) {
				processSocketError(e);
				processThreadExit();
				if (param.isServerRelay() != UDP.METHOD_OF_RUDP) {
					service.closeTCPSocket(mSessionName);
				}
				e.printStackTrace();
				return;
			}
			// The 4-byte count is big-endian, e.g. 00 00 00 03 gives 3; it only feeds the progress
			// callback and the last-file check, not the loop bound.
			nFileCnt = UnitTransfer.getInstance().byteArrayToInt(bFileCnt, ByteOrder.BIG_ENDIAN);
			Log.d("KHY", "FileReceiveJobRequestPC nFileCnt: " + nFileCnt);
			// The loop has no count bound: it runs while the connection is open and ends by return
			// when a header read fails. i counts files only, since folder entries undo their
			// increment.
			for (int i = 0; isClientConnect(); ++i) {
				Log.d("KHY", "FileReceiveJobRequestPC i: " + i);
				DomainFileInfo fileInfo = null;
				try {
					nTempMSecond = System.currentTimeMillis();
					fileInfo = processStep1Read(bis);
					Log.d("KHY", "[run] processStep1Read : " + (System.currentTimeMillis() - nTempMSecond) + "ms");
				} catch (Exception e) {
					e.printStackTrace();
					Log.d("KHY", "processSocketError 수행시키는 구간");
					Log.d("KHY", "ExceptionMsg_005 : " + e.getLocalizedMessage());
					Log.d("KHY", "ExceptionMsg_001 : " + e.toString());
					// On RUDP a header read failure skips processSocketError, so the streams are
					// not closed here; processThreadExit still finishes the RUDP socket.
					if (param.isServerRelay() != UDP.METHOD_OF_RUDP) {
						processSocketError(e);
					}
					processThreadExit();
					service.closeTCPSocket(mSessionName);
					e.printStackTrace();
					return;
				}

				// Folder entry: the folder is created if missing and a two-byte reply follows,
				// 0xBF then 1 if it exists or was created, 0 if mkdirs failed; e.g. an existing
				// folder gives {0xBF, 1}.
				if (fileInfo.isDirectory()) {
					String	strPath = fileInfo.getStrFileSavePath();
					File file = new File(strPath);
					byte[] bFolderResType = new byte[1];
					bFolderResType[0] = (byte) 0xBF;
					byte[] bFolderRes = new byte[1];
					if (!file.exists()) {
						if (mkdirs(service, file)) {
							bFolderRes[0] = 1;
						} else {
							bFolderRes[0] = 0;
						}
					} else {
						bFolderRes[0] = 1;
					}
					// After a successful reply, the hidden i-- means a folder does not use up a
					// file index, so the next file reuses the same i.
					try {
						ByteBuffer bb = ByteBuffer.allocate(bFolderResType.length + bFolderRes.length);
						bb.put(bFolderResType);
						bb.put(bFolderRes);
						bos.write(bb.array(), 0, bb.array().length);
						bos.flush();
						// 폴더는 파일 개수에 포함하지 않음
						i--;
					}catch (Exception e){
						processSocketError(e);
						processThreadExit();
						if(param.isServerRelay()!=UDP.METHOD_OF_RUDP){
							service.closeTCPSocket(mSessionName);
						}
						e.printStackTrace();
						return;
					}
				} else {
					// A zero-length regular file sitting where the parent folder should be is
					// deleted first, so mkdirs can create the folder in its place.
					String strPath = fileInfo.getStrFileSavePath();
					File parent = new File(strPath).getParentFile();

					if (parent != null) {
						if (parent.exists() && !parent.isDirectory()) {
							if (parent.length() == 0) {
								parent.delete();
							}
						}
						if (!parent.exists()) {
							mkdirs(service, parent);
						}
					}

					String strSavePath = fileInfo.getStrFileSavePath();
					File file = new File(strSavePath);
					String autoSendingPath = null;
					FileOutputWrapper fosWrapper = new FileOutputWrapper();

					// nFileLen is the local size at the save path, 0 when no file exists. On
					// version 2 with auto-send and a stored jump path, file and nFileLen switch to
					// that earlier output file, so resuming continues the renamed copy.
					long nFileLen = file.length();
					if (service.getSessionInformation().getUdpVersion() >= 2) {
						if (service != null && service.getSelectedAgentInfo() != null
								&& service.getSelectedAgentInfo().getStrMac() != null) {

							if (AutoSendingUtil.getInstance().getPCRecvJump(service,
									service.getSelectedAgentInfo().getStrMac(), fileInfo.getStrFileSavePath()) != null) {

								if (isAutoSend) {
									autoSendingPath = AutoSendingUtil.getInstance().getPCRecvJump(service,
											service.getSelectedAgentInfo().getStrMac(),
											fileInfo.getStrFileSavePath());
									nFileLen = new File(autoSendingPath).length();
									file = new File(autoSendingPath);
								}
							}
						}
					}
					// Writes from offset 0 with no resume handshake when the local file is larger
					// than the incoming one, or the same size and the duplicate setting is not
					// JUMP. Otherwise (smaller, including a missing file of length 0, or equal
					// under JUMP) it resumes: incoming 1000 bytes over a local 400 sends 400 in
					// step 2.
					if ((fileInfo.getnFileSize() < file.length())
							|| (fileInfo.getnFileSize() == file.length() && SharedPreferenceUtil.getInstance()
									.getDuplication(service) != SharedPreferenceUtil.EDuplication.JUMP.ordinal())) {
						try {
							nTempMSecond = System.currentTimeMillis();
							// A non-null FileOutputStream means a plain file. Null with
							// strFilePathResult set means the SAF route, so processStep5Send opens
							// it through the content resolver, and a second null is an error. Null
							// with the path cleared means a failure status was already sent, and
							// the file is skipped.
							FileOutputStream fos = processStep4Send(bos, fileInfo, 0, null);
							if (fos != null) {
								fosWrapper.setFos(fos);
							} else {
								OutputStream os = processStep5Send(fileInfo, 0);
								if (os != null) {
									fosWrapper.setFos(os);
								} else if (strFilePathResult != null) {
									throw new IOException("SAF output stream open failed");
								}
							}
							Log.d("KHY", "[run] processStep4send : " + (System.currentTimeMillis() - nTempMSecond) + "ms");
						} catch (IOException e) {
							Log.output("FileTransfer.txt", "processSocketError 수행시키는 구간");
							Log.output("FileTransfer.txt", "ExceptionMsg_010 : " + e.getLocalizedMessage());
							Log.output("FileTransfer.txt", "ExceptionMsg_001 : " + e.toString());
							processSocketError(e);
							processThreadExit();
							if (param.isServerRelay() != UDP.METHOD_OF_RUDP) {
								service.closeTCPSocket(mSessionName);
							}
							e.printStackTrace();
							return;
						}
					} else {
						try {
							nTempMSecond = System.currentTimeMillis();
							Log.d("KHY", "FileReceiveJobRequestPC nFileLen: " + isUsingFileid + ", nFileLen" + nFileLen);
							processStep2Send(bos, nFileLen);
							Log.d("KHY", "[run] processStep2Send : " + (System.currentTimeMillis() - nTempMSecond) + "ms");
						} catch (IOException e) {
							Log.output("FileTransfer.txt", "processSocketError 수행시키는 구간");
							Log.output("FileTransfer.txt", "ExceptionMsg_007 : " + e.getLocalizedMessage());
							Log.output("FileTransfer.txt", "ExceptionMsg_001 : " + e.toString());
							processSocketError(e);
							processThreadExit();
							if (param.isServerRelay() != UDP.METHOD_OF_RUDP) {
								service.closeTCPSocket(mSessionName);
							}
							e.printStackTrace();
							return;
						}

						// Offset the PC will resume from; processStep3Receive yields 0 unless the
						// reply type is 'n'.
						long nFilePointer = 0;
						try {
							nTempMSecond = System.currentTimeMillis();
							nFilePointer = processStep3Receive(bis);
							Log.d("KHY", "[run] processStep3Read : " + (System.currentTimeMillis() - nTempMSecond) + "ms");
							fileInfo.setnFilePointer(nFilePointer);
						} catch (IOException e) {
							Log.output("FileTransfer.txt", "processSocketError 수행시키는 구간");
							Log.output("FileTransfer.txt", "ExceptionMsg_008 : " + e.getLocalizedMessage());
							Log.output("FileTransfer.txt", "ExceptionMsg_001 : " + e.toString());
							processSocketError(e);
							processThreadExit();
							if (param.isServerRelay() != UDP.METHOD_OF_RUDP) {
								service.closeTCPSocket(mSessionName);
							}
							e.printStackTrace();
							return;
						}
						try {
							nTempMSecond = System.currentTimeMillis();
							// Passing autoSendingPath makes the append reopen the same earlier
							// file that supplied nFileLen.
							FileOutputStream fos = processStep4Send(bos, fileInfo, nFilePointer, autoSendingPath);

							if (fos != null) {
								fosWrapper.setFos(fos);
							} else {
								OutputStream os = processStep5Send(fileInfo, nFilePointer);
								if (os != null) {
									fosWrapper.setFos(os);
								} else if (strFilePathResult != null) {
									throw new IOException("SAF output stream open failed");
								}
							}
							Log.d("KHY", "[run] processStep4Send : " + (System.currentTimeMillis() - nTempMSecond) + "ms");
						} catch (IOException e) {
							Log.output("FileTransfer.txt", "processSocketError 수행시키는 구간");
							Log.output("FileTransfer.txt", "ExceptionMsg_009 : " + e.getLocalizedMessage());
							Log.output("FileTransfer.txt", "ExceptionMsg_001 : " + e.toString());
							processSocketError(e);
							processThreadExit();
							if (param.isServerRelay() != UDP.METHOD_OF_RUDP) {
								service.closeTCPSocket(mSessionName);
							}
							e.printStackTrace();
							return;
						}
					}
					// receiveFile runs only when an output stream was opened; a skipped file adds
					// nothing to the progress totals.
					if (fosWrapper.getFos() != null) {
						int nResult;
						try {
							nTempMSecond = System.currentTimeMillis();

							// In relay mode the per-file counter is reset before each file, so
							// after a success addTransferTotalData adds only that file's bytes.
							if (service.getSessionInformation().getMessageParam().isServerrelay() == UDP.METHOD_OF_ASYNC_TCP_SOCKET) {
								setTransferData(0);
								Log.d("KHY", "[run] 파일 하나당 전송 패킷 량 초기화 : getTransferData() : " + getTransferData());
								Log.d("KHY", "[run] 파일 하나당 전송 패킷 량 초기화 : getTransferTotalData() : " + getTransferTotalData());
							}

							Log.output("FileTransfer.txt", "[FileReceiveJobRequestPC.run_001] 파일경로 : " + fileInfo.getStrFileSavePath());

							// Judging by the log labels below, result 1 is a local IO error, 2 a
							// remote storage shortage, 3 success and 4 an unknown error.
							nResult = receiveFile(i, fosWrapper, bis, true, isCrypt);

							Log.d("KHY", "[run] receiveFile : " + (System.currentTimeMillis() - nTempMSecond) + "ms");
						} catch (Exception e) {
							Log.print("TCP 소켓 Exception : " + e.getMessage());
							e.printStackTrace();
							Log.d("KHY", "파일경로 : " + strFilePathResult);
							// A reset connection (ECONNRESET or "Connection reset by peer") counts
							// as a cancel and closes the output stream first; both kinds of
							// failure then tear the job down and return.
							if ((e.getMessage() != null && e.getMessage().contains("ECONNRESET")) ||
									(e.getMessage() != null && e.getMessage().equals("Connection reset by peer"))) {
								Log.d("KHY", "취소");
								try {
									fosWrapper.getFos().close();
								} catch (Exception e1) {
									e1.printStackTrace();
								}
								Log.e("eee", "명시적 취소.");
							} else {
								Log.d("KHY", "소켓 에러");
							}

							Log.d("KHY", "[run] e.getMessage() : " + e.getMessage());
							Log.output("FileTransfer.txt", "processSocketError 수행시키는 구간");
							Log.output("FileTransfer.txt", "ExceptionMsg_011 : " + e.getLocalizedMessage());
							Log.output("FileTransfer.txt", "ExceptionMsg_001 : " + e.toString());

							processSocketError(e);
							processThreadExit();
							if (param.isServerRelay() != UDP.METHOD_OF_RUDP) {
								service.closeTCPSocket(mSessionName);
							}
							return;
						}
						Log.print("receiveFile 종료");
						// Results 1 and 4 report the renamed path as failed and move on; result 2
						// moves on with no callback. continue also skips the last-file index
						// cleanup below.
						if (nResult == 1) {
							Log.print("RECV_ERROR_LOCAL_IO_ERROR");
							Log.d("KHY", "[run] receiveFile is fail");
							callbackFileTransferFail(fileInfo.getRenameFileSavePath());
							continue;
						} else if (nResult == 2) {
							// 연결된 디바스의 용량부족에 따른 수신실패
							Log.print("RECV_ERROR_REMOTE_IO_ERORR");
							continue;
						} else if (nResult == 4) {
							Log.print("RECV_ERROR_UNKNOWN");
							Log.d("KHY", "[run] receiveFile is fail");
							callbackFileTransferFail(fileInfo.getRenameFileSavePath());
							continue;
						} else if (nResult == 3) {
							Log.print("RECV_SUCCESS" + i);
							if (service.getSessionInformation().getUdpVersion() >= 2) {
								if (service != null && service.getSelectedAgentInfo() != null
										&& service.getSelectedAgentInfo().getStrMac() != null) {

									AutoSendingUtil.getInstance().putPCReceiveFailIdx(service,
											service.getSelectedAgentInfo().getStrMac(), i + 1 + nRevIndex);
								}
							}

							callbackFileTransferInfo(i, nFileCnt, 0, 0, fileInfo.getRenameFileSavePath());
							service.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
									.parse("file://" + strFilePathResult)));
							addTransferTotalData(getTransferData());
							Log.d("KHY", "[run] 파일 하나당 전송 패킷 량 초기화 : getTransferData() : " + getTransferData());
							Log.d("KHY", "[run] 파일 하나당 전송 패킷 량 초기화 : getTransferTotalData() : " + getTransferTotalData());
						}
						if (service.getSessionInformation().getUdpVersion() >= 2) {
							// After the file at index nFileCnt - 1 completes, the stored resume
							// index for this MAC is removed so the next batch starts from 0.
							if (i == nFileCnt - 1) {
								if (service != null && service.getSelectedAgentInfo() != null
										&& service.getSelectedAgentInfo().getStrMac() != null) {
									AutoSendingUtil.getInstance().removePCReceiveIdx(service,
											service.getSelectedAgentInfo().getStrMac());
								}
							}
						}
					}
				}
			}
			Log.e("KHY", "[FileReceiveJobRequestPC] 루프를 탈출했다..");

			try {
				Log.output("FileTransfer.txt", "{FileReceiveJobRequestPC.run_002} FileSocket.Close() 수행 시키는 구간");

				// This choice reads the service's transport mode, not param's; RUDP is finished
				// instead of closed.
				if (service.isServerRelay() != UDP.METHOD_OF_RUDP) {
					socket.close();
				} else {
					service.getRudpSocket().finish();
				}

				Log.d("KHY", "[run] FileSocket close");
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("KHY", "[run] FileSocket close IOException");
			}
			Log.d("KHY", "[run] 쓰레드 종료");

			Log.output("FileTransfer.txt", "[run_002] 파일전송 수행중 플래그 변경 시도 : FileReceiveJobRequestPC.run()");
			// The resume index is cleared again on a normal exit, before the listener is notified
			// and the TCP socket is released.
			if (service.getSessionInformation().getUdpVersion() >= 2) {
				if (service != null && service.getSelectedAgentInfo() != null
						&& service.getSelectedAgentInfo().getStrMac() != null) {

					AutoSendingUtil.getInstance().removePCReceiveIdx(service,
							service.getSelectedAgentInfo().getStrMac());
				}
			}
			processThreadExit();
			service.closeTCPSocket(mSessionName);
		}
		// 파일서버 기반 통신수행시
		else {
			// In file-server mode nothing more is exchanged after the handshake; the job tears
			// down straight away.
			processSocketError(null);
			processThreadExit();
			if (param.isServerRelay() != UDP.METHOD_OF_RUDP) {
				service.closeTCPSocket(mSessionName);
			}
		}
	}

	// Reports only a local close: RUDP checks the service's socket, TCP checks this job's socket.
	private boolean isClientConnect() {
		if (param.isServerRelay() == UDP.METHOD_OF_RUDP) {
			if (service.getRudpSocket().isClosed()) {
				return false;
			}
		} else {
			if (socket.isClosed()) {
				return false;
			}
		}

		return true;
	}

	// Tells the listener the download ended and finishes the RUDP socket when the service is in
	// RUDP mode; it does not close bis/bos.
	private void processThreadExit() {
		Log.d("KHY", "[processThreadExit] function");

		Log.print("processThreadExit");

		if (service.getWitPCFragmentListener() != null) {
			service.getWitPCFragmentListener().onFinishFileDownloadOnAgent();
		}

		Log.d("KHY", "[processThreadExit] 서버에 파일 전송한 만큼 전송해주자" + getTransferTotalData());

		if (service.isServerRelay() == UDP.METHOD_OF_RUDP && service.getRudpSocket() != null) {
			service.getRudpSocket().finish();
		}
	}

	// Closes bos then bis, ignoring close failures, and nulls each so a second call finds nothing
	// to close; on TCP the registered socket is also released. A reset message is only logged
	// here.
	public void processSocketError(Exception e) {
		if ((e != null && (e.getMessage() != null && e.getMessage().contains("ECONNRESET"))) || (e != null && (e.getMessage() != null
				&& e.getMessage().equals("Connection reset by peer")))) {
			Log.e("eee", "명시적 취소.");
		}
		Log.d("KHY", "[processSocketError] function");
		if (bos != null) {

			Log.d("KHY", "[processSocketError] bos is not null");
			try {
				bos.close();

				Log.d("KHY", "[processSocketError] bos close");
			} catch (IOException e1) {

				Log.d("KHY", "[processSocketError] bos close IOException");
			}
			bos = null;
		} else {
			Log.d("KHY", "[processSocketError] bos is null");
		}

		if (bis != null) {
			Log.d("KHY", "[processSocketError] bis is not null");
			try {
				bis.close();
				Log.d("KHY", "[processSocketError] bis close");
			} catch (IOException e1) {
				Log.d("KHY", "[processSocketError] bis close IOException");

			}
			bis = null;
		} else {
			Log.d("KHY", "[processSocketError] bis is null");
		}

		if (param.isServerRelay() != UDP.METHOD_OF_RUDP) {
			service.closeTCPSocket(mSessionName);
		}
	}

	// PC > MOBILE 업무 STEP1
	public DomainFileInfo processStep1Read(BufferedInputStream bis) throws IOException {
		// Parses one entry header: a type byte, a 4-byte path length, the UTF-8 path, and for file
		// types an 8-byte size. An unknown type leaves the length at 0, reads an empty path and
		// returns a non-directory entry of size 0.
		Log.d("KHY", "[processStep1Read] function");
		DomainFileInfo fileInfo = new DomainFileInfo();

		// 파일명으로 수신 || 저장할 전체경로
		byte[] bType = new byte[1];
		byte[] bMobileSavePathLen = new byte[4];
		int nMobileSavePathLen = 0;
		byte[] bFileSize = new byte[8];
		long nFileSize = 0;

		Log.d("KHY", "bTcpRes: -S");
		boolean bTcpRes = new TcpUtil().recv(bType.length, bis, bType);
		if (!bTcpRes) {
			throw new IOException();
		}

		int nType = 0;
		// Java bytes are signed, so values above 127 are shifted up; 0xbe arrives as -66 and
		// becomes 190.
		if (bType[0] < 0) {
			nType = bType[0] + 256;
		} else {
			nType = bType[0];
		}

		if (nType == TYPE_FILESOCKET_REQUESTFROM_AGENT__REQUEST_FILEINFO_FILEPATH_RECVFILE) {
			bTcpRes = new TcpUtil().recv(bMobileSavePathLen.length, bis, bMobileSavePathLen);
			if (!bTcpRes) {
				throw new IOException();
			}
			nMobileSavePathLen = UnitTransfer.getInstance().byteArrayToInt(bMobileSavePathLen);
			fileInfo.setDirectory(false);
		} else if (nType == TYPE_FILESOCKET_REQUESTFROM_AGENT__REQUEST_FILEINFO_FILENAME_RECVFILE) {
			bTcpRes = new TcpUtil().recv(bMobileSavePathLen.length, bis, bMobileSavePathLen);
			if (!bTcpRes) {
				throw new IOException();
			}
			nMobileSavePathLen = UnitTransfer.getInstance().byteArrayToInt(bMobileSavePathLen);
			fileInfo.setDirectory(false);
		}else if (nType == 0xbe){
			bTcpRes = new TcpUtil().recv(bMobileSavePathLen.length, bis, bMobileSavePathLen);
			if(!bTcpRes) {
				throw new IOException();
			}
			// Only the folder type decodes its length explicitly as big-endian; the file types use
			// byteArrayToInt's default order.
			nMobileSavePathLen = UnitTransfer.getInstance().byteArrayToInt(bMobileSavePathLen, ByteOrder.BIG_ENDIAN);
			fileInfo.setDirectory(true);
		}

		Log.d("KHY", "[processStep1Read] nMobileSavePathLen : " + nMobileSavePathLen);
		byte[] bMobileSavePath = new byte[nMobileSavePathLen];
		bTcpRes = new TcpUtil().recv(bMobileSavePath.length, bis, bMobileSavePath);
		if (!bTcpRes) {
			throw new IOException();
		}

		String strMobileSavePath = new String(bMobileSavePath, "utf-8");

		//폴더인 경우 \ 를 / 파일 구분자로 변경
		if (nType == 0xbe){
			// The regex matches a single backslash, so a folder path a\b becomes a/b.
			strMobileSavePath = strMobileSavePath.replaceAll("\\\\","/");
		}

		if (nType == TYPE_FILESOCKET_REQUESTFROM_AGENT__REQUEST_FILEINFO_FILENAME_RECVFILE) {
			// Name-only entries are rooted in the received-storage folder, e.g. "a.txt" becomes
			// that folder plus "/a.txt".
			String strDefaultPath = MyApplication.getInstance().getReceivedStorage(service);
			String strPath = strDefaultPath + File.separator + strMobileSavePath;
			strMobileSavePath = strPath;

		} else if (nType == TYPE_FILESOCKET_REQUESTFROM_AGENT__REQUEST_FILEINFO_FILEPATH_RECVFILE) {
			if (strMobileSavePath.endsWith(File.separator) == true) {
			}
		}

		// 파일인 경우 파일 크기 수신
		if (nType == TYPE_FILESOCKET_REQUESTFROM_AGENT__REQUEST_FILEINFO_FILENAME_RECVFILE
				|| nType == TYPE_FILESOCKET_REQUESTFROM_AGENT__REQUEST_FILEINFO_FILEPATH_RECVFILE) {

			bTcpRes = new TcpUtil().recv(bFileSize.length, bis, bFileSize);
			if (!bTcpRes) {
				throw new IOException();
			}
			nFileSize = UnitTransfer.getInstance().byteArraytoLong(bFileSize);
			
			//한글 자소 분리 처리 정규화
			boolean isNeedNormalize =  Normalizer.isNormalized(strMobileSavePath, Normalizer.Form.NFD);
			if(isNeedNormalize == true){
				strMobileSavePath = Normalizer.normalize(strMobileSavePath, Normalizer.Form.NFC);
			}
		}

		// Folder entries keep the initial size of 0.
		fileInfo.setStrFileSavePath(strMobileSavePath);
		fileInfo.setnFileSize(nFileSize);

		return fileInfo;
	}

	// PC > MOBILE 업무 STEP2
	// 해당파일이 MOBILE에 존재 할 때 이어받을 수 있도록 기존 파일 크기 전송
	public boolean processStep2Send(BufferedOutputStream bos, long nExistFileSize) throws IOException {
		// Sends the size already on disk so the PC can offer a resume; the packet is 'i' plus 8
		// size bytes, 9 in all. It returns true whenever the write succeeds; write errors surface
		// as IOException.
		Log.d("KHY", "[processStep2Send] function");
		// 전송 패킷 길이
		int nSendPacketSize = 0;
		Log.d("KHY", "[processStep2Send] nExistFileSize : " + nExistFileSize);

		// 스텝2 전송정보 생성
		byte[] bType = { 'i' };
		nSendPacketSize += bType.length;

		byte[] bExistFileSize = UnitTransfer.getInstance().longtoByteArray(nExistFileSize);
		nSendPacketSize += bExistFileSize.length;

		ByteBuffer bSendPacket = ByteBuffer.allocate(nSendPacketSize);
		bSendPacket.put(bType);
		bSendPacket.put(bExistFileSize);

		bos.write(bSendPacket.array(), 0, nSendPacketSize);
		bos.flush();

		Log.d("KHY", "[processStep2Send] write success");

		return true;
	}

	// PC > MOBILE 업무 STEP3
	public long processStep3Receive(BufferedInputStream bis) throws IOException {
		// Reads one type byte; only 'n' is followed by an 8-byte offset, and any other type
		// returns 0, meaning a write from the start. The recv results are not checked here.
		Log.d("KHY", "[processStep3Receive] function");
		long nFilePointer = 0;
		byte[] bType = new byte[1];
		byte[] bFilePointer = new byte[8];

		new TcpUtil().recv(bType.length, bis, bType);
		int nType = 0;
		if (bType[0] < 0) {
			nType = bType[0] + 256;

		} else {
			nType = bType[0];
		}
		Log.d("KHY", "[processStep3Receive] type : " + nType);
		switch (nType) {

		case 'n':
			new TcpUtil().recv(bFilePointer.length, bis, bFilePointer);
			nFilePointer = UnitTransfer.getInstance().byteArraytoLong(bFilePointer);
			Log.d("KHY", "[processStep3Receive] nFilePointer : " + nFilePointer);
			break;
		}

		return nFilePointer;
	}

	//외부 매모리일 경우 SAF 처리 하는부분
	public OutputStream processStep5Send(DomainFileInfo fileInfo, long nFilePointer) {
		// Acts only in external-URI mode after processStep4Send set strFilePathResult; otherwise
		// it returns null. Any exception is swallowed and gives null, which run then turns into an
		// IOException.
		OutputStream fos = null;
		File file = new File(fileInfo.getStrFileSavePath());
		boolean externelURI = FileManager.getInstance().isExternelURI(service);
		try {
			if (externelURI && strFilePathResult != null) {
				String str_uri = SharedPreferenceUtil.getInstance().getMobileDefaultUri(service);
				String fileName = strFilePathResult.substring(strFilePathResult.lastIndexOf("/") + 1,
						strFilePathResult.length());
				DocumentFile newFile;
				File existingFile = new File(strFilePathResult);
				// An existing file is opened through its DocumentFile, in "wa" (append) mode when
				// resuming and "wt" (truncate) mode otherwise.
				if (existingFile.exists()) {
					newFile = DocumentUtil.getDocumentFile(service, strFilePathResult);
					if (nFilePointer != 0) {
						fos = service.getContentResolver().openOutputStream(newFile.getUri(), "wa");
					} else {
						fos = service.getContentResolver().openOutputStream(newFile.getUri(), "wt");
					}
				} else {

					// For a new file, the path after the secondary storage's folder name is split;
					// e.g. .../<name>/Download/x.bin gives ["Download", "x.bin"], so the tree is
					// walked into Download and x.bin is created there.
					int indexOfuri = file.getAbsolutePath().indexOf(FileManager.getInstance().getSecondaryStorage(service, "").getName());
					String[] splite = file.getAbsolutePath().substring(indexOfuri + FileManager.getInstance().getSecondaryStorage(service, "").getName().length() + 1, file.getAbsolutePath().length()).split("/");
					DocumentFile doc = DocumentFile.fromTreeUri(service, Uri.parse(str_uri));
					for (int i = 0; i < splite.length - 1; i++) {
						doc = doc.findFile(splite[i]);

					}
					newFile = doc.createFile("*/*", fileName);
					fos = service.getContentResolver().openOutputStream(newFile.getUri());

				}
				// The save path is mapped to the path opened, so a later auto-send can resume this
				// same file.
				if (service != null && service.getSelectedAgentInfo() != null && service.getSelectedAgentInfo().getStrMac() != null) {
					AutoSendingUtil.getInstance().putPCRecvJump(service, service.getSelectedAgentInfo().getStrMac(), fileInfo.getStrFileSavePath(), strFilePathResult);
				}

				Log.d("KHY", "[processStep4Send] fileInfo.getRenameFileSavePath() : " + fileInfo.getRenameFileSavePath()
						+ ", nFilePointer : " + nFilePointer + ", strFilePathResult" + strFilePathResult);
			}
		} catch (FileNotFoundException e) {
			//SAF 처리 오류
		} catch (Exception e) {
			//SAF 처리 오류
		}
		return fos;
	}


	// PC > MOBILE 업무 STEP4
	// 파일출력스트림을 연결하고 이 연결에 대한 성공/실패 여부를 전송한다.
	public FileOutputStream processStep4Send(BufferedOutputStream bos, DomainFileInfo fileInfo, long nFilePointer,String autoSendingPath) throws IOException {

		// 스텝4-N 전송정보 생성
		byte[] bType = { 's' }; //115
		// Reply status sent to the PC: 1 ok, 2 not enough space, 3 no write permission, 4 unknown
		// error, 5 file not created.
		byte[] bStatus = new byte[1];
		int nStatus = 1;

		Log.d("KHY", "[processStep4Send] fileInfo.getStrFileSavePath() : " + fileInfo.getStrFileSavePath());

		File file = new File(fileInfo.getStrFileSavePath());
		File parentFile = file.getParentFile();

		// The parent folder is created first so both the free-space lookup and the file open find
		// it.
		if(parentFile != null) {
			if (!parentFile.exists()) {
				mkdirs(service, parentFile);
			}
		}
		Log.d("KHY", "[processStep4Send] file : " + file);

		FileOutputStream fos = null;
		long availMemory = 0;
		// Free space comes from external or internal storage depending on where the parent folder
		// lies; if the lookup throws, availMemory stays 0.
		try {
			String str_UpperSavePath = file.getParentFile().getAbsolutePath();

			if (SDMemoryChecker.getInstance().isExternalStorage(service, str_UpperSavePath)) {
				availMemory = SDMemoryChecker.getInstance().getExternalFreeMemory(service);
			} else {
				availMemory = SDMemoryChecker.getInstance().getInternalFreeMemory(service);
			}

		} catch (Exception e) {
		}

		Log.d("KHY", "[processStep4Send] availMemory : " + availMemory);

		// nStatus = 1 정상
		// nStatus = 2 현재 디바스 용량부족
		// nStatus = 3 현재 디바스 쓰기 권한 없음
		// nStatus = 4 알수없는 에러 발생
		// nStatus = 5 파일 생성 실패
		if ((fileInfo.getnFileSize() - nFilePointer) > availMemory) {
			nStatus = 2;
		} else {
			// SAF 파일 복사 처리
			boolean	externelURI		= FileManager.getInstance().isExternelURI(service);

			try {
				// SAF mode only picks the target path and returns no stream: the earlier jump
				// path, the renamed path for a fresh write, or the original path for an append.
				// processStep5Send opens it afterwards.
				if (externelURI) {
					//secondary SDcard SAF 처리
					if (autoSendingPath != null) {
						strFilePathResult = autoSendingPath;
					} else if (nFilePointer == 0) {
						strFilePathResult = fileInfo.getRenameFileSavePath();
					} else {
						strFilePathResult = fileInfo.getStrFileSavePath();
					}
					if (service != null && service.getSelectedAgentInfo() != null && service.getSelectedAgentInfo().getStrMac() != null) {
						AutoSendingUtil.getInstance().putPCRecvJump(service, service.getSelectedAgentInfo().getStrMac(), fileInfo.getStrFileSavePath(), strFilePathResult);
					}
					Log.d("KHY", "[processStep4Send] fileInfo.getRenameFileSavePath() : " + fileInfo.getRenameFileSavePath()
							+ ", nFilePointer : " + nFilePointer + ", strFilePathResult" + strFilePathResult);
				} else {
					if (!PermissionUtil.getInstance().isFileWritePermission(fileInfo.getStrFileSavePath())) {
						nStatus = 3;
					} else {
						// Offset 0 truncates, anything else appends; a fresh write without a jump
						// path goes to the renamed path, and a resume appends to the original save
						// path.
						try{
							if (autoSendingPath != null) {
								strFilePathResult = autoSendingPath;
								if (nFilePointer == 0) {
									fos = new FileOutputStream(autoSendingPath);
								} else {
									fos = new FileOutputStream(autoSendingPath, true);
								}
							}else {
								if (nFilePointer == 0) {
									strFilePathResult = fileInfo.getRenameFileSavePath();
									fos = new FileOutputStream(strFilePathResult);
								} else {
									strFilePathResult = fileInfo.getStrFileSavePath();
									fos = new FileOutputStream(strFilePathResult, true);
								}
							}
							if (service != null && service.getSelectedAgentInfo() != null && service.getSelectedAgentInfo().getStrMac() != null) {
								AutoSendingUtil.getInstance().putPCRecvJump(service, service.getSelectedAgentInfo().getStrMac(), fileInfo.getStrFileSavePath(), strFilePathResult);
							}
						}catch(FileNotFoundException e){
							nStatus = 5;
						}
					}
				}
			} catch (Exception e) {
				nStatus = 4;
			}

		}
		bStatus[0] = (byte) nStatus;
		int nSendPacketLen = 0;

		byte[] bRenameSavePathLen;
		byte[] bRenameSavePath;

		Log.d("KHY", "[processStep4Send] nStatus: " + nStatus);
		// Status 1 adds a 4-byte length and a UTF-8 record "path|length|type|yyyy-MM-dd HH:mm|End"
		// after the 's' and status bytes; the length is the current file size, 0 after a truncate
		// or the earlier size when appending.
		if (nStatus == 1) {
			File rcvFile = new File(strFilePathResult);

			String str_fileType = "", str_fileDate = "";

			FileTypeUtil fileTypeUtil = new FileTypeUtil();
			str_fileType = fileTypeUtil.getStrFileType(rcvFile);

			SimpleDateFormat dateForm = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			str_fileDate = dateForm.format(rcvFile.lastModified());

			String str_fileReceiveResult = strFilePathResult + "|" + rcvFile.length() + "|" + str_fileType + "|"
					+ str_fileDate + "|" + "End";
			try {
				bRenameSavePath = str_fileReceiveResult.getBytes("utf-8");
			} catch (Exception e) {
				Log.d("KHY", "[processStep4Send] Exception : " + e.getMessage());
				bRenameSavePath = str_fileReceiveResult.getBytes();
			}

			bRenameSavePathLen = UnitTransfer.getInstance().intToByteArray(bRenameSavePath.length);

			nSendPacketLen += bType.length;
			nSendPacketLen += bStatus.length;
			nSendPacketLen += bRenameSavePathLen.length;
			nSendPacketLen += bRenameSavePath.length;

			ByteBuffer sendBuffer = ByteBuffer.allocate(nSendPacketLen);
			sendBuffer.put(bType);
			sendBuffer.put(bStatus);
			sendBuffer.put(bRenameSavePathLen);
			sendBuffer.put(bRenameSavePath);

			bos.write(sendBuffer.array(), 0, nSendPacketLen);
			bos.flush();
		} else {

			// Any other status sends just 's' and the status byte, and clears fos and
			// strFilePathResult, so run finds no stream and skips the file.
			nSendPacketLen += bType.length;
			nSendPacketLen += bStatus.length;

			ByteBuffer sendBuffer = ByteBuffer.allocate(nSendPacketLen);

			sendBuffer.put(bType);
			sendBuffer.put(bStatus);
			bos.write(sendBuffer.array(), 0, nSendPacketLen);
			bos.flush();

			fos = null;
			strFilePathResult = null;
		}

		return fos;
	}

}
