/*
 * Fetches a PC's file listing over one socket and streams it to a WithAgentPCTabFragmentCallback.
 * doInBackground picks the transport from the isServerRelay code: 372 goes through a relay TCP
 * server, 371 uses the service's hole-punched RUDP socket, and any other value makes a direct TCP
 * connection. It then reads typed packets in a loop. Type 0x99 carries a text chunk of entries,
 * parsed into the folder and file lists created in onPreExecute. Type 0x9a ends the listing and
 * triggers one combined list. Each chunk publishes its entry count, and every return first
 * publishes a finish event through processExitTask; the Boolean result picks onPostExecute's
 * callback.
 */
package velvato.jiran.com.flyingfile.pctransfer.task;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimerTask;
import java.util.UUID;

import velvato.jiran.com.flyingfile.callback.WithAgentPCTabFragmentCallback;
import velvato.jiran.com.flyingfile.fileid.http.TcpUtil;
import velvato.jiran.com.flyingfile.model.FileInfoItem_PC;
import velvato.jiran.com.flyingfile.pctransfer.service.BackgroundService;
import velvato.jiran.com.flyingfile.pctransfer.udp.UDP;
import velvato.jiran.com.flyingfile.util.Common;
import velvato.jiran.com.flyingfile.util.Log;
import velvato.jiran.com.flyingfile.util.TcpConnectUtil;
import velvato.jiran.com.flyingfile.util.UnitTransfer;

/**
 * Only the first FileListGetAsyncTaskParams is read; progress values carry event codes, and the
 * result is true once the listing loop ends normally.
 */
@SuppressLint("NewApi")
public class FileListGetAsyncTask extends AsyncTask<FileListGetAsyncTaskParams, FileListGetAsyncTaskProgress, Boolean> {

	/**
	 * Event codes stored in FileListGetAsyncTaskProgress; onProgressUpdate acts only on
	 * EVENT_FILECOUNT, EVENT_SETADAPTER and EVENT_FINISH.
	 */
	private final static int EVENT_ERROR = 0;
	private final static int EVENT_INIT = 1;
	private final static int EVENT_FILECOUNT = 3;
	private final static int EVENT_SETADAPTER = 4;
	private final static int EVENT_FINISH = 5;
	/**
	 * Array copies of the lists, filled only when a non-root path is requested so the entries can
	 * be sorted.
	 */
	private FileInfoItem_PC[] arr_Folder = null;
	private FileInfoItem_PC[] arr_File = null;
	/**
	 * Entries gathered across every 0x99 chunk of one run; onPreExecute replaces them with new
	 * empty lists.
	 */
	private List<FileInfoItem_PC> list_Folder = null;
	private List<FileInfoItem_PC> list_File = null;
	private boolean isAddDot = false;
	/**
	 * Result of the most recent TcpUtil.recv call; false is turned into an exception so the shared
	 * cleanup runs.
	 */
	private boolean bTcpRes = false;

	private char sequence = 0;
	private WithAgentPCTabFragmentCallback newListner = null;
	/**
	 * Key under which the TCP socket is registered in the service, so that closeTCPSocket can
	 * close it on any exit.
	 */
	private String sessionName = null;
	/**
	 * Stays null in hole-punching mode (371), where the service's RUDP socket is read instead.
	 */
	private Socket tcpSocket = null;

	public FileListGetAsyncTask(char sequence, WithAgentPCTabFragmentCallback fileFragmentListener) {
		this.sequence = sequence;
		this.isAddDot = false;
		newListner = fileFragmentListener;
	}

	/**
	 * Replaces the target of the progress and result callbacks; with a null listener those
	 * callbacks are skipped.
	 */
	public void setFileFragmentListener(WithAgentPCTabFragmentCallback fileFragmentListener) {
		newListner = fileFragmentListener;
	}

	/**
	 * Publishes EVENT_FINISH so onFileRequestFinish runs on the UI thread; every return in
	 * doInBackground calls this first.
	 */
	public void processExitTask() {

		Log.e("KHY", "[FileListGetTask]processExitTask()");
		FileListGetAsyncTaskProgress param = new FileListGetAsyncTaskProgress();
		param.setEvent(EVENT_FINISH);
		publishProgress(new FileListGetAsyncTaskProgress[] { param });

	}

	@Override
	protected void onPreExecute() {

		list_Folder = new ArrayList<FileInfoItem_PC>();
		list_File = new ArrayList<FileInfoItem_PC>();
		isAddDot = false;
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Boolean b) {

		// True leads to onChangedFileListTotalState; false leads to onFileRequestTimeout, which
		// covers every failure path, not only timeouts.
		if (b) {
			
			if (newListner != null)
				newListner.onChangedFileListTotalState();
			
		} else if (!b) {
			
			if (newListner != null)
				newListner.onFileRequestTimeout();
			
		}
		super.onPostExecute(b);
	}

	@Override
	protected void onProgressUpdate(FileListGetAsyncTaskProgress... values) {
		
		if (newListner != null) {
			
			// Reads only values[0]; every publishProgress call in this class passes a one-element
			// array.
			switch (values[0].getEvent()) {
			case EVENT_FILECOUNT:
				newListner.onFileRequestProgress(values[0].getnAddCnt());
				break;
			case EVENT_SETADAPTER:
				newListner.onFileRequestChunk(values[0].getList());
				break;
			case EVENT_FINISH:
				newListner.onFileRequestFinish();
				break;
			}
			
		}
		super.onProgressUpdate(values);
		
	}

	@Override
	protected Boolean doInBackground(FileListGetAsyncTaskParams... params) {

		// A null session name is replaced by a random UUID with its dashes removed, e.g. 36
		// characters becoming 32 hex digits.
		this.sessionName = params[0].getParam().getStrSessionName();
		BackgroundService service = params[0].getService();

		if (sessionName == null) {
			sessionName = UUID.randomUUID().toString();
			sessionName = sessionName.replace("-", "");
		}

		Log.i("FileListGet", sessionName + " port : " + params[0].getParam().getPort());

		// 371: 홀펀칭(RUDP) 연결, 372: 서버경유 연결
		if (params[0].getParam().isServerRelay() != 371) {
			// Every mode except 371 needs its own TCP socket, and registering it lets the service
			// close it by sessionName.
			tcpSocket = new Socket();
			service.putSocketMap(sessionName, tcpSocket);
		}

		System.out.println("!@#!@#!@#!@#$-----------------");

		BufferedInputStream bis;

		if (params[0].getParam().isServerRelay() == 372) {
			Log.print("서버경유로 연결");

			BufferedOutputStream bos;
			try {
				// The relay host and port come from UDP constants; this connect has no timeout,
				// unlike the 120000 ms on the direct path.
				InetSocketAddress serveraddress_tcp = new InetSocketAddress(UDP.VALUE_OF_RELAYSERVER_HOST, UDP.VALUE_OF_RELAYSERVER_TCPPORT);

				// 파일리스트 GET 용 TCP Socket 열기
				tcpSocket.connect(serveraddress_tcp);

				// 파일리스트 Stream 초기화
				bis = new BufferedInputStream(tcpSocket.getInputStream(), 256 * 1024);
				bos = new BufferedOutputStream(tcpSocket.getOutputStream(), 256 * 1024);
			} catch (Exception e) {
				Log.print("소켓 초기화 실패");
				service.closeTCPSocket(sessionName);
				this.processExitTask();
				return false;
			}

			// Looks up the relay session by the connect parameters' getSessionName(); a false
			// result ends the task with false.
			boolean res = TcpConnectUtil.getInstance().findSession(bis, bos, params[0].getParam().getSessionName());

			if (!res) {
				Log.print("세션 찾기 실패");
				service.closeTCPSocket(sessionName);
				this.processExitTask();
				return false;
			}

		} else if (params[0].getParam().isServerRelay() == 371) {

			Log.print("홀펀칭 연결");

			try {

				Log.e("KHY", "파일리스트 Stream 초기화");
				// Streams are wrapped around the service's shared RUDP socket, which this task
				// never closes.
				bis = new BufferedInputStream(service.getRudpSocket().getInputStream(), 256 * 1024);
				new BufferedOutputStream(service.getRudpSocket().getOutputStream(), 256 * 1024);
			} catch (Exception e) {
				Log.d("KHY", "소켓 초기화 실패");
				e.printStackTrace();
				// No closeTCPSocket here, because no TCP socket is registered in this mode.
				this.processExitTask();

				return false;
			}

		} else {
			// TCP 직접연결

			Log.print("직접연결");

			try {

				// 파일리스트 GET 용 TCP Socket 열기
				System.out.println("!@#!@#!@#!@#$-------------3123----vv" + params[0].getParam().getHost());
				// Host and port come from the connect parameters; the connect gives up after
				// 120000 ms, i.e. 2 minutes.
				InetSocketAddress serveraddress = new InetSocketAddress(params[0].getParam().getHost(), params[0].getParam().getPort());

				System.out.println("!@#!@#!@#!@#$-------------3123----aaa");

				tcpSocket.connect(serveraddress, 120000);

				System.out.println("!@#!@#!@#!@#$-------------3123----ggg");

				// 파일리스트 Stream 초기화
				bis = new BufferedInputStream(tcpSocket.getInputStream(), 256 * 1024);
				System.out.println("!@#!@#!@#!@#$-------------3123----sdf");
				new BufferedOutputStream(tcpSocket.getOutputStream(), 256 * 1024);

				System.out.println("!@#!@#!@#!@#$-------------3123----asdfasdf");

			} catch (Exception e) {
				Log.e("소켓 열기 실패", e.toString());
				service.closeTCPSocket(sessionName);
				this.processExitTask();
				return false;
			}
		}

		// Checks that the socket actually in use is still open before the read loop starts.
		if (params[0].getParam().isServerRelay() == 371) {
			if (service.getRudpSocket() == null || service.getRudpSocket().isClosed()) {
				// 소켓 처리
				Log.d("KHY", "Rudp 소켓 에러");
				this.processExitTask();
				return false;
			}
		} else {
			if (tcpSocket == null || tcpSocket.isClosed()) {
				Log.d("KHY", "tcp 소켓 에러");
				service.closeTCPSocket(sessionName);
				this.processExitTask();
				return false;
			}
		}

		// 타임아웃 설정
		try {
			if (params[0].getParam().isServerRelay() != 371) {
				// With this timeout, a recv that waits 2 minutes without data throws
				// SocketTimeoutException, an IOException, which ends the task through the recv
				// catch blocks.
				tcpSocket.setSoTimeout(120000);

			}
		} catch (SocketException e1) {
			Log.d("KHY", "예외(3) 타임아웃 설정 에러 : " + e1.toString());
			Log.print("타임아웃 설정 에러");
			service.closeTCPSocket(sessionName);
			this.processExitTask();
			return false;
		}

		String strRootPath = null;
		// 데이터 받기 loop
		while (true) {

			if (params[0].getParam().isServerRelay() != 371 && tcpSocket == null) {
				break;
			}
			System.out.println("!@#!@#!@#!@#$-----------------caasdf");

			// 1. 응답 Type 획득
			byte[] bType = new byte[1];
			try {
				// Each packet starts with one type byte; recv fills the given buffer from bis and
				// reports success as a boolean.
				bTcpRes = new TcpUtil().recv(bType.length, bis, bType);
				if (bTcpRes == false) {
					throw new IOException("nRecvCnt is zero");
				}
			} catch (IOException e) {
				Log.d("FileListGetTask", "예외(4) : " + e.toString());
				Log.print("타입 리시브 에러");
				service.closeTCPSocket(sessionName);
				this.processExitTask();
				return false;
			}
			int nPacType = 0;

			// Java bytes are signed, so 0x99 arrives as -103; adding 256 gives 153, which equals
			// 0x99.
			if (bType[0] < 0) {
				nPacType = bType[0] + 256;
			} else {
				nPacType = bType[0];
			}

			Log.d("FileListGetTask", "[FileListGetTask]첫번째 read 성공 type = " + nPacType);
			Log.print("타입 : " + nPacType);

			// A 0x99 packet is a 4-byte length followed by that many bytes of UTF-8 list text.
			if (nPacType == 0x99) {

				// 2.리스트길이 획득

				byte[] bListDataLen = new byte[4];

				try {
					bTcpRes = new TcpUtil().recv(bListDataLen.length, bis, bListDataLen);
					if (bTcpRes == false) {
						throw new IOException("nRecvCnt is zero");
					}
				} catch (IOException e) {
					Log.d("FileListGetTask", "예외(5) : " + e.toString());
					service.closeTCPSocket(sessionName);
					this.processExitTask();
					return false;
				}

				// The byte order of this length is whatever UnitTransfer.byteArrayToInt uses, so
				// the sender must match it.
				int nListDataLen = UnitTransfer.getInstance().byteArrayToInt(bListDataLen);

				Log.d("FileListGetTask", "[FileListGetTask]받은 데이터 길이 nListDataLen : " + nListDataLen);
				Log.print("리스트 길이 : " + nListDataLen);
				// 2-1. 리스트 읽기
				byte[] bListData = new byte[nListDataLen];
				try {

					bTcpRes = new TcpUtil().recv(bListData.length, bis, bListData);

					if (!bTcpRes)
						throw new Exception();

				} catch (Exception e) {
					Log.d("FileListGetTask", "예외(6) nTempReadData is error : " + e.toString());
					service.closeTCPSocket(sessionName);
					this.processExitTask();
					return false;
				}

				Log.print("----------------------------- 222");

				String strListData = null;
				try {
					// Decodes as UTF-8, falling back to the platform default charset if that name
					// were unsupported.
					strListData = new String(bListData, "utf-8");
				} catch (UnsupportedEncodingException e) {
					strListData = new String(bListData);
				}
				String[] strArrayListData = strListData.split("\n");

				if (strArrayListData[0] != null) {
					// 3-1. 헤더를 파싱
					String strListDataHeader = strArrayListData[0];
					String[] strTemp = strListDataHeader.split("\\|");
					int nIndexStart = Integer.parseInt(strTemp[0]);
					int nIndexEnd = Integer.parseInt(strTemp[1]);
					strRootPath = strTemp[2];

					// Any root path other than the literal "root" marks the listing as a
					// subfolder.
					if (!strRootPath.equals("root")) {
						if (!isAddDot)
							isAddDot = true;
					}

					Log.print("----------------------------- ");

					// 3-2. 파싱한 데이터를 폴더/파일 리스트에 추가
					int nCount = 0;
					Log.i("@@@@@@@@@@@", String.valueOf(Arrays.asList(strArrayListData)) + "BBBBB");

					// Reads exactly nIndexEnd - nIndexStart entry lines after the header; any
					// later lines in the chunk are ignored.
					for (int n = 1; n <= nIndexEnd - nIndexStart; n++) {
						Log.i("@@@@@@@@@@@", nIndexEnd + "$$$ + n" + nIndexStart + "GFGG" + n);
						// 3-2-1. 데이터 분리
						String[] strArrayDataContents = strArrayListData[n].split("\\|");
						String strFilePath = "";
						try {
							strFilePath = strArrayDataContents[0];
						} catch (Exception e) {
						}
						String strFileSize = "0";
						try {
							strFileSize = strArrayDataContents[1];
						} catch (Exception e) {
						}
						String strFileType = "etc";
						try {
							strFileType = strArrayDataContents[2];
						} catch (Exception e) {
						}
						String strFileDate = "";
						try {
							strFileDate = strArrayDataContents[3];
						} catch (Exception e) {
						}

						// 3-2-2. FileInfoItem에 저장

						FileInfoItem_PC infoItem = new FileInfoItem_PC();

						// 최초 실행했을 때만 temp 이후에는 그냥 표시

						if (strRootPath.equals("root")) {
							// In a root listing the absolute path is the text between the first
							// "(" and ")", e.g. "Name (X:)" gives indexes 5 and 8 and substring(6,
							// 8) = "X:".
							infoItem.setFileName(strFilePath);
							int nCropStart = strFilePath.indexOf("(");
							int nCropEnd = strFilePath.indexOf(")");
							infoItem.setStr_FileAbsolutePath(strFilePath.substring(nCropStart + 1, nCropEnd));
						} else {
							infoItem.setStr_FileAbsolutePath(strFilePath);
						}
						infoItem.setStr_FileSize(strFileSize);
						infoItem.setStr_FileType(strFileType);
						infoItem.setStr_FileDate(strFileDate);

						// 3-2-3. 폴더 구분하여 status 변경
						if (infoItem.getStr_FileType().equals("Folder")) {
							list_Folder.add(infoItem);
							if (list_Folder.size() % 100 == 0) {
							}
							nCount++;
						} else {
							if (infoItem.get_Integer_FileSize() != 0) {
								list_File.add(infoItem);
								if (list_File.size() % 100 == 0) {
								}
								nCount++;
							}
						}

					}

					Log.print("----------------------------- cccccccccc");

					// 3-3. 전송완료된 파일의 개수를 알려줌
					FileListGetAsyncTaskProgress values = new FileListGetAsyncTaskProgress();
					// nCount covers this chunk only, so the listener receives a per-chunk count,
					// not a running total.
					values.setEvent(EVENT_FILECOUNT);
					values.setnAddCnt(nCount);
					this.publishProgress(new FileListGetAsyncTaskProgress[] { values });
					// Goes on to read the next packet; only 0x9a or an unknown type leaves the
					// loop.
					continue;
				}

			} else if (nPacType == 0x9a) {

				// A 0x9a packet carries no payload; it marks the end of the listing.
				Log.d("KHY", "리스트 데이터가 끝남");
				Log.d("FileListGetTask", "[FileListGetTask]파일리스트 데이터가 끝남");

				// 4. 리스트 데이터가 전부 끝남.

				if (strRootPath == null || !strRootPath.equals("root")) {
					if (isAddDot)
						;
					else
						isAddDot = true;
				}

				List<FileInfoItem_PC> list = new ArrayList<FileInfoItem_PC>();

				// Uses the requested path, not the header's root path: a non-root request gets a
				// ".." entry followed by sorted folders and then sorted files, while a root
				// listing keeps the received order.
				if (!params[0].getStrPath().equals("root")) {

					arr_Folder = list_Folder.toArray(new FileInfoItem_PC[list_Folder.size()]);
					arr_File = list_File.toArray(new FileInfoItem_PC[list_File.size()]);

					Common.getInstance().sortNameLikeWindows(arr_Folder, true);
					Common.getInstance().sortNameLikeWindows(arr_File, true);

					FileInfoItem_PC infoItem = new FileInfoItem_PC();
					infoItem.setDirectory(true);
					infoItem.setDot(true);
					infoItem.setStr_FileType("Folder");
					infoItem.setFileName("..");
					list.add(infoItem);

					list.addAll(Arrays.asList(arr_Folder));

					list.addAll(Arrays.asList(arr_File));

				} else {

					list.addAll(list_Folder);

					list.addAll(list_File);

				}

				// 5. 어댑터 세팅
				FileListGetAsyncTaskProgress progress = new FileListGetAsyncTaskProgress();
				// Publishes the whole combined list in one event, which onProgressUpdate passes to
				// onFileRequestChunk.
				progress.setEvent(EVENT_SETADAPTER);
				progress.setList(list);
				this.publishProgress(new FileListGetAsyncTaskProgress[] { progress });
				Log.d("FileListGetTask", "[FileListGetTask]루프를 종료함");
				// 6. 루프 종료(프로그래스 종료)
				break;
			}

			// 그 외의 타입을 받으면 루프 종료
			break;
		}

		// Reached after 0x9a or an unknown packet type; both cases close the session socket,
		// publish the finish event and return true.
		service.closeTCPSocket(sessionName);
		this.processExitTask();
		return true;
	}

	/**
	 * TimerTask that closes the given DatagramSocket when it fires; a receive blocked on that
	 * socket then throws a SocketException.
	 */
	class ListStunTimeoutTask extends TimerTask {

		private DatagramSocket socket = null;

		public ListStunTimeoutTask(DatagramSocket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {
			if (socket != null) {
				try {
					Log.e("KHY", "");
					this.socket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private class CancelMonitorTask extends TimerTask {

		private BackgroundService service = null;

		public CancelMonitorTask(BackgroundService service) {
			this.service = service;
		}

		@Override
		public void run() {
		}
	}
}
