/*
 * Runs on its own thread to send a list of files and folders from the device to a peer over one
 * byte stream, with a short handshake for each item and optional resume. run() first opens the
 * stream according to param.isServerRelay(): a direct socket for 370, a socket plus session lookup
 * for 372, and otherwise the service's RUDP socket. It then sends the crypt flag, the auto-send
 * flag and the item count, and walks the list through processStep1Send, processStep2Receive,
 * processStepAppendRequest and processStepAppendResponse before the inherited sendFile streams the
 * bytes. The streams, bTcpRes and m_TempFilePointer are shared across these methods. Failures go
 * through processSocketError or socketTimeOutError, and processThreadExit resets the running flag
 * and DeleteJob's path list.
 */
package velvato.jiran.com.flyingfile.pctransfer.job;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import velvato.jiran.com.flyingfile.config.FileTransfer;
import velvato.jiran.com.flyingfile.dialog.FileProgressDialog;
import velvato.jiran.com.flyingfile.fileid.http.TcpUtil;
import velvato.jiran.com.flyingfile.model.FileItem;
import velvato.jiran.com.flyingfile.model.FileItemList;
import velvato.jiran.com.flyingfile.model.TcpConnectDomain;
import velvato.jiran.com.flyingfile.pctransfer.service.BackgroundService;
import velvato.jiran.com.flyingfile.pctransfer.udp.UDP;
import velvato.jiran.com.flyingfile.util.AutoSendingUtil;
import velvato.jiran.com.flyingfile.util.FileTransferUtil;
import velvato.jiran.com.flyingfile.util.Log;
import velvato.jiran.com.flyingfile.util.SharedPreferenceUtil;
import velvato.jiran.com.flyingfile.util.TcpConnectUtil;
import velvato.jiran.com.flyingfile.util.UnitTransfer;
import velvato.jiran.com.velvato.R;

/**
 * 서버와의 TCP 통신을 위한 쓰레드
 */
@SuppressLint("NewApi")
public class FileSendJobRequestMobile extends FileTransfer implements Runnable {
	/**
	 * Result codes returned by processStep1Send; processStepAppendRequest reuses 2 and 5,
	 * processStepAppendResponse reuses 5, and run compares against 1, 3 and 4.
	 */
	private static final int RESULT_PROCESS1_SUCCESS = 1;
	private static final int RESULT_PROCESS1_SOCKETERROR = 2;
	private static final int RESULT_PROCESS1_FILESIZE_0 = 3;
	private static final int RESULT_PROCESS1_FOLDER = 4;
	private static final int RESULT_PROCESS1_SOCKETTIME = 5;
	
	/**
	 * Filled in the constructor; its indices are the same ones stored as send, fail and resume
	 * indices through AutoSendingUtil, so the order must not change during run.
	 */
	private FileItemList<FileItem> listFileInfo = null;
	/**
	 * Read from preferences at the start of run and sent as the first handshake byte; the send
	 * loop re-reads the preference into a local of the same name for each file.
	 */
	private boolean isCrypt = false;

	/**
	 * Opened in run; processSocketError and socketTimeOutError close them and set them to null, so
	 * later code guards writes with null checks.
	 */
	private BufferedOutputStream bos = null;
	private BufferedInputStream bis = null;

	private long nCurrentData = 0;
	private long nMaxData = 0;

	private long nCurrentTotalData = 0;
	private long nMaxTotalData = 0;

	/**
	 * Result of the latest TcpUtil.recv call; every reader overwrites it and checks it right away,
	 * so it carries no state between steps.
	 */
	private boolean bTcpRes = false;

	// 지정된 디렉토리
	private String strDefaultPath = null;
	// 현재 디렉토리
	private String strCurrentPath = null;

	/**
	 * The service supplies sockets, dialogs, listeners and the Context for preferences;
	 * param.isServerRelay() picks the connection path; mac is the key for every AutoSendingUtil
	 * record of this agent.
	 */
	private BackgroundService service = null;
	private TcpConnectDomain param = null; // 웹서버와 연결을 위한 값
	private String mac;

	/**
	 * Created only when the mode is not 371, and registered in the service's socket map under
	 * mSessionName so that closeTCPSocket(mSessionName) can close it from any exit path.
	 */
	private Socket socket = null;
	/**
	 * Taken from param, or a random UUID with its dashes removed (32 hex characters); it stays
	 * null in mode 371.
	 */
	private String mSessionName = null;

	private boolean isFaile = false;

	/**
	 * Offset last written by processStepAppendRequest; the send loop skips this many bytes of the
	 * file before calling sendFile and also passes it to sendFile.
	 */
	private long m_TempFilePointer = 0;
	/**
	 * Created anew for each file in run; before the first file it is null.
	 */
	private FileInputWrapper fisWrapper = null;
	/**
	 * Snapshot of the session's auto-sending flag, taken once at the start of run.
	 */
	boolean isAutuSending;

	/**
	 * Stores the collaborators and copies the selected items into a new FileItemList. When
	 * strCurrentPath is non-null, it is the prefix cut from each absolute path to form the
	 * relative name sent in processStep1Send.
	 */
	public FileSendJobRequestMobile(BackgroundService service, TcpConnectDomain param, FileItemList selectedList, String strDefaultPath, String strCurrentPath) {
		super(service);

		this.service = service;
		this.param = param;
		this.listFileInfo = new FileItemList<FileItem>();
		this.listFileInfo.addAll(selectedList);

		this.strDefaultPath = strDefaultPath;
		this.strCurrentPath = strCurrentPath;
	}

	public BufferedOutputStream getBos() {
		return bos;
	}
	
	public FileItemList<FileItem> getListFileInfo() {
		return listFileInfo;
	}
	
	/**
	 * Replaces the stream held by the current file's wrapper; when called before run creates a
	 * wrapper, nothing happens.
	 */
	public void setFileInputStream(FileInputStream fis) {
		if (fisWrapper != null)
			fisWrapper.setFis(fis);
	}

	/**
	 * Drives the whole job: open the stream, do the list handshake, then loop over the items. Any
	 * fatal error calls processSocketError, then usually processThreadExit, and returns early.
	 * After a normal finish it marks the dialog finished, writes a zero end byte in mode 371,
	 * closes the socket and calls processThreadExit.
	 */
	public void run() {

		Log.d("KHY", "FileSendJobRequestMobile -Start");

        // A plain copy used only to publish the absolute paths in DeleteJob.m_FileSendingItemList,
        // which processThreadExit resets to null.
        ArrayList<FileItem> filelist =  new ArrayList<FileItem>(listFileInfo);
        final FileItemList<FileItem> listFileItem;

		if (service.getWitPCFragmentListener() != null) {
			service.getWitPCFragmentListener().onStartFileUploadOnMobile();
		}

		DeleteJob.m_FileSendingItemList = new ArrayList<String>();
        for(int i =0; i < filelist.size(); i++) {
            DeleteJob.m_FileSendingItemList.add(filelist.get(i).getAbsolutePath());
        }

		Log.output("FileTransfer.txt", "[run_001] 파일전송 수행중 플래그 변경 시도 : FileSendJobRequestMobile.run()");

		// A session name is needed only in the socket modes; in mode 371 mSessionName stays null.
		if(param.isServerRelay() != 371) {
			if (param.getStrSessionName() == null) {
				mSessionName = UUID.randomUUID().toString();
				mSessionName = mSessionName.replace("-", "");
			} else {
				mSessionName = param.getStrSessionName();
			}
		}

		mac = service.getSelectedAgentInfo().getStrMac();
		isAutuSending = service.getSessionInformation().isAutoSending();

		Log.d("KHY", "FileSendJobRequestMobile param.isServerRelay(): " + param.isServerRelay());

		////////////////////////////////////////////////////////////////////////
		/* 웹서버 서버에 접속하여 세션을 찾음 */
		////////////////////////////////////////////////////////////////////////

		if(param.isServerRelay() != 371) {
			// The socket is registered before connecting so that the error paths below can close
			// it by session name even when connect fails.
			socket = new Socket();
			service.putSocketMap(mSessionName, socket);
		}

		// Mode 372 connects to the host and port in UDP's relay-server constants, with a 120 s
		// connect timeout and 262144-byte (256 KiB) buffers. It then asks TcpConnectUtil to find
		// param's session on that stream, and aborts if the lookup fails.
		if(param.isServerRelay() == 372) {
			InetSocketAddress addr = new InetSocketAddress(UDP.VALUE_OF_RELAYSERVER_HOST, UDP.VALUE_OF_RELAYSERVER_TCPPORT);
			try {
				socket.connect(addr, 120 * 1000);
				bis = new BufferedInputStream(socket.getInputStream(), 262144);
				bos = new BufferedOutputStream(socket.getOutputStream(), 262144);
			} catch (Exception e) {
				e.printStackTrace();
				processSocketError(null, -1);
				processThreadExit();
				service.closeTCPSocket(mSessionName);
				return;
			}
			if (!TcpConnectUtil.getInstance().findSession(bis, bos, param.getSessionName())) {
				processSocketError(null, -1);
				processThreadExit();
				service.closeTCPSocket(mSessionName);
				return;
			}
		} else if(param.isServerRelay() == 370) {
			try {
				InetSocketAddress addr = new InetSocketAddress(param.getHost(), param.getPort());
				socket.connect(addr, 120 * 1000);
				bis = new BufferedInputStream(socket.getInputStream(), 262144);
				bos = new BufferedOutputStream(socket.getOutputStream(), 262144);
			} catch (Exception e) {
				e.printStackTrace();
				processSocketError(null, -1);
				processThreadExit();
				service.closeTCPSocket(mSessionName);
				return;
			}
		} else {
			// Any other mode uses the service's RUDP socket. If getRudpSocket() returns null, bos
			// stays null; the first write in the handshake then throws a NullPointerException,
			// which the catch there turns into processSocketError and processThreadExit.
			try {
				if(service.getRudpSocket() != null) {
					service.getRudpSocket().init();
					service.getRudpSocket().initStream();
					bis = new BufferedInputStream(service.getRudpSocket().getInputStream(), 262144);
					bos = new BufferedOutputStream(service.getRudpSocket().getOutputStream(), 262144);
				}
			}catch(Exception e) {
				processSocketError(null, -1);
				processThreadExit();
				e.printStackTrace();
				return;
			}
		}

		// A 120 s read timeout; a recv that waits longer throws SocketTimeoutException, which the
		// resume steps turn into socketTimeOutError.
		if(param.isServerRelay() != 371) {
			try {
				socket.setSoTimeout(120 * 1000);
			} catch (Exception e) {
				e.printStackTrace();
				processSocketError(null, -1);
				processThreadExit();
				service.closeTCPSocket(mSessionName);
				return;
			}
		}

        // A final alias so the UI-thread Runnable below can read the list.
        listFileItem = listFileInfo;

        int nTotalCnt = 0;
		int managerID = 0;
        
        // The handshake order must match the peer. It is one crypt byte; then, for UDP version 2
        // or later, one auto-send byte and a 4-byte big-endian resume index read back; then the
        // 4-byte big-endian item count.
        try {
        	////////////////////////////////////////////////////////////////////////
            /* 파일 목록 전송 */
            ////////////////////////////////////////////////////////////////////////

			SharedPreferenceUtil sPref = SharedPreferenceUtil.getInstance();
            isCrypt = sPref.getCrypt(service);
            byte[] bType = new byte[1];

            bType[0] = isCrypt? (byte)1 : (byte)0;

            Log.d("KHY","[FileSendJobRequestMobile] isCrypt : " + isCrypt);

            bos.write(bType, 0, bType.length);
            bos.flush();

			if(service.getSessionInformation().getUdpVersion() >= 2) {
				Log.d("KHY","nTotalCnt: " + service);

				byte[] bISAutoSend = new byte[1];
				bISAutoSend[0] = (byte)(service.getSessionInformation().isAutoSending() ? 1 : 0);
				bos.write(bISAutoSend, 0, bISAutoSend.length);
				bos.flush();


				byte[] bSendIndex = new byte[4];
				bTcpRes = new TcpUtil().recv(bSendIndex.length, bis, bSendIndex);
				if (!bTcpRes) throw new Exception();

				// managerID is the index where real sending starts; items before it are only
				// replayed in the dialog as already handled.
				managerID = UnitTransfer.getInstance().byteArrayToInt(bSendIndex, ByteOrder.BIG_ENDIAN);

				// A resume index is kept only if it fits the send list stored for this mac by an
				// earlier job. That list is replaced further down by setSendList. Example: a
				// stored list of 3 items and a received index of 5 gives managerID 0, so every
				// item is sent again.
				if(managerID > 0 && AutoSendingUtil.getInstance().getSendList(service, mac).size() <= managerID) {
					managerID = 0;
				}
			}

			Log.i(service.getSessionInformation().getUdpVersion() + "!!", "And(Pc -> And)" + managerID + "send idx ");
			final int finalManagerID = managerID;
			// The dialog is shown on the UI thread asynchronously, so the send loop may start
			// before it exists; that is why later dialog calls check FileProgressDialog.instance
			// for null.
			FileTransferUtil.getInstance().getHandler().runOnUiThread(new Runnable() {
				@Override
				public void run() {

					FileTransferUtil.getInstance().showPCFileSendDialog(FileTransferUtil.getInstance().getContext(),
							service,
							mSessionName,
							mac);

					if (FileProgressDialog.instance != null && FileProgressDialog.instance.isShowing()) {
						// The dialog gets the count of non-folder items and the total size; the
						// last argument is true when this job resumes from an index.
						FileProgressDialog.instance.setInitCountValue(listFileItem.getnTotalCntNotFolder(), listFileItem.getTotalsize(), strDefaultPath, finalManagerID > 0);

						if (listFileInfo != null && listFileInfo.size() > 0 && listFileInfo.get(0).isAutoSkip()) {
						}
					}

				}
			});

			// The count sent to the peer is the full list size, folders included, unlike the
			// dialog count above.
			nTotalCnt = listFileItem.size();

			Log.d("KHY","nTotalCnt: " + nTotalCnt);

            byte[] bTotalCnt = UnitTransfer.getInstance().intToByteArray(nTotalCnt, ByteOrder.BIG_ENDIAN);
            bos.write(bTotalCnt, 0, bTotalCnt.length);

            bos.flush();
        } catch (Exception e) {
			e.printStackTrace();
			processSocketError(null, -1);
			processThreadExit();
			return;
		}

		for (int i = 0; i < listFileInfo.size(); i++) {
			listFileInfo.get(i).setCheck(true);
		}

		List<Integer> alError = null;
		// For version 2 or later, clears this agent's receive list and PC receive index, stores
		// this list as the send list, and reads the failure indices of the earlier attempt. The
		// replay step below uses those indices.
		if(service.getSessionInformation().getUdpVersion() >= 2) {
			AutoSendingUtil.getInstance().setReceiveList(service, mac, null);
			AutoSendingUtil.getInstance().removePCReceiveIdx(service, mac);

			AutoSendingUtil.getInstance().setSendList(service, mac, listFileInfo);
			AutoSendingUtil.getInstance().removeSendIdx2(service, mac);
			alError = AutoSendingUtil.getInstance().getSendFailIdx(service, mac);
		}

		////////////////////////////////////////////////////////////////////////
        /* 파일 목록 별 전송 */
        ////////////////////////////////////////////////////////////////////////
        
        for (int i = 0; i < listFileItem.size(); i++) {

			if(service.getSessionInformation().getUdpVersion() >= 2 && i < managerID) {
				String temp = listFileItem.get(i).getAbsolutePath();
				if (Normalizer. isNormalized(temp, Normalizer.Form.NFD)) {
					temp = Normalizer.normalize(temp, Normalizer.Form.NFC);
				}
				boolean isError = false;
				// alError is consumed from the front, so it must be in ascending order. Example:
				// alError [1, 3] with managerID 4 shows items 0 and 2 as succeeded and items 1 and
				// 3 as failed.
				if(alError != null && alError != null && alError.size() > 0 && i == alError.get(0)) {
					isError = true;
					alError.remove(0);
				}

				if(FileProgressDialog.instance != null && temp != null) {
					FileProgressDialog.instance.setStartCountValue(temp);

					if(!isError) {
						FileProgressDialog.instance.setSuccessedCountValue(temp);
						FileProgressDialog.instance.setDownLoadingCountValue(listFileItem.get(i).length());
					}else {
						FileProgressDialog.instance.setFailedCountValue(temp,
								service.getString(R.string.FileDialog_FileWriteFail));
					}
				}
			} else {
				Log.e("KHY", "listFileItem i: " + i);
				if (FileProgressDialog.instance != null && !FileProgressDialog.instance.isCanceled()) {
					if (listFileItem.get(i) != null && !listFileItem.get(i).isDirectory()) {
						String temp = listFileItem.get(i).getName();
						if (Normalizer.isNormalized(temp, Normalizer.Form.NFD)) {
							temp = Normalizer.normalize(temp, Normalizer.Form.NFC);
						}
						// For an .apk, the dialog shows the app label read from the archive plus
						// ".apk". sourceDir and publicSourceDir are pointed at the archive so that
						// loadLabel can load the label from that file.
						if (temp.toLowerCase().endsWith(".apk")) {
							PackageInfo packageInfo = service.getPackageManager().getPackageArchiveInfo(listFileItem.get(i).getAbsolutePath(), PackageManager.GET_ACTIVITIES);
							if (packageInfo != null) {
								ApplicationInfo appInfo = packageInfo.applicationInfo;
								if (Build.VERSION.SDK_INT >= 8) {
									//API 8에사만 지정해야함.
									appInfo.sourceDir = listFileItem.get(i).getAbsolutePath();
									appInfo.publicSourceDir = listFileItem.get(i).getAbsolutePath();
								}

								CharSequence appName = packageInfo.applicationInfo.loadLabel(service.getPackageManager());
								String appNameTemp = appName.toString();
								appNameTemp = appNameTemp.replace("\n", "");
								temp = appNameTemp + ".apk";

							}
						}

						FileProgressDialog.instance.setStartCountValue(temp);
					}
					Log.d("KHY", "[run] DownloadDialog.instance setStartCountValue");
				} else {
					Log.d("KHY", "[run] DownloadDialog.instance is null");
				}

				// Writes the item header; the returned code decides which further exchange, if
				// any, this item needs.
				int nRes = processStep1Send(bos, listFileItem.get(i));

				Log.d("KHY", "[run] processStep1Send " + nRes);
				// A zero-size file gets only its header; no resume or data exchange follows. It is
				// shown as failed and, for version 2 or later, its index is stored as a send
				// failure, but only when the dialog exists and has not been canceled.
				if (nRes == RESULT_PROCESS1_FILESIZE_0) {
					if (FileProgressDialog.instance != null && listFileItem.get(i).getName() != null && !FileProgressDialog.instance.isCanceled()) {

						if (listFileItem.get(i) != null) {
							String temp = listFileItem.get(i).getAbsolutePath();
							if (Normalizer.isNormalized(temp, Normalizer.Form.NFD)) {
								temp = Normalizer.normalize(temp, Normalizer.Form.NFC);
							}
							File file = new File(temp);

							FileProgressDialog.instance.setFailedCountValue(file.getAbsolutePath(),
									service.getString(R.string.FileDialog_FileWriteFail));
						} else FileProgressDialog.instance.setFailedCountValue(null,
								service.getString(R.string.FileDialog_FileWriteFail));

						if(service.getSessionInformation().getUdpVersion() >= 2) {
							AutoSendingUtil.getInstance().putSendFailIdx(service, mac, i);
						}
					}
				} else if (nRes == RESULT_PROCESS1_FOLDER) {
					// A folder header is answered by a type byte and then a status byte. A status
					// other than 1 calls processSocketError and breaks out of the loop to the
					// finishing steps; a short read aborts the job outright.
					byte[] bType = new byte[1];
					byte[] bStatus = new byte[1];
					int nResult = 0;

					try {
						bTcpRes = new TcpUtil().recv(bType.length, bis, bType);
						if (!bTcpRes) throw new IOException();

						if (bType[0] == 0xbf) {
							Log.e("FileSendRequestMobile", "폴더 생성 요청에 대한 응답 타입이 아니다!!!");
						}

						bTcpRes = new TcpUtil().recv(bStatus.length, bis, bStatus);
						if (!bTcpRes)
							throw new IOException();

						nResult = (int) bStatus[0];
						if (nResult != 1) {

							processSocketError(listFileItem.get(i), -1);
							break;
						}
					} catch (IOException e) {
						processSocketError(listFileItem.get(i), -1);
						processThreadExit();
						return;
					}
				} else if (nRes != RESULT_PROCESS1_SUCCESS) {

					// A header write failure stops the loop; the finishing code after the loop
					// still runs, including processThreadExit.
					isFaile = true;

					processSocketError(listFileItem.get(i), -1);
					Log.d("KHY", "[processSocketError] function");
					break;
				} else {

					Log.d("KHY", "RESULT_PROCESS1_SUCCESS -S ");

					////////////////////////////////////////////////////////////////////////
		            /* 파일 전송 전 ResumePosition 수신 */
		            ////////////////////////////////////////////////////////////////////////
					long[] processStep2Receive;
					// A timeout here ends the job through socketTimeOutError. Any other read
					// failure comes back as {0, 0}, which falls to the last branch below and
					// requests offset 0, a full send.
					try {
						processStep2Receive = processStep2Receive(bis);
					}catch(SocketTimeoutException e) {
						e.printStackTrace();
						socketTimeOutError();
						return;
					}

					long nFilePointer = processStep2Receive[0];
					FileItem item = listFileInfo.get(i);
					// Chooses the offset. Example: a 1000-byte file with pointer 400 resumes at
					// 400 directly when this is the auto-send resume item and no jump is pending.
					// Otherwise the mobile-tab listener receives this job, the item and 400 to
					// decide, with no request written in that branch. Without a listener, 0 is
					// sent. A pointer of 1000 with the JUMP skip value sends 1000, so no bytes
					// remain and the item counts as jumped.
					if(isAutuSending && managerID == i && !AutoSendingUtil.getInstance().getSendJump(service, mac) && AutoSendingUtil.getInstance().getSendIdx(service, mac) != -1
							&& nFilePointer > 0 && item.length() > nFilePointer) {
						processStepAppendRequest(bos, nFilePointer);
						AutoSendingUtil.getInstance().putSendJump(service, mac, false);
					} else if( nFilePointer > 0 && item.length() > nFilePointer) {
						if (service.getMobileTabModelListener() != null) {
							service.getMobileTabModelListener().onFileAppendSend(service, this,
									item,
									nFilePointer, managerID > 0);
						} else {
							processStepAppendRequest(bos, 0);
							AutoSendingUtil.getInstance().putSendJump(service, mac, false);
						}
					} else if(nFilePointer > 0 && item.length() == nFilePointer && processStep2Receive[1] == SharedPreferenceUtil.EDuplication.JUMP.ordinal()) {
						processStepAppendRequest(bos, item.length());

						if(FileProgressDialog.instance  != null && item != null && item.getPath() != null) {
							FileProgressDialog.instance.addJumpCnt(item.getPath());
						}

						Log.d("KHY", "RESULT_PROCESS1_SUCCESS jump: " + nFilePointer);
						AutoSendingUtil.getInstance().putSendJump(service, mac, false);
					} else {// 이어전송이 아니면 0으로 셋팅
						processStepAppendRequest(bos, 0);
						AutoSendingUtil.getInstance().putSendJump(service, mac, false);
					}

					////////////////////////////////////////////////////////////////////////
		            /* 이어전송 Response 수신 */
		            ////////////////////////////////////////////////////////////////////////
					int nStatus = processStepAppendResponse(bis);
					Log.d("KHY", "RESULT_PROCESS1_SUCCESS nStatus: " + nStatus);
					if (nStatus == 0) {
						isFaile = true;
						processSocketError(listFileItem.get(i), nStatus);
						Log.d("KHY", "[processSocketError] function");
					} else if (nStatus == 1) {
						/////////////////////////////////////////////////////////
			            /* 전송 */
			            /////////////////////////////////////////////////////////
			            FileInputStream fis = null;
			            try {
			            	fis = new FileInputStream(listFileItem.get(i).getAbsolutePath());
			            	
			            	// Skipping starts the read at the resume offset, and the dialog counts
			            	// those bytes as already done. Example: offset 400 makes the read
			            	// begin at byte 400 and the progress start at 400.
			            	if (m_TempFilePointer > 0) {
			            		try {
			            			fis.skip(m_TempFilePointer);

			            			if (FileProgressDialog.instance != null && !FileProgressDialog.instance.isCanceled()) {
			            				FileProgressDialog.instance.setDownLoadingCountValue(m_TempFilePointer);
			            			}
			            		} catch (SocketTimeoutException e_stime) {		        	
			            			socketTimeOutError();
			            		} catch (Exception e) {

			            		}
			            	}
			            	fisWrapper = new FileInputWrapper();
			            	fisWrapper.setFis(fis);
			            	try {	            		
			    	            boolean isCrypt = SharedPreferenceUtil.getInstance().getCrypt(service);

			    	            // sendFile comes from FileTransfer. When it returns false,
			    	            // sendFileIOError reports the item and the loop moves on; a socket
			    	            // timeout or IOException aborts the job.
			    	            boolean isSendFile = sendFile(i, listFileItem.get(i).getAbsolutePath(), fisWrapper, socket, bos, true, m_TempFilePointer, isCrypt);
			    	            
								Log.d("KHY","isSendFile: " + isSendFile);
			    	            // 파일쓰기 오류 체크
			    	            if (!isSendFile) {
			    	            	sendFileIOError(service, bos, listFileItem.get(i));
			    					continue;
			    	            }
			            	} catch (SocketTimeoutException e_stime1) {		        	
		            			socketTimeOutError();
		            			return;
		            		} catch (IOException e_io) {
								Log.output("FileTransfer.txt", "[FileSendJobRequestMobile] Exception_005 : " + e_io.getLocalizedMessage());			
		            			processSocketError(listFileItem.get(i), -1);
		            			processThreadExit();
		            			return;
		            		}

			            	if (FileProgressDialog.instance != null && !FileProgressDialog.instance.isCanceled()) {
			            		try {
			            			
			            			String temp = listFileItem.get(i).getName();	            			
			            			if (Normalizer. isNormalized(temp, Normalizer.Form.NFD)) {
										temp = Normalizer.normalize(temp, Normalizer.Form.NFC);
									}

			            			// After a successful send the item is marked auto-skip and
			            			// counted as succeeded in the dialog.
			            			listFileItem.get(i).setAutoSkip(true);
			            			FileProgressDialog.instance.setSuccessedCountValue(temp);

									if(service.getSessionInformation().getUdpVersion() >= 2) {
										if(service.getSessionInformation().isSyncSending() || AutoSendingUtil.getInstance().getSendSync(service, service.getSelectedAgentInfo().getStrMac())) {
											long lastModify = listFileItem.get(i).lastModified();
											String folder = "";
											for (int j = i; j >= 0; j--) {
												if(lastModify != listFileItem.get(j).lastModified()) break;
												folder += listFileItem.get(j).getAbsolutePath() + "|";
											}
										}

										// Idx 저장
										if(i == listFileItem.size() - 1) {
											AutoSendingUtil.getInstance().setSendList(service, mac, null);
										} else {
											AutoSendingUtil.getInstance().putSendIdx(service, mac, i);
										}
									}
			            		} catch (Exception e_temp) {
									Log.output("FileTransfer.txt", "[FileSendJobRequestMobile] Exception_006 : " + e_temp.getLocalizedMessage());
									Log.output("FileTransfer.txt", "[FileSendJobRequestMobile] Exception_006 : " + e_temp.toString());
			            			FileProgressDialog.instance.setSuccessedCountValue(null);
			            		}
			            	}
			            } catch (FileNotFoundException e) {
							Log.output("FileTransfer.txt", "[FileSendJobRequestMobile] Exception_007 : " + e.getLocalizedMessage());
							Log.output("FileTransfer.txt", "[FileSendJobRequestMobile] Exception_007 : " + e.toString());
		        			processSocketError(listFileItem.get(i), -1);
		        			processThreadExit();
							return;
		    	        }
		    			
					} else if (nStatus == 2){
						// 파일 보내는 도중 서버에서 socket error
						processSocketError(listFileItem.get(i), nStatus);
					} else if (nStatus == 3){
						// Ignore후 다음 파일
						continue;
					} else if (nStatus == 4){
						// Overwite후 다음 파일
						continue;
					} else if (nStatus == 5){
						socketTimeOutError();
						return;
					}

					// After the last item for version 2 or later, this agent's receive list is
					// cleared.
					if(service.getSessionInformation().getUdpVersion() >= 2 && i == listFileItem.size() - 1) {
						AutoSendingUtil.getInstance().setReceiveList(service, service.getSelectedAgentInfo().getStrMac(), null);
					}
				}
			}	
		}

		Log.e("KHY", "FileSendJobRequestMobile() Loof탈출하자");
		if (FileProgressDialog.instance != null && !FileProgressDialog.instance.isCanceled()) {
			FileProgressDialog.instance.setFinishCountValue();
		}

		// In mode 371, with an open RUDP socket, a single zero byte marks the end of the list; a
		// write failure is only logged.
		if(service.isServerRelay() == 371 && service.getRudpSocket() != null && !service.getRudpSocket().isClosed()) {
			byte[] bFileComplite = new byte[1];
			bFileComplite[0] = 0x00;

			try {
				if(bos != null) {
					bos.write(bFileComplite, 0, bFileComplite.length);
					bos.flush();
				}
			}catch (IOException e_io) {
				e_io.printStackTrace();
			}
		}

		// Only the socket modes have a registered socket to close here; processThreadExit then
		// closes the streams in mode 371.
		if (param.isServerRelay() != 371) {
			service.closeTCPSocket(mSessionName);
		}
		
		Log.d("KHY", "[run] 쓰레드 종료");	
		processThreadExit();
	}
	
	/**
	 * Handles a read timeout. It clears the running flag, closes both streams and the registered
	 * socket, sets the dialog to auto-ready and asks the service to reconnect. Unlike the error
	 * paths, it does not call processThreadExit, so the finish callback and the DeleteJob reset
	 * are not reached along this path.
	 */
	private void socketTimeOutError() {

		FileTransferUtil.getInstance().setRunning(false); 

		Log.d("KHY", "[processSocketError] socketTimeOutError @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
		
		if (bos != null) {
			try {
				bos.close();
				Log.d("KHY", "[processSocketError] bos close");
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("KHY", "[processSocketError] bos close IOException");
			}
			bos = null;
		}
		
		if (bis != null) {
			try {
				bis.close();
				Log.d("KHY", "[processSocketError] bis close");
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("KHY", "[processSocketError] bis close IOException");
			}
			bis = null;
		}

		if(param.isServerRelay() != 371) {
			service.closeTCPSocket(mSessionName);
		}
		
		Log.i("FileTransfer.txt", "[processSocketError] 파일전송 수행중 플래그 변경 시도 : FileSendJobRequestMobile.processSocketError()" + isFaile + ",");

		if(FileProgressDialog.instance != null) {	
			FileProgressDialog.instance.setAutoReady(service);
		}
		service.reConnect();
	}

	/**
	 * 파일/폴더 정보 교환을 위한 요청 및 응답
	 * return ) 1: 파일 보내기 성공
	 * return ) 2: 파일 보내기 실패
	 * return ) 3: 파일 크기 0
	 * return ) 4: 폴더 생성 요청
	 */
	public int processStep1Send(BufferedOutputStream bos, FileItem item) {
		
		Log.d("KHY","[processStep1Send] function");
		byte[] bType;
		byte[] bFileSize = null;
		byte[] bName;
		byte[] bNameLen;
		
		int nPackSize = 0;
		if (item.isDirectory()) {
			bType = new byte[1];
			bType[0] = (byte)0xbe;
			
			nPackSize += bType.length;
		} else {
			bType = new byte[1];
			bType[0] = (byte)0x98;
			
			nPackSize += bType.length;
		}
		
		String strFileInfo = null;
		
		if (item != null) {

			// With sync sending, the name is the sync-folder title, the account and the file name,
			// joined by '/'. Otherwise it is the path relative to strCurrentPath. Example:
			// strCurrentPath "/sdcard/DCIM" and item "/sdcard/DCIM/a/b.jpg" give "/a/b.jpg", then
			// "a/b.jpg" once the leading separator is cut.
			if(service != null && ((service.getSessionInformation() != null && service.getSessionInformation().isSyncSending()) || (service.getSelectedAgentInfo() != null && AutoSendingUtil.getInstance().getSendSync(service, service.getSelectedAgentInfo().getStrMac())))) {
				strFileInfo = service.getString(R.string.opt_title_syncro_folder) + "/" + SharedPreferenceUtil.getInstance().getAccount(service) + "/" + item.getName();
			} else {
				// 상대 파일명 작성
				if (strCurrentPath == null) {
					strFileInfo = item.getName();	// 그대로 파일이름을 전송
				} else {
					strFileInfo = item.getAbsolutePath();
					strFileInfo = strFileInfo.substring(strCurrentPath.length());

					if (strFileInfo.startsWith(File.separator)) {
						strFileInfo = strFileInfo.substring(File.separator.length());
					}

					strFileInfo.replaceAll("/", "\\\\");
				}
			}


			// Names in decomposed (NFD) form are composed to NFC, so the peer receives precomposed
			// characters; for plain ASCII names this changes nothing.
			boolean isNeedNormalize = Normalizer.isNormalized(strFileInfo, Normalizer.Form.NFD);
			if(isNeedNormalize) {
				strFileInfo = Normalizer.normalize(strFileInfo, Normalizer.Form.NFC);
			}
        }
		
		String strName = strFileInfo;
		
		// For an .apk whose archive can be read, the sent name becomes only the app label plus
		// ".apk", dropping the relative folder. Example: "apps/x.apk" labelled "Notes" is sent as
		// "Notes.apk".
		if (item.getAbsolutePath().toLowerCase().endsWith(".apk")) {
            PackageInfo packageInfo = service.getPackageManager().getPackageArchiveInfo(item.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
            if(packageInfo != null){
    	        ApplicationInfo appInfo = packageInfo.applicationInfo;
    			
    	        if(Build.VERSION.SDK_INT >= 8){
    				//API 8에사만 지정해야함.
    				appInfo.sourceDir = item.getAbsolutePath();
    				appInfo.publicSourceDir = item.getAbsolutePath();
    			}
    	    	       	        
    	        /* 앱 이름 처리 */    	        
    	        CharSequence appName = packageInfo.applicationInfo.loadLabel(service.getPackageManager());

    	        String appNameTemp = appName.toString();
    	        appNameTemp = appNameTemp.replace("\n", "");
    	        strName = appNameTemp + ".apk";
            }
		}
		
		try {
			// UTF-8 is the intended encoding; the platform default charset is used only if UTF-8
			// is reported as unsupported.
			bName = strName.getBytes("utf-8");
		} catch (UnsupportedEncodingException e2) {
			bName = strName.getBytes();
		}
		nPackSize += bName.length;

		Log.output("FileTransfer_FileInfo.txt", "[processStep1Send] 파일이름 : " + strName);
		
		bNameLen = UnitTransfer.getInstance().intToByteArray(bName.length);
		nPackSize += bNameLen.length;
		
		Log.output("FileTransfer_FileInfo.txt", "[processStep1Send] 파일이름 길이 : " + bName.length);

		if (!item.isDirectory()) {
			// 파일 사이즈
			long nFileSize = item.length();
			
			Log.output("FileTransfer_FileInfo.txt", "[processStep1Send] 파일사이즈 : " + nFileSize);
			
			bFileSize = UnitTransfer.getInstance().longtoByteArray(nFileSize);
			nPackSize += bFileSize.length;
		}
		
		// 패킷 합하기
		ByteBuffer buf = ByteBuffer.allocate(nPackSize);
		if (bType != null) {
			buf.put(bType);
		}
		if (bNameLen != null) {
			buf.put(bNameLen);
		}
		if (bName != null) {
			buf.put(bName);
		}
		if (bFileSize != null && !item.isDirectory()) {
			buf.put(bFileSize);
		}
		
		try {
			bos.write(buf.array(), 0, buf.array().length);
			bos.flush();
			if(item.isDirectory()) {
				return RESULT_PROCESS1_FOLDER;
			}
			else if(item.length() == 0) return RESULT_PROCESS1_FILESIZE_0;

			return RESULT_PROCESS1_SUCCESS;
		} catch (Exception e) {			
			e.printStackTrace();
			Log.e("processStep1Send",e.toString());
			return RESULT_PROCESS1_SOCKETERROR;
		}
	}

	
	/**
	 * 이어전송 위치(resume position) 수신
	 * return) {파일 포인터, skip 값}, 수신 오류 시 {0, 0}
	 */
	public long[] processStep2Receive(BufferedInputStream bis) throws SocketTimeoutException{
		long[] result = new long[2];	// {nFilePointer, nSkip}
		byte[] bType = new byte[1];
		byte[] bFilePointer = new byte[8];
		byte[] isSkip = new byte[1];
		
		try {
			// 1. Receive Header check
			Log.d("KHY", "processStep2Receive()1 -S ");
			bTcpRes = new TcpUtil().recv(bType.length, bis, bType);
			Log.d("KHY", "processStep2Receive()1 -E " + bTcpRes);
			if (!bTcpRes) throw new IOException();
			
			int nType = (bType[0] < 0) ? bType[0] + 256 : bType[0];

			Log.d("KHY","processStep2Receive()1 nType: " + nType);
			if (nType != 0x99) {
				throw new IOException();
			}
			
			Log.d("KHY", "processStep2Receive()2 -S ");
			// 2. Receive File Pointer 받기
			bTcpRes = new TcpUtil().recv(bFilePointer.length, bis, bFilePointer);
			Log.d("KHY", "processStep2Receive()2 -E " + bTcpRes);
			if (!bTcpRes) {
				throw new IOException();
			}
			
			long nFilePointer = UnitTransfer.getInstance().byteArraytoLong(bFilePointer);
			
			Log.d("KHY", "processStep2Receive()3-S ");
			bTcpRes = new TcpUtil().recv(isSkip.length, bis, isSkip);
			Log.d("KHY", "processStep2Receive()3-E " + bTcpRes);
			if (!bTcpRes) throw new IOException();

			int nSkip = (isSkip[0] < 0) ? isSkip[0] + 256 : isSkip[0];

			result[0] = nFilePointer;
			result[1] = nSkip;
			Log.d("KHY","processStep2Receive()1 nSkip: " + nSkip + ", nFilePointer " + nFilePointer);
		}catch (SocketTimeoutException e) {
			throw new SocketTimeoutException();
		}catch (IOException e) {
			Log.d("KHY", "[processStep2Receive] IOException msg zz: " + e.getMessage());
			result[0] = 0;
			result[1] = 0;
		}

		return result;
	}
	
	
	/**
	 * return) 1: append request - success
	 * return) 2: append request - fail
	 * return) 5: append request - socket timeout
	 */
	public int processStepAppendRequest(BufferedOutputStream bos, long nFilePointer) {
		byte[] bType = new byte[1];
		int nResult = 1;

		if(service.getSelectedAgentInfo() != null && service.getSelectedAgentInfo().getStrMac() != null) {
			if (AutoSendingUtil.getInstance().getSendIdx(service, service.getSelectedAgentInfo().getStrMac()) == -1) {
				AutoSendingUtil.getInstance().putSendIdx(service, service.getSelectedAgentInfo().getStrMac(), 0);
			}

			AutoSendingUtil.getInstance().putSendJump(service, service.getSelectedAgentInfo().getStrMac(), false);
		}

		bType[0] = (byte)0x9a;
		
		byte[] bFilePointer =  UnitTransfer.getInstance().longtoByteArray(nFilePointer);
		ByteBuffer buffer = ByteBuffer.allocate(bType.length + bFilePointer.length);
		buffer.put(bType);
		buffer.put(bFilePointer);
		
		m_TempFilePointer = nFilePointer;
		try {
			bos.write(buffer.array(), 0, buffer.array().length);
			bos.flush();
		} catch(SocketTimeoutException e_stime) {
			nResult = RESULT_PROCESS1_SOCKETTIME;
		} catch (Exception e) {			
			e.printStackTrace();
			nResult = RESULT_PROCESS1_SOCKETERROR;
		}
		return nResult;
	}
	
	
	/**
	 * return) 0: append response - error
	 * return) 1: append response - confirm append
	 * return) 5: append response - socket timeout
	 * 그 외: 수신한 상태 값
	 */
	public int processStepAppendResponse(BufferedInputStream bis) {
		int nStatus = 0;
		byte[] bType = new byte[1];
		byte[] bStatus = new byte[1];
		
		try {
			Log.d("KHY","processStepAppendResponse1 -S");
		
			bTcpRes = new TcpUtil().recv(bType.length, bis, bType);
			Log.d("KHY","processStepAppendResponse1 -E");
			if (!bTcpRes) throw new IOException();

			int nType = (bType[0] < 0) ? bType[0] + 256 : bType[0];

			Log.d("KHY","processStepAppendResponse nType: " + nType);
			
			if (nType != 0x9b) {
				throw new IOException();
			}
			
			bTcpRes = new TcpUtil().recv(bStatus.length, bis, bStatus);
			if (!bTcpRes) throw new IOException();
			
			nStatus = (int) bStatus[0];
		}catch(SocketTimeoutException e) {
			nStatus = RESULT_PROCESS1_SOCKETTIME;
		} catch (IOException e) {
			Log.d("KHY", "[processStep2Receive] IOException msg : " + e.getMessage());
			nStatus = 0;
		}

		return nStatus;
	}
	
	public long getnCurrentData() {
		return nCurrentData;
	}
	public void setnCurrentData(long nCurrentData) {
		this.nCurrentData = nCurrentData;
	}
	public long getnMaxData() {
		return nMaxData;
	}
	public void setnMaxData(long nMaxData) {
		this.nMaxData = nMaxData;
	}
	public long getnCurrentTotalData() {
		return nCurrentTotalData;
	}
	public void setnCurrentTotalData(long nCurrentTotalData) {
		this.nCurrentTotalData = nCurrentTotalData;
	}
	public long getnMaxTotalData() {
		return nMaxTotalData;
	}
	public void setnMaxTotalData(long nMaxTotalData) {
		this.nMaxTotalData = nMaxTotalData;
	}

	/**
	 * Clears the running flag and closes the streams and the registered socket. If the dialog
	 * exists and was canceled, or state is not -1, it passes the unsent tail to
	 * setDialogFileSendCancel, and state 2 also fires onPCStorageFull. Example: with 10 items and
	 * 3 succeeded, items 3 to 9 are passed. When the dialog exists but neither condition holds, it
	 * is set to auto-ready instead.
	 */
	public void processSocketError(FileItem item, int state) {
		FileTransferUtil.getInstance().setRunning(false); 

		Log.d("KHY","[processSocketError] function" + item);	
		
		if (bos != null) {
			try {
				bos.close();
				Log.d("KHY","[processSocketError] bos close");
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("KHY","[processSocketError] bos close IOException");							
			} 
			bos = null;
		}
		
		if (bis != null) {
			try {
				bis.close();
				Log.d("KHY","[processSocketError] bis close");
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("KHY","[processSocketError] bis close IOException");		
			} 
			bis = null;
		}

		if(param.isServerRelay() != 371) {
			service.closeTCPSocket(mSessionName);
		}
		
		Log.i("FileTransfer.txt", "[processSocketError] 파일전송 수행중 플래그 변경 시도 : FileSendJobRequestMobile.processSocketError()" + isFaile +",");

		if (FileProgressDialog.instance != null 
				&& (FileProgressDialog.instance.isCancel()
				|| state != -1)
			) {
			FileItemList<FileItem> fileItems = new FileItemList<FileItem>();
			for (int i = FileProgressDialog.instance.getnSuccessedFileNumber(); i < getListFileInfo().size(); i++) {
				if (i >= getListFileInfo().size()) {
					break;
				}
				fileItems.add(getListFileInfo().get(i));
			}
			setDialogFileSendCancel(service, service.getString(R.string.FileDownloadDialog_FailReason_NoNetwork), fileItems, item);
			if(state == 2) {
				service.getWitPCFragmentListener().onPCStorageFull();
			}
		} else if(FileProgressDialog.instance != null) {
			FileProgressDialog.instance.setAutoReady(service);
		}
	}
	
	/**
	 * The common exit step. It clears the running flag and reports the dialog's success value to
	 * the fragment listener. It then closes the registered socket, or in mode 371 the streams,
	 * which processSocketError may already have set to null. Last, it resets DeleteJob's path
	 * list.
	 */
	public void processThreadExit() {
		FileTransferUtil.getInstance().setRunning(false); 
		if(service != null && service.getWitPCFragmentListener() != null && FileProgressDialog.instance != null) {
			service.getWitPCFragmentListener().onFinishFileUploadOnMobile(FileProgressDialog.instance.isSuccess());
		}
		Log.d("KHY", "[processThreadExit] function");

		if(param.isServerRelay() != 371) {
			service.closeTCPSocket(mSessionName);
		} else {
			try {
				if (bos != null) {
					bos.close();
					bos = null;
				}

				if (bis != null) {
					bis.close();
					bis = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		DeleteJob.m_FileSendingItemList = null;
	}

}
