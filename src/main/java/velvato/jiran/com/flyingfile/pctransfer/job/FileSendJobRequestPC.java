/*
 * Serves a peer's file requests over one stream connection. It connects in one of three modes
 * chosen by param.isServerRelay(), sends a three-byte header, and then loops reading one-byte
 * commands. A folder command is answered with a recursive listing sent in chunks, and a file
 * command streams the named file from a requested offset through the inherited sendFile. The loop
 * ends only through an exception, from a failed receive, a stop request or a zero command in mode
 * 371. The streams are then closed, processThreadExit runs and, outside mode 371, the socket
 * registered under mSessionName is closed through the service.
 */
package velvato.jiran.com.flyingfile.pctransfer.job;

import android.annotation.SuppressLint;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

import velvato.jiran.com.flyingfile.config.FileTransfer;
import velvato.jiran.com.flyingfile.dialog.FileProgressDialog;
import velvato.jiran.com.flyingfile.dialog.FileStorageTransfer;
import velvato.jiran.com.flyingfile.fileid.http.TcpUtil;
import velvato.jiran.com.flyingfile.model.FileList;
import velvato.jiran.com.flyingfile.model.TcpConnectDomain;
import velvato.jiran.com.flyingfile.pctransfer.service.BackgroundService;
import velvato.jiran.com.flyingfile.pctransfer.udp.UDP;
import velvato.jiran.com.flyingfile.util.AutoSendingUtil;
import velvato.jiran.com.flyingfile.util.FileManager;
import velvato.jiran.com.flyingfile.util.Log;
import velvato.jiran.com.flyingfile.util.SharedPreferenceUtil;
import velvato.jiran.com.flyingfile.util.TcpConnectUtil;
import velvato.jiran.com.flyingfile.util.UnitTransfer;

public class FileSendJobRequestPC extends FileTransfer implements Runnable {

	/**
	 * Read from shared preferences when run starts, then sent in the header and passed to every
	 * sendFile call.
	 */
	private boolean isCrypt = false;

	private BackgroundService service = null;
	private boolean bTcpRes = false;
	private TcpConnectDomain param = null;
	private Socket socket = null;
	private String mSessionName = null;
	private BufferedInputStream bis = null;
	private BufferedOutputStream bos = null;
	/**
	 * Counts loop iterations for logging only.
	 */
	private int whileCnt = 0; 

	public FileSendJobRequestPC(BackgroundService service, TcpConnectDomain param) {
		super(service);
		this.service = service;
		this.param = param;

		// The inherited transfer counters start at zero for this job.
		setTransferData(0);
		setTransferTotalData(0);
	}

	@SuppressLint("DefaultLocale")
	@Override
	public void run() {
		// A progress dialog still on screen is closed first; any failure while closing it is
		// ignored.
		if( FileProgressDialog.instance != null && FileProgressDialog.instance.isShowing() )
			try{ FileProgressDialog.instance.dismiss(); }catch(Exception e){}

			// This start notice pairs with onFinishFileUploadOnPC in processThreadExit; both fire
			// only in mode 371.
			if(service.getWitPCFragmentListener() != null && param.isServerRelay() == 371) {
				service.getWitPCFragmentListener().onStartFileUploadOnPC();
			}

			Log.d("KHY", "[run]FileSendJobRequestPC 쓰레드 시작");
			// Modes other than 371 use a TCP socket registered with the service under a session
			// name. When no name is given, a random UUID with its dashes removed is used, 32 hex
			// digits.
			if(param.isServerRelay() != 371) {
				socket = new Socket();
				if(param.getStrSessionName() == null) {
					mSessionName = UUID.randomUUID().toString();
					mSessionName = mSessionName.replace("-", "");
				} else {
					mSessionName = param.getStrSessionName();
				}

				service.putSocketMap(mSessionName, socket);
			}

			// Mode 372 connects to the fixed relay host and port with a 120 s timeout, and
			// findSession must then succeed on the new streams before any data is exchanged.
			if(param.isServerRelay() == 372) {
				InetSocketAddress addr = new InetSocketAddress(UDP.VALUE_OF_RELAYSERVER_HOST, UDP.VALUE_OF_RELAYSERVER_TCPPORT);
				try {
					socket.connect(addr, 120000);
					bis = new BufferedInputStream(socket.getInputStream(), 256 * 1024);
					bos = new BufferedOutputStream(socket.getOutputStream(), 256 * 1024);
				}catch(Exception e) {
					processSocketError();
					processThreadExit();
					service.closeTCPSocket(mSessionName);
					return;
				}
				boolean res = TcpConnectUtil.getInstance().findSession(bis, bos, param.getSessionName());
				if(socket == null || res == false) {
					processSocketError();
					processThreadExit();
					service.closeTCPSocket(mSessionName);
					return;
				}
			}else if(param.isServerRelay() == 370) {
				try {
					socket = new Socket();
					service.putSocketMap(mSessionName, socket);
					SocketAddress socketAddress = new InetSocketAddress(param.getHost(), param.getPort());
					socket.connect(socketAddress, 120000);
					bis = new BufferedInputStream(socket.getInputStream(), 256 * 1024);
					bos = new BufferedOutputStream(socket.getOutputStream(), 256 * 1024);
				} catch (IOException e) {
					processSocketError();
					processThreadExit();
					service.closeTCPSocket(mSessionName);
					return;
				}
			}else {
				// Any other mode reuses the service's RUDP socket, reinitialising it and
				// rebuilding its streams before wrapping them. No socket is registered here, so
				// the cleanup paths skip closeTCPSocket.
				try {
					if(service.getRudpSocket() != null) {
						service.getRudpSocket().init();
						service.getRudpSocket().initStream();

						bis = new BufferedInputStream(service.getRudpSocket().getInputStream(), 256 * 1024);
						bos = new BufferedOutputStream(service.getRudpSocket().getOutputStream(), 256 * 1024);
					}
				}catch(Exception e) {
					processSocketError();
					processThreadExit();
					return;
				}
			}

			// A 120 s read timeout turns a silent peer into an exception inside the receive loop.
			if(param.isServerRelay() != 371) {
				try {
					socket.setSoTimeout(120000);
				} catch (Exception e) {
					processSocketError();
					processThreadExit();
					service.closeTCPSocket(mSessionName);
					return;
				}
			}

			boolean isUsingFileid = FileStorageTransfer.getInstance().isUseFileTransfer();
			isCrypt = SharedPreferenceUtil.getInstance().getCrypt(service);

			// Header: the byte 'x', then a flag byte chosen by isUsingFileid, then 1 or 0 for
			// encryption; all three are written and flushed together.
			byte[] bType = new byte[1];
			bType[0] = (byte) 'x';

			byte[] bFlag = new byte[2];
			bFlag[0] = isUsingFileid ? (byte) 84 : (byte) 70;
			bFlag[1] = isCrypt ? (byte) 1 : (byte) 0;

			Log.d("KHY", "[FileSendJobRequestPC] isCrypt : " + isCrypt);

			try {
				ByteBuffer bBuf = ByteBuffer.allocate(bType.length + bFlag.length);
				bBuf.put(bType);
				bBuf.put(bFlag);

				bos.write(bBuf.array(), 0, bBuf.array().length);
				bos.flush();
			}catch(Exception e) {
				processSocketError();
				processThreadExit();
				if(param.isServerRelay() != 371) {
					service.closeTCPSocket(mSessionName);
				}
				return;
			}

			// With UDP version 2 or later and a selected agent that has a MAC, the auto-sending
			// send and receive lists for that MAC are cleared and its PC receive index is removed.
			if(service.getSessionInformation().getUdpVersion() >= 2 && service.getSelectedAgentInfo() != null && service.getSelectedAgentInfo().getStrMac() != null) {
				AutoSendingUtil.getInstance().setSendList(service, service.getSelectedAgentInfo().getStrMac(), null);
				AutoSendingUtil.getInstance().setReceiveList(service, service.getSelectedAgentInfo().getStrMac(), null);

				AutoSendingUtil.getInstance().removePCReceiveIdx(service, service.getSelectedAgentInfo().getStrMac());
			}


			// When file-id transfer is in use, the connection is torn down right after the header
			// and no requests are served.
			if(isUsingFileid) {
				processSocketError();
				processThreadExit();
				if(param.isServerRelay() != 371) {
					service.closeTCPSocket(mSessionName);
				}
			}else {

				try {

					FileTransfer.FileInputWrapper fisWrapper = new FileTransfer.FileInputWrapper();

					int idx = 0;

					while(true) {
							whileCnt++;
							Log.e("KHY", "While Cnt : " + whileCnt);

						byte[] bType1 = new byte[1];
						bTcpRes = new TcpUtil().recv(bType1.length, bis, bType1);
						if(bTcpRes == false) {
							throw new Exception();
						}

						// Java bytes are signed, so values above 127 arrive negative and are
						// shifted back into 0..255, e.g. -113 becomes 143.
						int nType = bType1[0];
						if(nType < 0) {
							nType += 256;
						}

							Log.e("KHY", "While nType : " + nType);

						// Commands 0 and 150 leave the switch and go on to read a file request,
						// 143 is answered and loops back, and any other byte is ignored. In mode
						// 371 a 0 ends the loop instead.
						switch(nType) {
						case 0:
							if(service.isServerRelay() == 371) {
								processThreadExit();
								throw new Exception();
							}
							break;
						case 143:
							long nStartMillisecond = System.currentTimeMillis();

							byte[] bFolderPathLen = new byte[4];
							bTcpRes = new TcpUtil().recv(bFolderPathLen.length, bis, bFolderPathLen);
							if(bTcpRes == false) {
								throw new Exception();
							}
							// A four-byte big-endian length, followed by that many UTF-8 bytes of
							// folder path.
							int nFolderPathLen = UnitTransfer.getInstance().byteArrayToInt(bFolderPathLen, ByteOrder.BIG_ENDIAN);

							byte[] bFolderPath = new byte[nFolderPathLen];
							bTcpRes = new TcpUtil().recv(bFolderPath.length, bis, bFolderPath);
							if(bTcpRes == false) {
								throw new Exception();
							}

							String strFolderPath = new String(bFolderPath, "utf-8");
							File requestFolder = new File(strFolderPath);

							FileList listFilelist = new FileList();
							FileManager.getInstance().searchRecursiveAllPath(listFilelist, requestFolder);

							// The reply starts with byte 144, then the count of non-folder entries
							// and their total size, before the list chunks.
							bType1 = new byte[1];
							bType1[0] = (byte) 144;
							bos.write(bType1, 0, bType1.length);
							bos.flush();

							//폴더 Total수 보내기
							byte[] bTotalCnt = UnitTransfer.getInstance().intToByteArray(listFilelist.getnTotalCntNotFolder(), ByteOrder.BIG_ENDIAN);
							bos.write(bTotalCnt, 0, bTotalCnt.length);
							bos.flush();

							//폴더 total files size 보내기
							byte[] bTotalSize = UnitTransfer.getInstance().longtoByteArray(listFilelist.getTotalsize());
							bos.write(bTotalSize, 0, bTotalSize.length);
							bos.flush();

							//파일 목록을 100개 단위로 전송
							int nCapacity = 100;
							int nTotalCnt = listFilelist.getnTotalCntNotFolder();

							// An empty folder still gets one chunk, sent as a zero length with no
							// body.
							if(nTotalCnt == 0) {
								nTotalCnt += 1;
							}

							// The chunk count is files divided by 100, rounded up, e.g. 250 files
							// give 2 + 1 = 3 chunks.
							int nRoofCnt = (nTotalCnt /  nCapacity);
							if((nTotalCnt % nCapacity) > 0) {
								nRoofCnt += 1;
							}

							int nListIdx = 0;

							for(int i=0; i<nRoofCnt; i++) {
								StringBuffer strBufData = new StringBuffer();
								
								int nFileCnt = 0;
								
								// Only files count toward the 100 limit, so folders listed among
								// them add extra lines to a chunk.
								for(; (nListIdx<listFilelist.size()) && (nFileCnt<nCapacity); nListIdx++) {
									File item = listFilelist.get(nListIdx);

									if(item.isDirectory() == false) {
										nFileCnt++;
									}

									String strRelativePath = item.getAbsolutePath();
									// Cutting away the parent folder's path keeps the requested
									// folder's own name, e.g. /sdcard/DCIM/a.jpg requested as
									// /sdcard/DCIM becomes DCIM/a.jpg.
									strRelativePath = strRelativePath.substring(requestFolder.getParentFile().getAbsolutePath().length());

									if(strRelativePath.startsWith(File.separator)) {
										strRelativePath = strRelativePath.substring(File.separator.length());
									}

									//폴더는 / 를 \ 로 변환
									if(item.isDirectory()) {
										// After regex replacement escaping, this inserts a single
										// backslash per slash; file lines keep their forward
										// slashes.
										strRelativePath = strRelativePath.replaceAll("/", "\\\\");
									}

									strBufData.append(strRelativePath);

									if(item.isDirectory() == false) {
										strBufData.append("|");
										strBufData.append(item.length());
									}

									strBufData.append("\n");
								}

								byte[] bData = strBufData.toString().getBytes("utf-8");

								// Each chunk goes out as a four-byte big-endian byte length
								// followed by the UTF-8 text, with the body skipped when it is
								// empty.
								byte[] bDataLen = UnitTransfer.getInstance().intToByteArray(bData.length, ByteOrder.BIG_ENDIAN);
								bos.write(bDataLen, 0, bDataLen.length);
								bos.flush();
								if(bData.length != 0) {
									bos.write(bData, 0, bData.length);
									bos.flush();
								}

							}

							//없을 때
							if(listFilelist.size() == 0) {
								//처리안함
							}

							Log.d("KHY","timer(ms) : " + (System.currentTimeMillis() - nStartMillisecond));
							continue;
						case 150:
							break;
						default:
							continue;
						}

						byte[] bStatus = new byte[1];
						byte[] bFilePathLen = new byte[4];

						//이어받기 시작 위치
						byte[] bFilePointer = new byte[8];	

						bTcpRes = new TcpUtil().recv(bStatus.length, bis, bStatus);
						if(bTcpRes == false) {
							throw new Exception();
						}
						int nStatus = bStatus[0];
						if(nStatus < 0) {
							nStatus += 256;
						}

						//status가 1일 때만 처리
						if(nStatus == 1) {
							// Any status other than 1 returns to the top of the loop to read the
							// next command byte.
							bTcpRes = new TcpUtil().recv(bFilePathLen.length, bis, bFilePathLen);
							if(bTcpRes == false) {
								throw new Exception();
							}
							// This length is read with UnitTransfer's default byte order, unlike
							// the folder request, which names big-endian.
							int nFilePathLen = UnitTransfer.getInstance().byteArrayToInt(bFilePathLen);

							byte[] bFilePath = new byte[nFilePathLen];
							bTcpRes = new TcpUtil().recv(bFilePath.length, bis, bFilePath);
							if(bTcpRes == false) {
								throw new Exception();
							}
							String strFilePath = new String(bFilePath, "utf-8");
							File file = new File(strFilePath);

							long nFileLength;
							if(file.exists() == true) {
								nFileLength = file.length();
							}else {
								nFileLength = 0;
							}

							bTcpRes = new TcpUtil().recv(bFilePointer.length, bis, bFilePointer);
							if(bTcpRes == false) {
								throw new Exception();
							}

							// An eight-byte resume offset; the input stream skips that many bytes
							// before sending starts.
							long nFilePointer = UnitTransfer.getInstance().byteArraytoLong(bFilePointer);

							try {
								FileInputStream fis = new FileInputStream(strFilePath);

								if(nFilePointer != 0) {
									fis.skip(nFilePointer);
								}

								fisWrapper.setFis(fis);
							} catch (Exception e) {
								// If the file cannot be opened, an I/O error is sent and the loop
								// moves on to the next command. If even that send fails, the
								// streams are torn down and the loop still continues.
								try {
									sendFileIOError(service, bos, null); //파일 열기 실패
								} catch (IOException e1) {
									processSocketError();
									processThreadExit();
									continue;
								}
								continue;
							}

							// The inherited sendFile gets the current socket, output stream and
							// crypt flag, and its result decides whether an error is reported
							// below.
							boolean isTransferSuccess = sendFile(idx, strFilePath, fisWrapper, socket, bos, false, 0, isCrypt);
							Log.d("KHY", "Loof를 탈출헙다 isTransferSuccess: " + isTransferSuccess);
							//전송실패하면 Error를 Send
							if(isTransferSuccess == false && service.isServerRelay() != 371) {
								try {
									sendFileIOError(service, bos, null);
									continue;
								} catch (IOException e) {
									processSocketError();
									processThreadExit();
									continue;
								}
							}

							//전송중단시 Exception 처리
							if(isSendStop) {
								// isSendStop is inherited state. It is cleared before the throw,
								// and the throw ends the loop through the teardown below.
								Log.d("KHY","break 먹었다");
								isSendStop = false;
								throw new Exception();
							}else {
								Log.d("KHY","continue 먹었다");
							}
						}
					}

				} catch (Exception e) {
					// Every exit from the loop lands here: the streams are closed, the listener is
					// told, and outside mode 371 the session socket is closed.
					processSocketError();
					processThreadExit();

					e.getStackTrace();
					if(param.isServerRelay() != 371) {
						service.closeTCPSocket(mSessionName);
					}
					Log.e("KHY","[FileSendJobRequestPC()] Loof탈출하자");
				}

				// processSocketError may already have set bis and bos to null; the exception from
				// closing them is then caught and only logged.
				try {
					bis.close();
				} catch (Exception e1) {
					Log.d("KHY", "[run] bis close Error");

					Log.output("FileTransfer.txt", "[FileSendJobRequestMobile] Exception_012 : " + e1.getLocalizedMessage());
					Log.output("FileTransfer.txt", "[FileSendJobRequestMobile] Exception_012 : " + e1.toString());
				}

				try {
					bos.close();
					Log.d("KHY", "[run] bos close");
				} catch(Exception e1) {
					Log.output("FileTransfer.txt", "[FileSendJobRequestMobile] Exception_013 : " + e1.getLocalizedMessage());
					Log.output("FileTransfer.txt", "[FileSendJobRequestMobile] Exception_013 : " + e1.toString());

					Log.d("KHY", "[run] bis close Error");
				}

				if(param.isServerRelay() != 371) {
					service.closeTCPSocket(mSessionName);
				}

				Log.d("KHY", "[run] 쓰레드 종료");

				Log.output("FileTransfer.txt", "[run_002] 파일전송 수행중 플래그 변경 시도 : FileSendJobRequestPC.run()");
		}
	}

	/**
	 * Acts only in modes other than 371. It closes the output stream, then the input stream,
	 * setting each to null, and closes the socket only while it is connected. A second call finds
	 * null fields and skips them; in mode 371 the RUDP streams are left open.
	 */
	public void processSocketError() {

		if(param.isServerRelay() != 371) {
			Log.d("KHY", "[processSocketError] function");
			if(bos != null) {
				Log.d("KHY", "[processSocketError] bos is not null");
				try {
					bos.close();
					Log.d("KHY", "[processSocketError] bos close");
				} catch (IOException e) {
					Log.d("KHY", "[processSocketError] bos close Error");
				}

				bos = null;
			}else {
				Log.d("KHY", "[processSocketError] bos is null");
			}

			if(bis != null) {
				Log.d("KHY", "[processSocketError] bis is not null");
				try {
					bis.close();
					Log.d("KHY", "[processSocketError] bis is close");
				} catch (IOException e) {
					Log.d("KHY", "[processSocketError] bis is close Error");
				}

				bis = null;
			}else {
				Log.d("KHY", "[processSocketError] bis is null");
			}

			if(socket != null && socket.isConnected()) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				socket = null;
			}
		}
	}

	/**
	 * Notifies the listener only in mode 371; in other modes it just logs.
	 */
	private void processThreadExit() {
		if(service.getWitPCFragmentListener() != null && param.isServerRelay() == 371) {
			service.getWitPCFragmentListener().onFinishFileUploadOnPC();
		}

		Log.d("KHY", "[processThreadExit] function");
	}
}
