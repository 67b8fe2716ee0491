/*
 * Builds a list of files on the device and streams it in batches to a peer over one of three
 * transports, then sends an end marker. run() first picks a transport from param.isServerRelay():
 * 372 connects to the relay host and matches a session, 371 reuses the service's RUDP socket, and
 * any other value connects directly to param's host and port. It then gathers FileItem records for
 * the chosen listType, formats each into the shared stringBuffer through addDataFormat, and hands
 * every full batch of 100 records to sendData. After the main work it always releases the wake
 * lock and tries sendFinish, then closes the TCP socket it registered (off the 371 path) and tells
 * a non-null listener the send has ended.
 */
package velvato.jiran.com.flyingfile.pctransfer.job;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import velvato.jiran.com.flyingfile.callback.FileListReceiveJobCallback;
import velvato.jiran.com.flyingfile.callback.WithAgentFragmentCallback;
import velvato.jiran.com.flyingfile.model.FileItem;
import velvato.jiran.com.flyingfile.model.TcpConnectDomain;
import velvato.jiran.com.flyingfile.pctransfer.rudp.stun.StunClient;
import velvato.jiran.com.flyingfile.pctransfer.service.BackgroundService;
import velvato.jiran.com.flyingfile.pctransfer.udp.UDP;
import velvato.jiran.com.flyingfile.util.Common;
import velvato.jiran.com.flyingfile.util.DialogUtil;
import velvato.jiran.com.flyingfile.util.FileFilterUtil;
import velvato.jiran.com.flyingfile.util.FileTypeUtil;
import velvato.jiran.com.flyingfile.util.Log;
import velvato.jiran.com.flyingfile.util.TcpConnectUtil;
import velvato.jiran.com.flyingfile.util.UnitTransfer;
import velvato.jiran.com.flyingfile.util.WakeLockUtil;
import velvato.jiran.com.velvato.MyApplication;

/**
 * Runs as a Runnable. Its batch counters start at zero and are only ever increased, so a second
 * run() on the same object would continue numbering from where the first left off.
 */
public class FileListJobRenew implements Runnable {
    /**
     * Message of the exception thrown when the relay does not confirm the session. Like the three
     * messages below, it is only logged by run()'s catch block.
     */
    public static final String EXCEPTION_MSG_FINDSESSION_ERROR = "TcpConnectUtil.getInstance().findSession";

    public static final String EXCEPTION_MSG_NOT_EXIST_PATH = "EXCEPTION_MSG_NOT_EXIST_PATH";
    public static final String EXCEPTION_MSG_ROOTPATH_NULL = "EXCEPTION_MSG_ROOTPATH_NULL";
    public static final String EXCEPTION_MSG_MEDIA_SHARED = "EXCEPTION_MSG_MEDIA_SHARED";

    // 한번에 보낼수 있는 레코드의 갯수의 최대값
    public static final int FILELIST_MAXIMUM_ITEM_COUNT = 100;
    
    // 리스트 전송의 결과를 알려주기 위한 값
    /** 리스트 전송 결과 지시명령 : 리스트 전송 성공*/
    public static final int FILELIST_FLAG_RESPONSE_SUCCESS = 101;   // byte로 수신측에서 체크하므로 최대값은 127
    /** 리스트 전송 결과 지시명령 : 리스트 전송 실패*/
    public static final int FILELIST_FLAG_RESPONSE_FAIL = 102;      // byte로 수신측에서 체크하므로 최대값은 127

    /** 리스트 전송시 사용하는 type값 : 리스트 데이터*/
    public static final int FILELIST_TYPE_LIST_DATA = 100;		// byte로 수신측에서 체크하므로 최대값은 127
    /** 리스트 전송시 사용하는 type값 : 경로 없음*/
    public static final int FILELIST_TYPE_PATH_NOT_EXIST = 101;		// byte로 수신측에서 체크하므로 최대값은 127
    /** 리스트 전송시 사용하는 type값 : 리스트 모두 전송완료*/
    public static final int FILELIST_TYPE_LIST_FINISH = 103;		// byte로 수신측에서 체크하므로 최대값은 127
    /** 성능권장정책을 사용중인 플래그  */
    public static final int FLAG_POLICY_SWITCH = 1;
    
    /**
     * Supplies the socket map, the RUDP socket, the datagram socket used by the timeout task, the
     * UI listener and socket cleanup used throughout run().
     */
    private BackgroundService service = null;

    /**
     * Request parameters. isServerRelay() selects the transport, and the host, port and session
     * names are read from here.
     */
    private TcpConnectDomain param = null;
 
    /**
     * Key under which the TCP socket is stored in the service, reused at the end of run() to close
     * that socket. Stays null on the 371 path, which never registers a socket.
     */
    private String mSessionName = null;

    /**
     * Created only when isServerRelay() is not 371. The document and recent-file search callbacks
     * also check it so they stop once it has closed.
     */
    private Socket socket = null;

    private BufferedOutputStream bos = null;
    private BufferedInputStream bis = null;

    private StunClient client = null;

    /**
     * Total records appended so far. Its value after each batch becomes the upper bound in that
     * batch's header line.
     */
    private int nFileCnt = 0;

    /**
     * Count at which the current batch began, so each header reads start|end, e.g. 100|200 for the
     * second full batch.
     */
    private int nFileListCountStart = 0;

    /**
     * Records of the batch being built, one newline-terminated line per item. Cleared after every
     * send.
     */
    private StringBuffer stringBuffer = null;

    /**
     * Produces the type field of every record.
     */
    private FileTypeUtil fileTypeUtil = new FileTypeUtil();

    /**
     * Formats lastModified to minute precision for the date field of each record.
     */
    @SuppressLint("SimpleDateFormat")
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * Selects which list is built. Values 10 to 70 in steps of 10 are handled in run(); any other
     * value sends an empty list. Also written into every data frame by sendData.
     */
    private int listType;

    // 리스트 중지 여부
    private boolean isStopList = false;

    /**
     * Directory listed for type 70. The literal value root is replaced by the parent of external
     * storage, and the resolved path is echoed in each type-70 header.
     */
    private String rootPath;

    /**
     * For type 70, when true, the listing also covers every ancestor prefix of rootPath, not only
     * rootPath itself.
     */
    private boolean isExpand;
    /**
     * Same as the five-argument constructor with isExpand false.
     */
    public FileListJobRenew(BackgroundService service, TcpConnectDomain param, int listType, String rootPath) {
        this.service = service;
        this.param = param;
        this.listType = listType;
        this.rootPath = rootPath;
        isExpand = false;
    }
    public FileListJobRenew(BackgroundService service, TcpConnectDomain param, int listType, String rootPath, boolean isExpand) {
        this.service = service;
        this.param = param;
        this.listType = listType;
        this.rootPath = rootPath;
        this.isExpand = isExpand;
    }

    /**
     * Every exception in the main block, including connection, session and path failures, is
     * caught and logged. The closing steps after the catch still run, so the finish byte is
     * attempted whatever happened before.
     */
    @Override
    public void run() {
        // Fetched once so the same listener gets both the start and the finish notification.
        WithAgentFragmentCallback listener = service.getWitPCFragmentListener();
        if(listener != null){
            // 리스트 전송을 시작할 때 호출
        	listener.onStartFilelistSend();
        }
        try {
            Log.output("FilelistLog", "FileListJobRenew 쓰레드 시작");

            // Every transport except 371 needs a fresh java.net.Socket. It is registered in the
            // service before connecting so the service can close it by session name.
            if( param.isServerRelay() != 371 ) {
				socket = new Socket();
				if( param.getStrSessionName() == null ) {
					// Without a given session name, a random UUID with its hyphens removed (36
					// characters become 32) serves as the socket map key.
					mSessionName = UUID.randomUUID().toString();
					// mSessionName은 background서비스가 관리하는 socket의 key가 되므로
					// 특수문자를 제거하도록 함
					mSessionName = mSessionName.replace("-","");
				} else {
					mSessionName = param.getStrSessionName();
				}
				// 소켓을 BackgroundService에 등록
				service.putSocketMap(mSessionName, socket);
			}
			
            // Relay path: connect to the relay host within 30 s, wrap both streams in 256 KB
            // buffers, then ask the relay to find param's session. A false result aborts the job
            // through the catch block.
            if( param.isServerRelay() == 372 ) {
            	
                InetSocketAddress addr = null;
                addr = new InetSocketAddress( UDP.VALUE_OF_RELAYSERVER_HOST, UDP.VALUE_OF_RELAYSERVER_TCPPORT);
                
				socket.connect(addr, 30000);
				
				bos = new BufferedOutputStream( socket.getOutputStream(), 1024*256 );
                bis = new BufferedInputStream( socket.getInputStream(), 1024*256 );
                
                boolean res = TcpConnectUtil.getInstance().findSession(bis, bos, param.getSessionName());
                if( !res ) {
                	throw new Exception(EXCEPTION_MSG_FINDSESSION_ERROR);
                } else {
                	Log.output("FilelistLog", "서버경유 소켓 연결 성공 session name : "+param.getSessionName());
                }
            } else if( param.isServerRelay() == 371 ) {
            	// rudp 소켓과 스트림 초기화
            	if(service.getRudpSocket() != null) {
					// The RUDP socket is initialised and its streams are created before being
					// wrapped. If the service has no RUDP socket, bos stays null, so the first
					// write fails and is logged by the catch block.
					service.getRudpSocket().init();
					service.getRudpSocket().initStream();
	                // rudp 소켓 버퍼사이즈 256k
					bos = new BufferedOutputStream( service.getRudpSocket().getOutputStream(), 1024*256 );
	            	bis = new BufferedInputStream( service.getRudpSocket().getInputStream(), 1024*256 );
				}
            } else {
                InetSocketAddress addr = null;

                // Direct path: connects to param's host and port with a 30 s connect timeout.
                addr = new InetSocketAddress( param.getHost() , param.getPort());

				socket.connect(addr, 30000);

				// tcp socket 통신 버퍼사이즈 256k
                Log.output("FilelistLog", "직접 소켓 연결 성공");
				bos = new BufferedOutputStream( socket.getOutputStream(), 1024*256 );
                bis = new BufferedInputStream( socket.getInputStream(), 1024*256 );
            }
			
            // 30초 후 타임아웃
            if( param.isServerRelay() != 371 ) {
				// Read timeout of 30 s on the TCP socket. The RUDP path has no Socket to set it
				// on.
				socket.setSoTimeout(30000);
			}

            // Fresh buffer for the first batch. addDataFormat and the search callbacks both append
            // to this same field.
            stringBuffer = new StringBuffer();

            Log.net("UDP", listType);
            // Each case appends items and sends whenever nFileCnt reaches a multiple of 100,
            // leaving any remainder in stringBuffer for the final send after the switch. For
            // example, 250 items send 0|100 and 100|200 here, and 200|250 with 50 records
            // afterwards.
            switch( listType ) {
                case 10 :
                    // 6. 받은파일 목록
                    Log.output("FilelistLog", "받은파일함");

                    // 얻어온 객체는 MyApplication 의 외부저장소 정보 보관 지점.
                    final File rootPath = new File(MyApplication.getInstance().getReceivedStorage(service));
                    // Received files: items under the received-storage directory that pass the
                    // base filter are gathered into one list before any is sent.
                    List<FileItem> fileArray = Common.getInstance().functionSearchAllFileItemList(rootPath, FileFilterUtil.getInstance().getBaseFileFilter());
	                StringBuilder sb = new StringBuilder();
	                for (int i = 0; i < fileArray.size(); i++) {
		                FileItem item = (FileItem) fileArray.get(i);
		                addDataFormat(stringBuffer, item);
		                nFileCnt++;

		                // Header and records are joined only at send time. Both builders are then
		                // emptied and the next batch start is recorded.
		                if (nFileCnt % FILELIST_MAXIMUM_ITEM_COUNT == 0) {
			                sb.append(nFileListCountStart).append("|").append(nFileCnt).append("\n");
			                sendData(sb.toString() + stringBuffer.toString());

			                stringBuffer.setLength(0);
				            sb.delete(0, sb.length());
			                nFileListCountStart = nFileCnt;
		                }
	                }
                    break;

                case 20 :
                    // 3. 사진
                    Log.output("FilelistLog", "사진");

                    // Pictures, videos and music (cases 20, 30 and 40) batch exactly as case 10
                    // does; only the source list differs.
                    fileArray = Common.getInstance().functionSearchPictureFileItemList(service, false);
                    for( int i = 0; i < fileArray.size(); i++ ) {
                    	FileItem item = (FileItem)fileArray.get(i);
                    	addDataFormat(stringBuffer, item);
                        nFileCnt++;

                        if( nFileCnt % FILELIST_MAXIMUM_ITEM_COUNT == 0 ) {
                            String str_ListData =  nFileListCountStart + "|" + nFileCnt + "\n" + stringBuffer.toString();
                            sendData(str_ListData);
                            stringBuffer.setLength(0);
                            nFileListCountStart = nFileCnt;
                        }
                    }
                    break;

                case 30 :
                    // 4. 동영상
                    Log.output("FilelistLog", "영상");

                    fileArray = Common.getInstance().functionSearchVideoFileItemList(service, false);
                    for( int i = 0; i < fileArray.size(); i++ ) {
                    	FileItem item = (FileItem)fileArray.get(i);
                    	addDataFormat(stringBuffer, item);
                        nFileCnt++;

                        if( nFileCnt % FILELIST_MAXIMUM_ITEM_COUNT == 0 ) {
                            String str_ListData =  nFileListCountStart + "|" + nFileCnt + "\n" + stringBuffer.toString();
                            sendData(str_ListData);
                            stringBuffer.setLength(0);
                            nFileListCountStart = nFileCnt;
                        }
                    }
                    break;

                case 40 :
                    // 5. 음악
                    Log.output("FilelistLog", "음악");

                    fileArray = Common.getInstance().functionSearchAudioFileItemList(service, false);
                    for( int i = 0; i < fileArray.size(); i++ ) {
                    	FileItem item = (FileItem)fileArray.get(i);
                    	addDataFormat(stringBuffer, item);
                        nFileCnt++;

                        if( nFileCnt % FILELIST_MAXIMUM_ITEM_COUNT == 0 ) {
                            String str_ListData =  nFileListCountStart + "|" + nFileCnt + "\n" + stringBuffer.toString();
                            sendData(str_ListData);
                            stringBuffer.setLength(0);
                            nFileListCountStart = nFileCnt;
                        }
                    }
                    break;

                case 50 :
                    // 2. 문서
                    Log.output("FilelistLog", "문서");

                    Log.e("FileListDebug", "TYPE_LIST_DOCUMENT: ");
                    // Lets the dialog's cancel action raise isStopList, which onAbleListSend
                    // consumes on the 371 path.
                    DialogUtil.getInstance().setFileListReceiveJobCallback(new FileListReceiveJobCallback() {
                        @Override
                        public void cancelFileListRecv() {
                            Log.e("FileListDebug", "TYPE_LIST_DOCUMENT cancelFileList()");
                            isStopList = true;
                        }
                    });

                    // 검색 중 결과가 100개 모일 때마다 콜백에서 바로 전송한다.
                    List<FileItem> list = Common.getInstance().functionSearchAllFileItemList(service, Environment.getExternalStorageDirectory().getAbsolutePath(),
                            FileFilterUtil.getInstance().getDocumentFileOrFolderFilter(), new Common.DocumentSearchListener() {
                                // Called by the search with its running result list. A batch is
                                // sent only when exactly 100 items have gathered, and a send
                                // failure is reported to the search by returning false.
                                @Override
                                public boolean onSearchDocument(List<FileItem> resultList) {
                                    if (resultList.size() == 100) {
                                        for( int i = 0; i < resultList.size(); i++ ) {
                                            FileItem item = (FileItem)resultList.get(i);
                                            addDataFormat(stringBuffer, item);
                                            nFileCnt++;
                                        }
                                        String str_ListData =  nFileListCountStart + "|" + nFileCnt + "\n" + stringBuffer.toString();
                                        try {
                                            sendData(str_ListData);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            String strTemp = "Exception(1) msg : " + e.getLocalizedMessage();
                                            Log.output("FilelistLog", strTemp);
                                            return false;
                                        }

                                        stringBuffer.setLength(0);
                                        nFileListCountStart = nFileCnt;
                                        // Emptied after a successful send so the next 100 items
                                        // form a new batch.
                                        resultList.clear();
                                    }
                                    return true;
                                }

                                // Polled by the search. Off the 371 path it reports false once the
                                // TCP socket is closed. On the 371 path it reports false once
                                // after a cancel, resetting the flag so the stop is reported only
                                // one time.
                                @Override
                                public boolean onAbleListSend() {
                                    // RUDP가 아니라면 소켓이 닫혀있을경우 송신하지 않도록 한다.
                                    if (param.isServerRelay() != 371) {

                                        // 소켓이 닫혀있으면 false 리턴
                                        if (Common.getInstance().isSocketClosed(socket)) {
                                            return false;
                                        }

                                    } else {
                                        boolean isStop = isStopList;
                                        if (isStop) {
                                            isStopList = false;
                                            return false;
                                        }
                                    }
                                    return true;
                                }
                            });

                    // Whatever the search returns is batched as in the other cases. A null result
                    // adds nothing, so only the batches already sent by the callback count.
                    if (list != null) {
                        Log.e("FileListDebug", "TYPE_LIST_DOCUMENT: list != null");
                        for( int i = 0; i < list.size(); i++ ) {
                            FileItem item = (FileItem)list.get(i);
                            addDataFormat(stringBuffer, item);
                            nFileCnt++;

                            if( nFileCnt % FILELIST_MAXIMUM_ITEM_COUNT == 0 ) {
                                String str_ListData =  nFileListCountStart + "|" + nFileCnt + "\n" + stringBuffer.toString();
                                sendData(str_ListData);
                                stringBuffer.setLength(0);
                                nFileListCountStart = nFileCnt;
                            }
                        }
                    }
                    break;

                case 60 :
                    // 7. 최근파일
                    Log.output("FilelistLog", "최근파일");

                    // Recent files mirror case 50, with a filter built from the argument 7 and
                    // their own cancel callback.
                    DialogUtil.getInstance().setFileListReceiveJobCallback(new FileListReceiveJobCallback() {
                        @Override
                        public void cancelFileListRecv() {
                            Log.e("FileListDebug", "TYPE_LIST_RECENT cancelFileList()");
                            isStopList = true;
                        }
                    });

                    // 검색 중 결과가 100개 모일 때마다 콜백에서 바로 전송한다.
                    list = Common.getInstance().functionSearchAllFileItemList(service, Environment.getExternalStorageDirectory().getAbsolutePath(),
                            FileFilterUtil.getInstance().getFolderOrRecentFileFilter(7), new Common.DocumentSearchListener() {
                            @Override
                            public boolean onSearchDocument(List<FileItem> resultList) {
                                // Same 100-item rule as case 50. Here a send failure is only
                                // logged, without a stack trace.
                                if(resultList.size() == 100) {
                                    for (int i = 0; i < resultList.size(); i++) {
                                        FileItem item = (FileItem) resultList.get(i);
                                        addDataFormat(stringBuffer, item);
                                        nFileCnt++;
                                    }
                                    String str_ListData = nFileListCountStart + "|" + nFileCnt + "\n" + stringBuffer.toString();
                                    try {
                                        sendData(str_ListData);
                                    } catch (Exception e) {
                                        String strTemp = "Exception(2) msg : " + e.getLocalizedMessage();
                                        Log.output("FilelistLog", strTemp);
                                        return false;
                                    }

                                    stringBuffer.setLength(0);
                                    nFileListCountStart = nFileCnt;
                                    resultList.clear();
                                }
                                return true;
                            }

                            @Override
                            public boolean onAbleListSend() {
                                // RUDP가 아니라면 소켓이 닫혀있을경우 송신하지 않도록 한다.
                                if (param.isServerRelay() != 371) {

                                    // 소켓이 닫혀있으면 false 리턴
                                    if (Common.getInstance().isSocketClosed(socket)) {
                                        return false;
                                    }

                                } else {
                                    boolean isStop = isStopList;
                                    if (isStop) {
                                        isStopList = false;
                                        return false;
                                    }
                                }
                                return true;
                            }
                        });

                    if (list != null) {
                        for( int i = 0; i < list.size(); i++ ) {
                            FileItem item = (FileItem)list.get(i);
                            addDataFormat(stringBuffer, item);
                            nFileCnt++;

                            if( nFileCnt % FILELIST_MAXIMUM_ITEM_COUNT == 0 ) {
                                String str_ListData =  nFileListCountStart + "|" + nFileCnt + "\n" + stringBuffer.toString();
                                sendData(str_ListData);
                                stringBuffer.setLength(0);
                                nFileListCountStart = nFileCnt;
                            }
                        }
                    }
                    break;

                case 70 :
                    Log.e("FileListDebug", "TYPE_LIST_EXPLORER rootPath: " + this.rootPath);
                    // Type 70 requires a path. A null path aborts the job, and the literal root is
                    // mapped to the parent of the external storage directory.
                    if(this.rootPath == null) {
                        throw new Exception(EXCEPTION_MSG_ROOTPATH_NULL);
                    } else if(this.rootPath.equals("root")) {
                        this.rootPath = Environment.getExternalStorageDirectory().getParentFile().getAbsolutePath();
                    }

                    String state = Environment.getExternalStorageState();
                    Log.e("FileListDebug", "TYPE_LIST_EXPLORER state: " + state);
                    // While external storage is shared (Environment.MEDIA_SHARED), the job aborts
                    // without listing anything.
                    if(Environment.MEDIA_SHARED.equals(state)) {
                        throw new Exception(EXCEPTION_MSG_MEDIA_SHARED);
                    }

                    List<FileItem> arrFileList;
                    Log.e("FileListDebug", "TYPE_LIST_EXPLORER isExpand: " + isExpand);
                    if(isExpand) {
                        // getExpandPath yields each ancestor prefix, e.g. /storage/emulated/0
                        // gives /storage, /storage/emulated and /storage/emulated/0. Their
                        // listings are concatenated in that order.
                        List<String> arrExpandPath = getExpandPath(this.rootPath, "/");
                        arrFileList = new ArrayList<>();
                        for(int i=0; i<arrExpandPath.size(); i++) {
                            List<FileItem> expandPathList = Common.getInstance().functionSearchFileItemList(arrExpandPath.get(i).toString(), FileFilterUtil.getInstance().getBaseFileFilter());
                            arrFileList.addAll(expandPathList);
                        }
                    } else {
                        arrFileList = Common.getInstance().functionSearchFileItemList(this.rootPath, FileFilterUtil.getInstance().getBaseFileFilter());
                    }

                    // A null listing sends the 101 path-not-exist byte, then the exception skips
                    // every list send. On the expand branch the list is built fresh, so it cannot
                    // be null here.
                    if(arrFileList == null) {
                        Log.e("FileListDebug", "!!!!!!!!!!!!!!!!!!!!!!!! TYPE_LIST_EXPLORER list == null !!!!!!!!!!!!!!!!!!!!!!!!");
                        sendNotExistPath();
                        throw new Exception(EXCEPTION_MSG_NOT_EXIST_PATH);
                    } else {
                        for (int i = 0; i < arrFileList.size(); i++) {
                            FileItem item = (FileItem) arrFileList.get(i);
                            addDataFormat(stringBuffer, item);
                            nFileCnt++;

                            if (nFileCnt % FILELIST_MAXIMUM_ITEM_COUNT == 0) {
                                // Type-70 headers add the listed path as a third field, e.g.
                                // 0|100|/storage/emulated/0.
                                String str_ListData = nFileListCountStart + "|" + nFileCnt + "|" + this.rootPath + "\n" + stringBuffer.toString();
                                Log.d("FileListDebug", "TYPE_LIST_EXPLORER str_ListData11: " + str_ListData);
                                sendData(str_ListData);
                                stringBuffer.setLength(0);
                                nFileListCountStart = nFileCnt;
                            }
                        }
                    }
                    break;

                default :
                    Log.output("FilelistLog", "정의되지 않은 타입");
                    break;
            }

            // Final send after the switch takes one of three forms. With no items at all, only a
            // header such as 0|0 (plus the path for type 70) goes out, with no |||| terminator.
            if( nFileCnt == 0 ) {
                Log.e("FileListDebug", "nFileCnt == 0");
                Log.output("FilelistLog", "보낸 파일리스트가 0개임");
                String str_ListData;
                if(listType == 70) {
                    str_ListData = nFileListCountStart + "|" + nFileCnt + "|" + rootPath + "\n";
                } else {
                    str_ListData = nFileListCountStart + "|" + nFileCnt + "\n";
                }
                sendData(str_ListData);
                stringBuffer.setLength(0);
                nFileListCountStart = nFileCnt;

            } else if( stringBuffer.length() > 0 ) {

                // Leftover records go out with the closing header and a trailing |||| marker, e.g.
                // 200|250 followed by 50 records.
                String str_ListData;
                if(listType == 70) {
                    str_ListData = nFileListCountStart + "|" + nFileCnt + "|" + rootPath + "\n" + stringBuffer.toString() + "||||";
                } else {
                    str_ListData = nFileListCountStart + "|" + nFileCnt + "\n" + stringBuffer.toString() + "||||";
                }

                sendData(str_ListData);
                stringBuffer.setLength(0);
                nFileListCountStart = nFileCnt;

            } else if( stringBuffer.length() == 0 ) {

                // When the count is a nonzero multiple of 100, the last batch has already been
                // sent and the buffer is empty. Only the header and the marker go out, e.g.
                // 100|100 then ||||.
                String str_ListData;
                if(listType == 70) {
                    str_ListData = nFileListCountStart + "|" + nFileCnt + "|" + rootPath + "\n" + stringBuffer.toString() + "||||";
                } else {
                    str_ListData = nFileListCountStart + "|" + nFileCnt + "\n" + stringBuffer.toString() + "||||";
                }

                sendData(str_ListData);
                stringBuffer.setLength(0);
                nFileListCountStart = nFileCnt;
            }

        }
        catch ( Exception e ) {
            String strTemp = "Exception msg : " + e.getLocalizedMessage();
            Log.output("FilelistLog", strTemp);
            e.printStackTrace();
        }

        // PC 연결 종료 후, Wake 모드를 해제한다.
        WakeLockUtil.getInstance().changeToNonWakeMode(service);

        Log.d("FileListDebug", "[FileListJobRenew]루프를 종료함");
        try {
        	// Runs even after a failure so the peer gets the 103 finish byte. Its own errors are
        	// only logged.
        	sendFinish();
        }
        catch (Exception e) {
            String strTemp = "Exception msg : " + e.getLocalizedMessage();
            Log.output("FilelistLog", strTemp);
        }

        // Only the non-371 path registered a socket under mSessionName, so only that path closes
        // one here.
        if( param.isServerRelay() != 371 ) {
			service.closeTCPSocket(mSessionName);
		}

        if( listener != null ) {
            // 리스트 전송을 종료할 때 호출
            listener.onFinishFilelistSend();
        }
        Log.output("FilelistLog", "FileListJobRenew 쓰레드 종료");
    }

    /**
     * Normal record form. This overload always passes isEmpty as false.
     */
    private void addDataFormat(StringBuffer buffer, FileItem item) {
    	addDataFormat(buffer, item, false);
    }

    /**
     * Builds every cumulative prefix of strTarget. It skips empty segments left by leading or
     * doubled slashes, drops each trailing slash, and skips any prefix whose slash-terminated form
     * equals root. For example, /a//b gives /a and /a/b.
     */
    private List<String> getExpandPath(String strTarget, String root) {
        List<String> returnList = new ArrayList<>();
        String[] strTokenPath = strTarget.split("/");
        for(int i=0; i<strTokenPath.length; i++) {
            if(strTokenPath[i] == null || strTokenPath[i].length() == 0) {
                continue;
            } else {
                StringBuffer strDividePath = new StringBuffer();
                strDividePath.append("/");
                for ( int j = 0; j <= i; j++ ) {
                    if( strTokenPath[j] == null || strTokenPath[j].length() == 0) {
                        continue;
                    } else {
                        strDividePath.append(strTokenPath[j]).append("/");
                    }
                }
                if(strDividePath.toString().equals(root)) {
                    continue;
                } else {
                    String temp = strDividePath.toString();
                    if(temp.endsWith("/")) {
                        temp = temp.substring(0, temp.length()-1);
                    }
                    returnList.add(temp);
                }
            }
        }
        return returnList;
    }

    /**
     * 해당 포멧으로 데이터를 추가한다
     */
    private void addDataFormat(StringBuffer buffer, FileItem item, boolean isEmpty) {

    	// Directories pass an access check first, while files are always written. A rejected
    	// directory returns before anything is appended, including the newline, so it leaves no
    	// record.
    	if( (buffer != null) && (item.isDirectory()) ) {
            String strParent = item.getParent();
            // 상위폴더가 최상위폴더인지 확인. 예) /storage/emulated = Root, /storage/emulated/0 = Child
            if( (item.isDirectory()) && (Common.getInstance().isRootDirectory(strParent)) ) {
            	// 해당 폴더가 최상위폴더일경우 루트권한을 확인한다
                try {
                    // 현재 경로 저장
                    String targetFilePath = item.getAbsolutePath();
                    // 현재 경로의 자식 파일갯수얻기
                    int childCnt = 0;
                    // This check applies to a directory whose parent is a root directory. From API
                    // level 23 on, /storage/emulated is kept even when it cannot be listed,
                    // counting as one child; every other such directory must be readable and list
                    // at least one entry.
                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {

                        if ( targetFilePath.equals("/storage/emulated") ) {

                            // 자식파일이 있는지 확인
                            File[] innerFile = item.listFiles();

                            if ( innerFile == null ) {
                                childCnt = 1;
                            } else {
                                childCnt = innerFile.length;
                            }

                        } else {

                            // 자식폴더에 접근권한이 있는지 확인
                            if ( !item.canRead() ) {
                                return;
                            }

                            // 자식폴더가 있는지 확인
                            File[] innerFile = item.listFiles();

                            if ( innerFile == null ) {
                                return;
                            }

                            childCnt = innerFile.length;
                        }

                    } else {

                        // 자식폴더에 접근권한이 있는지 확인
                        if ( !item.canRead() ) {
                            return;
                        }

                        // 자식폴더가 있는지 확인
                        File[] innerFile = item.listFiles();

                        if ( innerFile == null ) {
                            return;
                        }

                        childCnt = innerFile.length;
                    }

                    // An empty directory under a root directory is left out. Any exception during
                    // the check also leaves it out.
                    if( childCnt == 0 ) {
                        // 자식이 없으면 pass
                        return;
                    }
                } catch ( Exception e ) {
                    // 예외가 발생하면 리스트에 넣지 않는다.
                    return;
                }
            }

            // isEmpty form: path|TREE| with no size, type or date.
            if (isEmpty) {
                buffer.append(item.getAbsolutePath());
                buffer.append("|");
                buffer.append("TREE");
                buffer.append("|");
            } else {
                // Directory record: path|0|type|date, with |1 appended when
                // functionSearchFileItemList finds at least one entry inside. The size field is
                // always 0 for directories.
                buffer.append(item.getAbsolutePath());
                buffer.append("|");
                buffer.append(0);
                buffer.append("|");
                buffer.append(fileTypeUtil.getStrFileType(item));
                buffer.append("|");
                buffer.append(dateFormat.format(item.lastModified()));
                List<FileItem> list = Common.getInstance().functionSearchFileItemList(item);
                if (list != null && list.size() > 0) {
                    buffer.append("|");
                    buffer.append("1");
                }
            }
    	} else if( (buffer != null) && (!item.isDirectory() )) {
            // File record: path|size in bytes|type|date. For example, a 2048-byte file gives
            // path|2048|type|date.
            buffer.append(item.getAbsolutePath());
            buffer.append("|");
            buffer.append(item.length());
            buffer.append("|");
            buffer.append(fileTypeUtil.getStrFileType(item));
            buffer.append("|");
            buffer.append(dateFormat.format(item.lastModified()));
    	}
    	
        // Every accepted item ends with a newline, so the batch holds one record per line after
        // the header line.
        buffer.append("\n");
    }

    /**
     * Closes the given datagram socket when its timer fires. Each send method schedules one and
     * cancels it in finally, so it acts only if a write is still blocked after 60 s.
     */
    class FileListTimeoutTask extends TimerTask {
    	private DatagramSocket socket = null;
    	
    	public FileListTimeoutTask(DatagramSocket socket) {
    		this.socket = socket;
    	}
    	
    	@Override
    	public void run() {
    		if( socket != null ) {
    			try {
    				socket.close();
    			}
    			catch(Exception e) {
    				e.printStackTrace();
    			}
    		}
    	}
    }
    
    /**
     * Frame layout: one type byte 100, the listType as converted by intToByteArray, the payload
     * length, then the payload. The length counts UTF-8 bytes rather than characters, so multibyte
     * file names are sized correctly.
     */
    private void sendData(String data) throws Exception {
        Timer fileListTimer = new Timer();

    	byte[] listData = data.getBytes("utf-8");
    	int nListDataLen = listData.length;
    	Log.e("FileListDebug", "nListDataLen: " + nListDataLen);
    	byte[] listDataLen = UnitTransfer.getInstance().intToByteArray(nListDataLen);
    	byte[] type = { FILELIST_TYPE_LIST_DATA }; // 1byte : 100
    	byte[] listType = UnitTransfer.getInstance().intToByteArray(this.listType);

    	// 1분동안 지연이 있으면 소켓을 닫음. 전송 종료시 fileListTimeoutTask객체의 cancel()을 해줌
    	FileListTimeoutTask fileListTimeoutTask = new FileListTimeoutTask(service.getDatagramSocket());
    	// Watchdog armed before writing. The finally block cancels both the task and the Timer's
    	// thread whether or not a write throws.
    	fileListTimer.schedule(fileListTimeoutTask, 60000);
    	
    	try {
    		bos.write( type, 0, type.length );
    		bos.write( listType, 0, listType.length );
    		bos.write( listDataLen, 0, listDataLen.length );
    		bos.write( listData, 0, listData.length );
    		bos.flush();
    	} finally {
    		fileListTimeoutTask.cancel();
    		fileListTimer.cancel();
    	}

        // The logged total is the sum of all four parts written.
        int nWriteDataLen = ( type.length + listType.length + listDataLen.length + listData.length );
        Log.output("FilelistLog", "보낸 데이터 "+nWriteDataLen+" bytes");
    }

    /**
     * Sends the single finish byte 103 under the same 60 s watchdog as sendData. No listType,
     * length or payload follows it.
     */
    private void sendFinish() throws Exception {
        Timer fileListTimer = new Timer();
    	byte[] finishByte = { FILELIST_TYPE_LIST_FINISH };  // 1byte : 103

    	// 1분동안 지연이 있으면 소켓을 닫음. 전송 종료시 pairTimeoutTask객체의 cancel()을 해줌
    	FileListTimeoutTask pairTimeoutTask = new FileListTimeoutTask(service.getDatagramSocket());
    	fileListTimer.schedule(pairTimeoutTask, 60000);
    
    	try {
    		bos.write( finishByte, 0, finishByte.length );
    		bos.flush();
    	} finally {
    		pairTimeoutTask.cancel();
    		fileListTimer.cancel();
    	}

        int nWriteDataLen = finishByte.length;
        Log.output("FilelistLog", "보낸 데이터 "+nWriteDataLen+" bytes");
    }

    /**
     * Sends only the 101 path-not-exist byte, with no listType or length, under the same 60 s
     * watchdog.
     */
    private void sendNotExistPath() throws Exception {
        Timer fileListTimer = new Timer();
        byte[] bType = { FILELIST_TYPE_PATH_NOT_EXIST };  // 1byte : 101
        // 1분동안 지연이 있으면 소켓을 닫음. 전송 종료시 pairTimeoutTask객체의 cancel()을 해줌
        FileListTimeoutTask pairTimeoutTask = new FileListTimeoutTask(service.getDatagramSocket());
        fileListTimer.schedule(pairTimeoutTask, 60000);

        try {
            bos.write( bType, 0, bType.length );
            bos.flush();
        } finally {
            pairTimeoutTask.cancel();
            fileListTimer.cancel();
        }

        int nWriteDataLen = bType.length;
        Log.output("FilelistLog", "보낸 데이터 "+nWriteDataLen+" bytes");
    }
}
