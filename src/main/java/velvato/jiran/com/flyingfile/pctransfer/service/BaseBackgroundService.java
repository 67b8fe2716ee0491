/*
 * Keeps one UDP session between this device and a PC agent registered under the user's email. It
 * runs as an Android IntentService whose worker thread stays in onHandleIntent until
 * isRunningServiceCallback returns false. The agent list is fetched from the server, and
 * decisionAgentInfo or connectAgent picks an agent into the selected-agent field; the loop polls
 * that field about once a second and, when it is set, calls connect, which tries a direct UDP
 * request and then the relay server. Each handshake sends through a ConnectRequestJob thread while
 * the loop thread waits on the same shared DatagramSocket and packet, and a success hands that
 * socket to the subclass's onReceiveWait until it returns. initObj then resets sockets and session
 * fields, while reConnect, clearConnection and the list fetch run on other threads and change the
 * same fields. Subclasses supply UI and lifecycle behaviour through the abstract callbacks.
 */
package velvato.jiran.com.flyingfile.pctransfer.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.os.Build;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.zip.CRC32;

import velvato.jiran.com.flyingfile.callback.UDPMessageRequestFactoryCallback;
import velvato.jiran.com.flyingfile.model.BackgroundServiceSessionInfoDomain;
import velvato.jiran.com.flyingfile.model.PCAgentNetworkInfoDomain;
import velvato.jiran.com.flyingfile.pctransfer.job.ConnectRequestJob;
import velvato.jiran.com.flyingfile.pctransfer.rudp.RUDPSocket;
import velvato.jiran.com.flyingfile.pctransfer.rudp.packet.RUDPPacket;
import velvato.jiran.com.flyingfile.pctransfer.rudp.stun.PublicEndPoint;
import velvato.jiran.com.flyingfile.pctransfer.rudp.stun.StunClient;
import velvato.jiran.com.flyingfile.pctransfer.rudp.util.Utils;
import velvato.jiran.com.flyingfile.pctransfer.udp.UDP;
import velvato.jiran.com.flyingfile.pctransfer.udp.UDPMessageDomain;
import velvato.jiran.com.flyingfile.pctransfer.udp.UDPMessageHeaderParser;
import velvato.jiran.com.flyingfile.pctransfer.udp.UDPMessageRequestFactory;
import velvato.jiran.com.flyingfile.util.AutoSendingUtil;
import velvato.jiran.com.flyingfile.util.CheckNetwork;
import velvato.jiran.com.flyingfile.util.FileTransferUtil;
import velvato.jiran.com.flyingfile.util.HashUtil;
import velvato.jiran.com.flyingfile.util.Installation;
import velvato.jiran.com.flyingfile.util.Log;
import velvato.jiran.com.flyingfile.util.NotificationUtil;
import velvato.jiran.com.flyingfile.util.ServerConnectUtil;

/**
 * @Description 백그라인드 서비스에서는 PC와의 연결만 담당하며 Notification , SessionInformation 을 설정한다.
 * 1. Background Service 활성화시 PC 리스트를 요청한다. 1-1. PC 리스트를
 * 요청하기 위해서는 사용자 email 이 필요하다.
 * 
 */
@SuppressLint("DefaultLocale")
public abstract class BaseBackgroundService extends IntentService {
    /**
     * Result codes returned by connect, connectDirect, connectRelay and connectStun and branched
     * on in onHandleIntent; stunState stores them too, including CONNECT_SUCCESS_DIRECT and
     * CONNECT_SUCCESS_SERVERRELAY, which connect writes there after those paths succeed.
     */
    protected static final int CONNECT_SUCCESS_DIRECT = 1;
    protected static final int CONNECT_SUCCESS_SERVERRELAY = 2;
    protected static final int CONNECT_FAIL = 3;
    protected static final int CONNECT_DENY = 4;
    protected static final int CONNECT_ERROR = 5;
    protected static final int CONNECT_SUCCESS_STUN = 6;
    protected static final int CONNECT_STUN_FAIL = 7;
    protected static final int CONNECT_STUN_DENY = 8;
    protected static final int CONNECT_STUN_ERROR = 9;
    protected static final int CONNECT_SUCCESS_RUDP = 10;
    protected static final int CONNECT_RUDP_FAIL = 11;
    protected static final int CONNECT_RUDP_DENY = 12;
    protected static final int CONNECT_RUDP_ERROR = 13;
    protected static final int CONNECT_STUN_READY = 14;
    protected static final int CONNECT_STUN_ING = 15;
    protected static final int CONNECT_STUN_NOTWORK = 16;

    public static boolean USE_TCP = false;

    /**
     * StunClient instances created by connectStun and connectRUDP; initObj, initStun,
     * closeHoleSocket, clearConnection and onDestroy each cancel their polling before dropping the
     * reference.
     */
    private StunClient holeClient;
    private StunClient rudpClient;

    /**
     * Sequence number copied into each connect request; only the factory callback advances it,
     * after the request is sent, and as a char it wraps from 65535 back to 0.
     */
    private char tempSequence = 0;

    /**
     * Progress flags exposed to subclasses; connectDirect raises isDirectConnecting on entry and
     * clears it on each of its returns.
     */
    private boolean isDirectConnecting = false;
    private boolean isServerRelayConnecting = false;

    private boolean isStunConnecting = false;

    /**
     * Set when connectStun starts and cleared on its failure paths or by a reset; it stays true
     * after a STUN success.
     */
    private boolean isStunFirstConnecting = false;

    /**
     * True from the start of onHandleIntent until the first connect call returns, so subclasses
     * can tell the first attempt has not finished.
     */
    private boolean isInitializing = false;
    private boolean isConnecting = false;

    /**
     * Main UDP socket, used for both the direct and relay handshakes and then passed to
     * onReceiveWait; initObj and reConnect replace it with a fresh socket on a free local port,
     * and onDestroy nulls it.
     */
    private DatagramSocket mDatagramSocket = null;
    /**
     * Socket produced by a successful STUN hole punch; initStun, closeHoleSocket and the reset
     * paths close it.
     */
    private DatagramSocket mDatagramStunSocket = null;
    /**
     * Holds the last built connect request and is also the receive target during the handshake, so
     * each receive overwrites its data and length; the loop gives it a fresh buffer before handing
     * it to onReceiveWait.
     */
    private DatagramPacket mDatagramPacket = null;
    private DatagramPacket mStunDatagramPacket = null;
    private RUDPSocket mRudpSocket = null;
    private RUDPPacket mRudpPacket = null;

    /**
     * The agent the loop will try next; a non-null value is what triggers a connect attempt. It is
     * written by decisionAgentInfo, connectAgent, setSelectInfo and reConnect(String), and cleared
     * when an attempt on it fails.
     */
    private PCAgentNetworkInfoDomain mSelectedAgentInfo = null;
    /**
     * Copied from the selected agent at the start of every attempt, so after a list refresh
     * decisionAgentInfo and connectAgent can pick the agent with the same MAC again, and
     * reConnect(String) can fall back to it.
     */
    private PCAgentNetworkInfoDomain mSelectedBeforeAgentInfo = null;
    private List<PCAgentNetworkInfoDomain> mAgentInfoList = null;
    /**
     * Created by initObj from the constructor, so it is non-null until onDestroy drops it; resets
     * clear its connection fields but keep the email.
     */
    private BackgroundServiceSessionInfoDomain mSessionInformation = null;

    /**
     * Read from the "isoperationwithpc" extra with a default of false; while false the loop never
     * connects, even with an agent selected.
     */
    private boolean isOperationWithPC = false;

    /**
     * An int, not a boolean: the loop sets it to 370, 371 or 372 by result, connectRelay sets 372
     * on entry, and each loop pass starts by resetting it to 370.
     */
    private int isServerRelay = 370;
    private boolean isReconnect = false;

    private int stunState = CONNECT_STUN_READY;
    private int rudpState = CONNECT_RUDP_ERROR;

    private String mRudpTargetID = "";

    private String mStrKeyID = "";

    /**
     * onHandleIntent lower-cases it, and that lower-cased value is what the session info and the
     * first list request receive.
     */
    private String strEmail = null;
    private String strMyuuid = null;
    private String strTargetuuid = null;

    /**
     * MAC of the agent being attempted, taken just before connect; on CONNECT_FAIL the loop
     * compares it with the current selection so a failure is not charged to an agent chosen while
     * the attempt ran. Cleared after every pass and by requestAgentNetworkInformation.
     */
    private String strCurrentConnectingSerial = null;

    /**
     * Public endpoint read from the hole-punch client each time connectStun receives a packet.
     */
    private PublicEndPoint sEndpoint = null;

    /**
     * True only after connectStun gets a success reply; initObj and the loop's fail branch put it
     * back to false.
     */
    private boolean isConnectedStun = false;

    /**
     * initObj runs here so the main socket and the session info exist before onHandleIntent reads
     * them.
     */
    public BaseBackgroundService(String name) {
        super(name);

        initObj();
    }

    public boolean isDirectConnecting() {
        return isDirectConnecting;
    }

    public void setDirectConnecting(boolean isDirectConnecting) {
        this.isDirectConnecting = isDirectConnecting;
    }

    public boolean isServerRelayConnecting() {
        return isServerRelayConnecting;
    }

    public void setServerRelayConnecting(boolean isServerRelayConnecting) {
        this.isServerRelayConnecting = isServerRelayConnecting;
    }

    public boolean isStunConnecting() {
        return isStunConnecting;
    }

    public void setStunConnecting(boolean isStunConnecting) {
        this.isStunConnecting = isStunConnecting;
    }

    public boolean isStunFirstConnecting() {
        return isStunFirstConnecting;
    }

    public void setStunFirstConnecting(boolean isStunFirstConnecting) {
        this.isStunFirstConnecting = isStunFirstConnecting;
    }

    public boolean isInitializing() {
        return isInitializing;
    }

    public void setInitializing(boolean isInitializing) {
        this.isInitializing = isInitializing;
    }

    public boolean isConnecting() {
        return isConnecting;
    }

    public void setConnecting(boolean isConnecting) {
        this.isConnecting = isConnecting;
    }

    public DatagramSocket getDatagramSocket() {
        return mDatagramSocket;
    }

    private void setDatagramSocket(DatagramSocket datagramSocket) {
        this.mDatagramSocket = datagramSocket;
    }

    public DatagramSocket getDatagramStunSocket() {
        return mDatagramStunSocket;
    }

    private void setDatagramStunSocket(DatagramSocket datagramSocket) {
        if (datagramSocket == null)
            Log.d("KHY", "Null이 들어온다");

        this.mDatagramStunSocket = datagramSocket;
    }

    public DatagramPacket getDatagramPacket() {
        return mDatagramPacket;
    }

    public void setDatagramPacket(DatagramPacket datagramPacket) {
        this.mDatagramPacket = datagramPacket;
    }

    public DatagramPacket getStunDatagramPacket() {
        return mStunDatagramPacket;
    }

    private void setStunDatagramPacket(DatagramPacket datagramPacket) {
        this.mStunDatagramPacket = datagramPacket;
    }

    public RUDPSocket getRudpSocket() {
        return mRudpSocket;
    }

    private void setRudpSocket(RUDPSocket tempSocket) {
        this.mRudpSocket = tempSocket;
    }

    public RUDPPacket getDatagramRudpPacket() {
        return mRudpPacket;
    }

    /**
     * PCAgent의 네트웍정보를 가져옴 (UUID, IP, Port)
     * 
     * @return PCAgentNetworkInfoDomain
     */
    public PCAgentNetworkInfoDomain getSelectedAgentInfo() {
        return mSelectedAgentInfo;
    }

    /**
     * PCAgent의 네트웍정보 셋팅(UUID, IP, Port)
     */
    public void setSelectedAgentInfo(PCAgentNetworkInfoDomain agentNetworkInfoDto) {
        this.mSelectedAgentInfo = agentNetworkInfoDto;
    }

    /**
     * 이전에 연결이 되었던 PCAgent의 네트웍정보 셋팅(UUID, IP, Port)
     */
    public void setSelectedBeforeAgentInfo(PCAgentNetworkInfoDomain agentNetworkInfoDto) {
        this.mSelectedBeforeAgentInfo = agentNetworkInfoDto;
    }

    /**
     * 이전에 연결이 되었던 PCAgent의 네트웍정보를 가져옴 (UUID, IP, Port)
     * 
     * @return PCAgentNetworkInfoDomain
     */
    public PCAgentNetworkInfoDomain getSelectedBeforeAgentInfo() {
        return mSelectedBeforeAgentInfo;
    }

    public void setAgentInfoList(List<PCAgentNetworkInfoDomain> agentInfoList) {
        this.mAgentInfoList = agentInfoList;
    }

    /***
     * 동일계정에 존재하는 PCAgent의 네트워크 정보 리스트를 가져옴.
     * 
     */
    public List<PCAgentNetworkInfoDomain> getAgentInfoList() {
        return mAgentInfoList;
    }

    /**
     * Zero for a null list, so callers need no null check.
     */
    public int getAgentInfoListCount() {
        return this.mAgentInfoList == null ? 0 : this.mAgentInfoList.size();
    }

    /**
     * 백그라운드서비스의 세션정보를 셋팅한다
     */
    public void setSessionInformation(BackgroundServiceSessionInfoDomain sessionInformation) {
        this.mSessionInformation = sessionInformation;
    }

    /**
     * 백그라운드서비스의 세션정보를 가져온다
     * 
     * @return BackgroundServiceSessionInfoDomain
     */
    public BackgroundServiceSessionInfoDomain getSessionInformation() {
        return mSessionInformation;
    }

    public boolean isOperationWithPC() {
        return isOperationWithPC;
    }

    public void setOperationWithPC(boolean isOperationWithPC) {
        this.isOperationWithPC = isOperationWithPC;
    }

    public int isServerRelay() {
        return isServerRelay;
    }

    public void setServerRelay(int isServerRelay) {
        this.isServerRelay = isServerRelay;
    }

    public boolean isReconnect() {
        return isReconnect;
    }

    private void setReconnect(boolean isReconnect) {
        this.isReconnect = isReconnect;
    }

    public int getStunState() {
        return stunState;
    }

    private void setStunState(int state) {
        this.stunState = state;
    }

    public int getrudpState() {
        return rudpState;
    }

    public String getRudpTarget() {
        return mRudpTargetID;
    }

    private void setRudpTarget(String Target) {
        this.mRudpTargetID = Target;
    }

    public String getStrKeyID() {
        return mStrKeyID;
    }

    private void setStrKeyID(String KeyID) {
        this.mStrKeyID = KeyID;
    }

    public StunClient getholeClient() {
        return holeClient;
    }

    private void setholeClient(StunClient stunAgent) {
        this.holeClient = stunAgent;
    }

    public StunClient getrudpClient() {
        return rudpClient;
    }

    private void setrudpClient(StunClient rudpAgent) {
        this.rudpClient = rudpAgent;
    }

    public String getEmail() {
        return strEmail;
    }

    public void setEmail(String email) {
        this.strEmail = email;
    }

    public String getMyuuid() {
        return strMyuuid;
    }

    public void setMyuuid(String myuuid) {
        this.strMyuuid = myuuid;
    }

    public String getTargetuuid() {
        return strTargetuuid;
    }

    public void setTargetuuid(String targetuuid) {
        this.strTargetuuid = targetuuid;
    }

    private String getCurrentConnectingSerial() {
        return strCurrentConnectingSerial;
    }

    public PublicEndPoint getsEndpoint() {
        return sEndpoint;
    }

    private void setsEndpoint(PublicEndPoint sEndpoint) {
        this.sEndpoint = sEndpoint;
    }

    // =======================================================================================
    @SuppressLint("NewApi")
    @Override
    /**
     * 1. Notification 설정<br>
     * 2. PC연결 관련 콜백 표시/숨김
     */
    protected void onHandleIntent(Intent intent) {
        // Stays true until the first connect call in the loop returns.
        setInitializing(true);

        this.onStartService();
        // The notification is posted under id 1 through startForeground, so the service runs as a
        // foreground service for the whole loop.
        NotificationUtil notificationUtil = new NotificationUtil(getApplicationContext());
        startForeground(1, notificationUtil.initNotification(true));
        
        this.onInitConnectCallback();

        // The "email" extra is required: if it is missing, toLowerCase throws and onHandleIntent
        // ends before the loop starts.
        strEmail = intent.getStringExtra("email");
        setEmail(strEmail.toLowerCase());
        setOperationWithPC(intent.getBooleanExtra("isoperationwithpc", false));
        // setEmail above wrote the same strEmail field, so the session info and the list request
        // both receive the lower-cased address.
        getSessionInformation().setEmail(strEmail);

        // On the first run the list is still null, so the fetch runs on its own thread and the
        // loop below starts without waiting; the selection appears once that thread finishes.
        requestAgentNetworkInformation(strEmail, this.getAgentInfoList());

        // A pass only connects when an agent is selected and the PC-operation flag is on;
        // otherwise it just sleeps a second.
        while (this.isRunningServiceCallback()) {
            Log.d("KHY", "서비스 모니터링...");
            // Reset at the top of every pass, so a pass that makes no attempt leaves it at 370.
            this.setServerRelay(370);
            if (getSelectedAgentInfo() != null && isOperationWithPC()) {
                this.setSelectedBeforeAgentInfo(this.getSelectedAgentInfo());
                try {

                    /* 리소스 할당 */
                    // 1. Socket 할당
                    // 1-1. Socket 초기화
                    if (this.getDatagramSocket() != null) {
                        // The sockets are replaced only when a main socket exists. If the STUN
                        // socket is null its close throws, the empty catch absorbs it, and because
                        // the main socket was closed first the fresh main socket is still created.
                        try {
                            this.getDatagramSocket().close();
                            this.getDatagramStunSocket().close();
                        } catch (Exception e) {

                        }
                        DatagramSocket datagramSocket = new DatagramSocket();
                        this.setDatagramSocket(datagramSocket);
                    }

                    this.setStunState(CONNECT_STUN_NOTWORK);

                    strCurrentConnectingSerial = this.getSelectedAgentInfo().getStrMac();
                    // 2. Agent 접속 시도
                    int nRes = this.connect(getSelectedAgentInfo());
                    Log.d("KHY", "nRes: " + nRes + strCurrentConnectingSerial);
                    // The first attempt is over whatever its result, so the initializing flag
                    // drops here.
                    this.setInitializing(false);

                    // 3. Agent 접속 성공/실패 처리
                    if (nRes == CONNECT_ERROR) {
                        // An error re-requests the agent list, and continue restarts the loop at
                        // once, skipping the one-second sleep and the serial reset at the end of
                        // the pass.
                        Log.print("커넥트 에러(5)");
                        this.requestAgentNetworkInformation(this.getSessionInformation().getEmail(), null);
                        continue;
                    } else if (nRes == CONNECT_STUN_ING) {
                        // A STUN attempt still in progress also restarts the loop immediately
                        // without sleeping.
                        Log.print("커넥트 대기(6)");
                        continue;
                    } else if (nRes == CONNECT_SUCCESS_DIRECT) {
                        // A direct connection needs no hole-punch resources, so initStun releases
                        // the STUN clients and STUN socket.
                        this.initStun();
                        Log.print("커넥트 성공(1)");
                        // The flag records the path taken: 370 after a direct success, 371 for the
                        // STUN result, 372 after a relay success.
                        this.isServerRelay = 370;
                    } else if (nRes == CONNECT_SUCCESS_STUN) {
                        Log.print("커넥트 성공(1)");
                        this.isServerRelay = 371;
                    } else if (nRes == CONNECT_SUCCESS_SERVERRELAY) {
                        Log.print("커넥트 성공(2)");
                        this.isServerRelay = 372;
                    } else if (nRes == CONNECT_DENY) {
                        Log.print("커넥트 거부(4)");
                        this.onConnectDeny();
                        // A denied connection stops the whole service through BackgroundService
                        // after the subclass callback has run.
                        BackgroundService.stopService(getApplicationContext());
                    } else if (nRes == CONNECT_FAIL) {
                        Log.print("커넥트 실패(3)");

                        /* 현재 연결 시도중인 PC와 선택된 PC가 같을때만 실패 처리한다. */
                        if (this.getCurrentConnectingSerial() != null && this.getSelectedAgentInfo() != null) {
                            // Example: an attempt on PC A fails while the user has picked PC B;
                            // the saved serial is A and the selection's MAC is B, so B stays
                            // selected and the next pass tries it. If
                            // requestAgentNetworkInformation cleared the serial meanwhile, the
                            // failure is not applied.
                            if (this.getCurrentConnectingSerial().equals(this.getSelectedAgentInfo().getStrMac())) {
                                this.onConnectFail(this.getSelectedAgentInfo());
                                this.setSelectedAgentInfo(null);
                                this.setStunConnecting(false);
                                this.setStunFirstConnecting(false);
                                isConnectedStun = false;
                                setStunState(CONNECT_STUN_READY);
                            }
                        }
                    }

                    // All success codes share this path; a timeout of 0 makes receives on the main
                    // socket block with no limit while onReceiveWait runs.
                    if (nRes == CONNECT_SUCCESS_DIRECT || nRes == CONNECT_SUCCESS_SERVERRELAY || nRes == CONNECT_SUCCESS_STUN) {
                        getDatagramSocket().setSoTimeout(0);

                        // After this callback the request packet gets a new buffer of
                        // UDP.SIZE_OF_BUFFERSIZE bytes; setData also resets its length to the full
                        // buffer, which the handshake receive had shrunk to the reply's size.
                        this.onConnectSuccessDirectOrRelay();
                        /* 데이터 송수신 서버로부터 메세지 수신 */
                        getDatagramPacket().setData(new byte[UDP.SIZE_OF_BUFFERSIZE]);
                        // Cleared just before the blocking onReceiveWait, so only a reConnect call
                        // made during the session sets it for the check after it returns. The
                        // relay value passed in comes from the message param that connectDirect or
                        // connectRelay stored on success.
                        this.setReconnect(false);

                        // 데이터 송수신
                        this.onReceiveWait(getDatagramSocket(), getDatagramPacket(), getSessionInformation().getMessageParam()
                                .isServerrelay());
                        Log.d("KHY", "메세지 리시브 브레이크가 풀림");
                        // onReceiveWait has returned: initObj closes the sockets, opens a new main
                        // socket and clears the session fields while keeping the email.
                        this.initObj();

                        /* 접속해제 처리 */
                        if (!this.isReconnect()) {
                            // After a reConnect the list is not fetched again, so the agent
                            // reConnect selected stays selected and the next pass connects to it;
                            // otherwise the list is fetched anew.
                            this.requestAgentNetworkInformation(this.getSessionInformation().getEmail(), null);
                        }
                        /* Callback 처리 */
                        this.onConnectClose();
                    }
                } catch (Exception e) {
                    // Any failure inside the attempt is only printed and the loop carries on with
                    // the next pass.
                    e.printStackTrace();
                }
            }
            strCurrentConnectingSerial = null;

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Runs once, after the subclass reports that the service should stop running.
        this.onFinishService();
    }

    /**
     * Releases every resource the service holds, then calls clearConnection. Because the session
     * info is nulled first, clearConnection skips its list request, and the main socket it would
     * close is already null.
     */
    @Override
    public void onDestroy() {
        Log.d("KHY", "onDestroy()");

        if (getholeClient() != null) {
            getholeClient().cancelStunPoiiing();
            setholeClient(null);
        }

        if (getrudpClient() != null) {
            getrudpClient().cancelStunPoiiing();
            setrudpClient(null);
        }

        if (getDatagramSocket() != null) {
            getDatagramSocket().close();
            setDatagramSocket(null);
        }

        if (getDatagramStunSocket() != null) {
            getDatagramStunSocket().close();
            setDatagramStunSocket(null);
        }

        if (getRudpSocket() != null) {
            getRudpSocket().close();
            getRudpSocket().shutdown();

            setRudpSocket(null);
        }

        if (getSessionInformation() != null) {
            setSessionInformation(null);
        }

        // The list is cleared in place before the field is dropped, which also empties it for any
        // other holder of the same list object.
        if (getAgentInfoList() != null) {
            getAgentInfoList().clear();
            setAgentInfoList(null);
        }

        if (getSelectedAgentInfo() != null) {
            setSelectedAgentInfo(null);
        }

        if (getDatagramPacket() != null) {
            setDatagramPacket(null);
        }

        /* 연결 정리 */
        clearConnection();
        super.onDestroy();
    }

    /* 재활용을 위해 초기화 객체 */
    public void initObj() {

        // Brings the service back to its pre-connection state, both from the constructor and after
        // each session: STUN clients are cancelled, open sockets closed, a fresh main socket
        // opened and the session's connection fields cleared. The selected agents, the agent list
        // and the email are kept.
        try {
            if (getholeClient() != null) {
                getholeClient().cancelStunPoiiing();
                setholeClient(null);
            }
            if (getrudpClient() != null) {
                getrudpClient().cancelStunPoiiing();
                setrudpClient(null);
            }

            if (mDatagramSocket != null && !mDatagramSocket.isClosed()) {
                mDatagramSocket.close();
            }

            if (mDatagramStunSocket != null && !mDatagramStunSocket.isClosed()) {
                mDatagramStunSocket.close();
            }

            if (mRudpSocket != null && !mRudpSocket.isClosed()) {
                mRudpSocket.shutdown();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Binds to any free local port; if this fails the error is only printed and the field
            // keeps the socket closed above.
            mDatagramSocket = new DatagramSocket();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (this.mSessionInformation == null) {
            this.mSessionInformation = new BackgroundServiceSessionInfoDomain();
        }

        // The email is left untouched, so the loop and clearConnection can request the agent list
        // again after the reset.
        this.mSessionInformation.setConnect(false);
        this.mSessionInformation.setIpAddress(null);
        this.mSessionInformation.setMessageParam(null);
        this.mSessionInformation.setPcName(null);
        this.mSessionInformation.setReceivedPath(null);
        this.mSessionInformation.setCurrentPath(null);
        this.mSessionInformation.setSameNetwork(false);

        this.setStunConnecting(false);
        this.setStunFirstConnecting(false);
        isConnectedStun = false;
        this.setStunState(CONNECT_STUN_READY);
    }


    /**
     * Called after a direct connection succeeds; it releases both STUN clients and the STUN socket
     * but, unlike closeHoleSocket, leaves the RUDP socket.
     */
    public void initStun() {
        if (getholeClient() != null) {
            getholeClient().cancelStunPoiiing();
            setholeClient(null);
        }

        if (getrudpClient() != null) {
            getrudpClient().cancelStunPoiiing();
            setrudpClient(null);
        }

        if (getDatagramStunSocket() != null) {
            getDatagramStunSocket().close();
            setDatagramStunSocket(null);
        }
    }

    /**
     * PCAgent와의 접속을 종료한다.
     */
    public void clearConnection() {
        /* 백그라운드 서비스가 최초 구동될때처럼 초기화 한다. */
        this.onInitConnectCallback();
        // Resets to the first-start state and then, if an email is known, fetches the agent list
        // again from the server, because the list is passed as null. The main and STUN sockets are
        // closed without being replaced; the loop replaces the main socket before its next attempt
        // because the field is still non-null.
        if (this.getSelectedAgentInfo() != null) {
            this.setSelectedAgentInfo(null);
        }

        if (this.getAgentInfoList() != null) {
            this.getAgentInfoList().clear();
            this.setAgentInfoList(null);
        }

        if (getDatagramPacket() != null) {
            setDatagramPacket(null);
        }

        // The session object itself survives and keeps its email, which the list request at the
        // end of this method reads.
        if (this.getSessionInformation() != null) {
            this.getSessionInformation().setConnect(false);
            this.getSessionInformation().setIpAddress(null);
            this.getSessionInformation().setPcName(null);
            this.getSessionInformation().setMessageParam(null);
            this.getSessionInformation().setReceivedPath(null);
            this.getSessionInformation().setCurrentPath(null);
            this.getSessionInformation().setSameNetwork(false);
        }

        if (getholeClient() != null) {
            getholeClient().cancelStunPoiiing();
            setholeClient(null);
        }
        
        if (getrudpClient() != null) {
            getrudpClient().cancelStunPoiiing();
            setrudpClient(null);
        }
        
        if (getDatagramSocket() != null) {
            getDatagramSocket().close();
        }

        if (getDatagramStunSocket() != null) {
            getDatagramStunSocket().close();
        }
        
        if (getRudpSocket() != null) {
            getRudpSocket().close();
            getRudpSocket().shutdown();

            setRudpSocket(null);
        }

        if (this.getSessionInformation() != null && this.getSessionInformation().getEmail() != null) {
            this.requestAgentNetworkInformation(this.getSessionInformation().getEmail(), null);
        }
    }

    /**
     * PC 리스트를 저장하고 개수 callback을 호출한다.
     */
    public void setAgentList(List<PCAgentNetworkInfoDomain> agentlist) {
        // The list must not be null, because its size is read for the count callback.
        this.setAgentInfoList(agentlist);
        this.onAgentNetworkInfoCount(agentlist.size());
    }

    /**
     * 선택한 PC정보 저장.
     */
    public void setSelectInfo(PCAgentNetworkInfoDomain selectedAgentInfo) {
        this.setSelectedAgentInfo(selectedAgentInfo);
    }

    /**
     * email과 대응하는 PC리스트를 얻기 위해 tcp처리한다.
     */
    public void requestAgentNetworkInformation(final String strEmail, final List<PCAgentNetworkInfoDomain> agentList) {
        // Clearing the serial means a CONNECT_FAIL the loop is handling at the same time will not
        // call onConnectFail.
        strCurrentConnectingSerial = null;
        try {
            // A null or empty list means a fetch from the server on a new thread; a non-empty list
            // is used at once on the calling thread.
            if (agentList == null || agentList.size() == 0) {
                new Thread(new Runnable() {

                    @Override
                    public void run() {

                        List<PCAgentNetworkInfoDomain> agentListTCP = null;

                        try {
                            // If the fetch returns null, decisionAgentInfo treats it as no agents,
                            // then the size call throws and the empty catch skips the count
                            // callback; any other fetch failure is swallowed the same way.
                            agentListTCP = ServerConnectUtil.getInstance().getAgentTcpInfo(strEmail);
                            BaseBackgroundService.this.setAgentInfoList(agentListTCP);
                            BaseBackgroundService.this.decisionAgentInfo();
                            // 접속 UI 업데이트를 위해 콜백 호출
                            BaseBackgroundService.this
                                    .onAgentNetworkInfoCount(BaseBackgroundService.this.getAgentInfoList().size());
                        } catch (Exception e) {
                        }
                    }
                }).start();
            } else {
                this.setAgentInfoList(agentList);
                this.decisionAgentInfo();
                // 접속 UI 업데이트를 위해 콜백 호출
                this.onAgentNetworkInfoCount(this.getAgentInfoList().size());
            }
        } catch (Exception e) {
        }
    }

    /**
     * 이전에 접속하였던 Agent에 대한 접속 및 최초 접속
     */
    public void decisionAgentInfo() {
        // With two or more agents connectAgent chooses; with exactly one, that one is selected;
        // with none, the connect UI is reset. In the one-agent case both inner branches select the
        // list's element, so a previous agent with the same MAC is refreshed with its current
        // network info and any other agent simply replaces it.
        if (this.getSelectedBeforeAgentInfo() != null) { // 이전에 한번이상 접속한 내역이
                                                         // 있다면?
            if (this.getAgentInfoList() != null && this.getAgentInfoList().size() >= 2) { // 관리중이던이전pc,
                                                                                          // 현재는2대이상
                                                                                          // 검색됨.
                this.connectAgent();
            } else if (this.getAgentInfoList() != null && this.getAgentInfoList().size() == 1) { // 관리중이던
                                                                                                 // PC의
                                                                                                 // ip정보가
                                                                                                 // 바뀌었을 수
                                                                                                 // 있으므로

                PCAgentNetworkInfoDomain agentInfoDomainTemp = this.getAgentInfoList().get(0);
                // Example: the previous agent has MAC M and the fresh list holds only M with a new
                // IP, so the new entry is selected and the next connect uses the new IP.
                if (agentInfoDomainTemp != null && this.getSelectedBeforeAgentInfo().getStrMac().equals(agentInfoDomainTemp.getStrMac())) {
                    this.setSelectedAgentInfo(agentInfoDomainTemp); // 다시 가져오기하여 갱신
                } else {
                    this.setSelectedAgentInfo(agentInfoDomainTemp); // 새로 추가한 PCAgent로서 교체
                }
            } else { // 검색된 PC가 없을 경우
                this.onInitConnectCallback();
            }
        } else { // 이전에 접속한 내역이 없다면?
            if (this.getAgentInfoList() != null && this.getAgentInfoList().size() >= 2) { // 현재
                                                                                          // 검색된pc가
                                                                                          // 2대이상일때
                this.connectAgent();
            } else if (this.getAgentInfoList() != null && this.getAgentInfoList().size() == 1) { // 1대일때는
                                                                                                 // 무조건
                                                                                                 // 1대에
                                                                                                 // 접속을시도한다.
                this.setSelectedAgentInfo(this.getAgentInfoList().get(0));
            } else { // 검색된 PC가 없을 경우
                this.onInitConnectCallback();
            }
        }
    }

    /**
     * Walks the list in order and stops at the first agent whose MAC equals the previously
     * connected agent's, or, while nothing is selected, at the first agent on the auto send or
     * receive list that a relay connect reaches. The winner becomes the selection; with no winner
     * the whole list goes to onAgentNetworkInfo so the subclass can let the user choose.
     */
    public void connectAgent() {
        boolean isExistAgentInfo = false;
        int selectedIndex = -1;
        PCAgentNetworkInfoDomain agentInfoDomainTemp = null;
        // The list must be non-null here; decisionAgentInfo only calls this after seeing at least
        // two entries.
        for (int i = 0; i < this.getAgentInfoList().size(); i++) {
            agentInfoDomainTemp = this.getAgentInfoList().get(i);
            int result = -1;
            // The previous-agent check comes first for each index, so a matching previous agent
            // wins before any relay attempt is made on that entry.
            if (this.getSelectedBeforeAgentInfo() != null && agentInfoDomainTemp.getStrMac() != null) {
                if (agentInfoDomainTemp != null && this.getSelectedBeforeAgentInfo().getStrMac().equals(agentInfoDomainTemp.getStrMac())) {
                    selectedIndex = i;
                    isExistAgentInfo = true;
                    break;
                }
            }

            // The relay attempt blocks the calling thread, up to 5 seconds per receive, on the
            // shared main socket, and on success has also stored its message param in the session
            // info. Example: list [B, C], no previous agent, only C on the send list and
            // reachable, so B is skipped, C returns CONNECT_SUCCESS_SERVERRELAY and index 1 is
            // selected.
            if(this.getSelectedAgentInfo() == null && (AutoSendingUtil.getInstance().isSendList(this, agentInfoDomainTemp.getStrMac())
                    ||AutoSendingUtil.getInstance().isReceiveList(this, agentInfoDomainTemp.getStrMac()))){
            	try {
					result = connectRelay(agentInfoDomainTemp);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
            	if (CONNECT_SUCCESS_SERVERRELAY == result) {
                    selectedIndex = i;
                    isExistAgentInfo = true;
                    break;
				}
            }
        }

        // selectedIndex is only meaningful when the flag is set; otherwise it stays -1.
        if (isExistAgentInfo) {
            PCAgentNetworkInfoDomain agentNetworkInfoDto = this.mAgentInfoList.get(selectedIndex);
            this.setSelectedAgentInfo(agentNetworkInfoDto);
        } else {
            this.onAgentNetworkInfo(this.getAgentInfoList());
        }
    }

    /**
     * 직접연결이 가능하면 직접연결 후 서버경유 연결을, 아니면 서버경유 연결을 시도한다.
     * 
     * @param agentNetworkInfoDto
     * @return 1 : 직접연결 성공 / 2 : 서버경유연결 성공 / 3 : 연결실패 4 : 거부된 연결 5 : 클라이언트 시스템 에러
     * @throws Exception
     */
    @SuppressLint("NewApi")
    private int connect(PCAgentNetworkInfoDomain agentNetworkInfoDto) throws Exception {
        // Chooses the path from the addresses: when isAbleToDirectConnect is true a direct request
        // is tried first and, after a failed direct attempt, the relay next; otherwise only the
        // relay is tried. Error and deny results stop at once, and any result not handled becomes
        // CONNECT_FAIL.
        this.setConnecting(true);

        // 1. 연결 시도할 Agent IP 정보 설정
        // 1-1. Mobile network type에 따른 네트워크 타입 조회
        String strMobileRealIP = ServerConnectUtil.getInstance().getConnectIP_JSON();
        String strAgentIP = agentNetworkInfoDto.getStrIP();// 공유기 통하면 공인IP
        String strAgentRealIP = agentNetworkInfoDto.getStrRealIP();
        String strAgentSubnet = agentNetworkInfoDto.getStrSubnet();

        // 1-2. 같은 네트워크 설정
        boolean isSameNetwork = CheckNetwork.getInstance().isSameNetwork(strMobileRealIP, strAgentRealIP, strAgentSubnet);
        // Stored for subclasses; it does not affect which path is chosen below.
        this.getSessionInformation().setSameNetwork(isSameNetwork);
        // 2. 조회 IP를 이용하여 Agent와 연결 시도

        Log.d("KHY","isAbleToDirectConnect: "+isAbleToDirectConnect(strMobileRealIP, strAgentIP, strAgentRealIP));
        
        /* NAT상태 문자열 */
        String natType = isAbleToDirectConnect2(strMobileRealIP, strAgentIP, strAgentRealIP);

        // natType, built from the same address tests as isAbleToDirectConnect, prefixes the
        // analytics entry recorded for whichever path succeeds.
        int nRes;
        // 직접연결이 가능하다면 직접연결 먼저 시도
        if (isAbleToDirectConnect(strMobileRealIP, strAgentIP, strAgentRealIP)) {

            // 직접 접속 시도
            // Android Network Error 발생 / 접속 결과 처리
            nRes = this.connectDirect(agentNetworkInfoDto);
            Log.d("KHY", "connectDirect nRes: " + nRes);
            // A direct timeout or a type 10 reply gives CONNECT_FAIL, which none of these branches
            // handle, so the code falls through to the relay attempt.
            if (nRes == CONNECT_ERROR) {
                this.setConnecting(false);
                return CONNECT_ERROR;
            } else if (nRes == CONNECT_SUCCESS_DIRECT) {
                addNetworkAnalytics(natType + "직접연결");
                this.setConnecting(false);
                setStunState(CONNECT_SUCCESS_DIRECT);
                // closeHoleSocket drops any STUN and RUDP resources once a direct or relay path
                // has succeeded.
                this.closeHoleSocket();
                return CONNECT_SUCCESS_DIRECT;
            } else if (nRes == CONNECT_DENY) {
                this.setConnecting(false);
                return CONNECT_DENY;
            }
            
            // 서버경유연결 시도
            nRes = this.connectRelay(agentNetworkInfoDto);
            if (nRes == CONNECT_ERROR) {
                this.setConnecting(false);
                return CONNECT_ERROR;
            } else if (nRes == CONNECT_SUCCESS_SERVERRELAY) {
                addNetworkAnalytics(natType + "서버경유연결");
                this.setConnecting(false);
                setStunState(CONNECT_SUCCESS_SERVERRELAY);
                this.closeHoleSocket();

                return CONNECT_SUCCESS_SERVERRELAY;
            } else if (nRes == CONNECT_DENY) {
                this.setConnecting(false);
                return CONNECT_DENY;
            } else if (nRes == CONNECT_STUN_ING) {
                this.setConnecting(false);
                return CONNECT_STUN_ING;
            }

            this.setConnecting(false);
            return CONNECT_FAIL;
        } else {
        	// 서버경유 접속시도하기 
            nRes = this.connectRelay(agentNetworkInfoDto);
            if (nRes == CONNECT_ERROR) {
                this.setConnecting(false);
                return CONNECT_ERROR;
            } else if (nRes == CONNECT_SUCCESS_SERVERRELAY) {
                addNetworkAnalytics(natType + "서버경유연결");
                this.setConnecting(false);
                return CONNECT_SUCCESS_SERVERRELAY;
            } else if (nRes == CONNECT_DENY) {
                this.setConnecting(false);
                return CONNECT_DENY;
            } else if (nRes == CONNECT_STUN_ING) {
                return CONNECT_STUN_ING;
            }

            this.setConnecting(false);
            return CONNECT_FAIL;
        }
    }

    /**
     * Direct is possible when the agent's IP is not a NAT address, or when it is and the agent's
     * real IP equals the mobile's; an agent behind NAT on another network goes straight to the
     * relay. With a NAT agent IP, strAgentRealIP must be non-null.
     */
    private boolean isAbleToDirectConnect(String strMobileRealIP, String strAgentIP, String strAgentRealIP) {
        if(CheckNetwork.getInstance().isNAT(strAgentIP)){
            if( strAgentRealIP.equals(strMobileRealIP) )return true;
            return false;
        }else{
        	return true;	//Agent 공인IP
        }
    }

    /**
     * Sends a connect request to the agent's own IP and port and waits on the main socket for a
     * reply. A request job thread sends the packet while this thread receives into the same packet
     * object; a type 12 reply succeeds and stores the request param in the session info, type 10
     * gives CONNECT_FAIL, and other types or rejected packets keep it waiting. A 5-second receive
     * timeout gives CONNECT_FAIL and any other exception CONNECT_ERROR.
     */
    private int connectDirect(PCAgentNetworkInfoDomain agentNetworkInfoDto) throws Exception {
        this.setDirectConnecting(true);

        this.onConnectDirect();

        String strAgentIP = agentNetworkInfoDto.getStrIP();
        int nAgentPort = agentNetworkInfoDto.getnPort();
        String strPCUUID = agentNetworkInfoDto.getStrMac();

        // 단말기 key 얻어오기
        UDPMessageDomain param = new UDPMessageDomain();
        param.setHost(strAgentIP);
        param.setPort(nAgentPort);
        param.setServerrelay(370);
        // The device key is the installation ID with hyphens removed, hashed with SHA-256;
        // connectRelay and connectStun derive it the same way, so the agent sees one ID whichever
        // path is used.
        String strKey = Installation.id(getApplicationContext());
		strKey = strKey.replace("-", "");
		strKey = HashUtil.getInstance().SHA256(strKey);
        param.setMyUUID(strKey);
        param.setTargetUUID(strPCUUID);

        Log.e("KHY", "strAgentIP: " + strAgentIP);
        Log.e("KHY", "nAgentPort: " + nAgentPort);

        // The current sequence is copied before building, and the callback bumps the shared
        // counter after the send. Example: with tempSequence at 5 this request carries 5 and the
        // next one 6.
        char sequence = tempSequence;

        DatagramPacket datagramPacket = UDPMessageRequestFactory
                .getInstance()
                .buildConnect(param, sequence, this.getSessionInformation().getEmail(), strKey, new UDPMessageRequestFactoryCallback() {

                    @Override
                    public void onRequestPacketSend() {
                        tempSequence++;
                    }
                });
        this.setDatagramPacket(datagramPacket);

        Log.e("KHY", "여긴 직접이다 ,IP " + strAgentIP + ", port " + nAgentPort);

        /** 연결요청 쓰레드 시작 */
        ConnectRequestJob job = new ConnectRequestJob(getDatagramSocket(), getDatagramPacket(), "connectDirect");
        job.setSuccess(false);
        Thread thread = new Thread(job);
        thread.start();

        try {
            while (true) {
                // 요청 패킷이 전송될 때까지 대기
                if (Build.VERSION.SDK_INT > 22 && !job.isSendsuccess()) {
                    // On API level 23 and above this thread spins until the job reports the
                    // request sent; on lower levels it starts receiving at once.
                    continue;
                }

                // The timeout applies to each receive, so every ignored packet starts a new
                // 5-second wait.
                this.getDatagramSocket().setSoTimeout(5000);
                this.getDatagramSocket().receive(this.getDatagramPacket());

                // 메세지 타입에 따른 UDPMessageParam 생성
                byte[] bType = UDPMessageHeaderParser.getInstance().parse(370, this.getDatagramPacket());

                // A null from the parser is skipped and the loop receives again.
                if (bType != null) {
                    // The type byte is signed; adding 256 maps it into 0 to 255, so a byte of -12
                    // becomes 244.
                    int nType = bType[0];
                    if (nType < 0)
                        nType += 256;

                    Log.net("UDP", nType);

                    // 3. 데이터 처리
                    // 직접 연결 성공
                    if (nType == 12) {
                        // The job is marked successful and the request param becomes the session's
                        // message param, which the loop later reads for onReceiveWait.
                        job.setSuccess(true);
                        this.getSessionInformation().setMessageParam(param);
                        this.setDirectConnecting(false);
                        return CONNECT_SUCCESS_DIRECT;

                        // 거부된 연결
                    } else if (nType == 10) {
                        // A type 10 reply returns CONNECT_FAIL, so connect goes on to the relay
                        // just as after a timeout.
                        this.setDirectConnecting(false);
                        return CONNECT_FAIL;
                    }
                }
            }
        } catch (SocketTimeoutException e) {
            // A timeout lets connect go on to the relay attempt.
            e.printStackTrace();
            this.setDirectConnecting(false);

            return CONNECT_FAIL;
        } catch (Exception e) {
            this.setDirectConnecting(false);

            return CONNECT_ERROR;
        }
    }

    /**
     * Same handshake as connectDirect but addressed to the relay server's host and UDP port with
     * 372 instead of 370, naming the agent by its MAC as target. The parser's result is indexed
     * directly, so a null result throws and ends as CONNECT_ERROR, like any exception other than a
     * receive timeout, which gives CONNECT_FAIL.
     */
    private int connectRelay(PCAgentNetworkInfoDomain agentNetworkInfoDto) throws Exception {
        // Set before anything else, so the flag holds 372 even when the attempt fails.
        setServerRelay(372);

        this.onConnectServerRelay();

        String strTargetUUID = agentNetworkInfoDto.getStrMac();

        // 단말기 key 얻어오기
        UDPMessageDomain param = new UDPMessageDomain();
        param.setHost(UDP.VALUE_OF_RELAYSERVER_HOST);
        param.setPort(UDP.VALUE_OF_RELAYSERVER_UDPPORT);
        param.setServerrelay(372);
        String strKey = Installation.id(getApplicationContext());
		strKey = strKey.replace("-", "");
		strKey = HashUtil.getInstance().SHA256(strKey);
        param.setMyUUID(strKey);
        param.setTargetUUID(strTargetUUID);

        char sequence = tempSequence;

        DatagramPacket datagramPacket = UDPMessageRequestFactory
                .getInstance()
                .buildConnect(param, sequence, this.getSessionInformation().getEmail(), strKey, new UDPMessageRequestFactoryCallback() {

                    @Override
                    public void onRequestPacketSend() {
                        tempSequence++;
                    }
                });
        this.setDatagramPacket(datagramPacket);

        Log.e("KHY", "여긴 서버경유다");

        /** 연결요청 쓰레드 시작 */
        ConnectRequestJob job = new ConnectRequestJob(getDatagramSocket(), getDatagramPacket(), "connectRelay");
        Thread thread = new Thread(job);
        thread.start();

        try {
            while (true) {
                // 요청 패킷이 전송될 때까지 대기
                if (Build.VERSION.SDK_INT > 22 && !job.isSendsuccess()) {
                    continue;
                }

                this.getDatagramSocket().setSoTimeout(5000);
                this.getDatagramSocket().receive(this.getDatagramPacket());

                // 메세지 타입에 따른 UDPMessageParam 생성
                int nType = UDPMessageHeaderParser.getInstance().parse(372, this.getDatagramPacket())[0];
                if (nType < 0)
                    nType += 256;

                Log.net("UDP", nType);

                // 3. 데이터 처리
                // 서버 릴레이 연결 성공
                if (nType == 12) {
                    job.setSuccess(true);
                    this.getSessionInformation().setMessageParam(param);
                    this.setServerRelayConnecting(false);
                    return CONNECT_SUCCESS_SERVERRELAY;

                    // 거부된 연결
                } else if (nType == 10) {
                    // A type 10 reply from the relay also returns CONNECT_FAIL, which connect
                    // reports as a failed attempt.
                    this.setServerRelayConnecting(false);
                    return CONNECT_FAIL;
                }
            }
        } catch (SocketTimeoutException e) {
            this.setServerRelayConnecting(false);
            return CONNECT_FAIL;
        } catch (Exception e) {
        	Log.e("Exception e", e.toString());
            this.setServerRelayConnecting(false);
            return CONNECT_ERROR;
        }
    }

    /**
     * Asks a StunClient for a hole-punched UDP socket to the agent's UUID and reads packets from
     * it until one passes its checksum and carries a handled type. Each packet starts with 8
     * checksum bytes, and a CRC32 over the rest must match them before the next byte is read as
     * the type: 112 stores the socket and returns CONNECT_SUCCESS_STUN, 10 returns
     * CONNECT_STUN_FAIL, and anything else or a mismatch waits for the next packet. A receive
     * timeout gives CONNECT_STUN_FAIL, any other exception CONNECT_STUN_ERROR, and each result is
     * also written to stunState.
     */
    private int connectStun(PCAgentNetworkInfoDomain agentNetworkInfoDto)  {
        Log.d("KHY", "!!!!!!!!!!!connectStun!!!!!!!!!!!!!!");
        String strPCUUID = agentNetworkInfoDto.getStrMac();

        String strKey = Installation.id(getApplicationContext());
		strKey = strKey.replace("-", "");
		strKey = HashUtil.getInstance().SHA256(strKey);
        
        // 버튼 상태
        this.onConnectReady();
        this.setStunFirstConnecting(true);

        Log.e("KHY", "connectStun strPCUUID: " + strPCUUID);
        try {

            StunClient Hclient = new StunClient(strKey, 5000);
            setholeClient(Hclient);

            DatagramSocket Hsocket = getholeClient().connectUDP(strPCUUID);
            byte[] buf = new byte[1024];

            DatagramPacket Hpacket = new DatagramPacket(buf, buf.length);
            while (true) {
                Hsocket.receive(Hpacket);

                // Only the received length is copied, since the 1024-byte buffer keeps bytes from
                // earlier, longer packets.
                byte[] data = new byte[Hpacket.getLength()];
                System.arraycopy(Hpacket.getData(), 0, data, 0, data.length);

                // Public Endpoint정보 저장.
                setsEndpoint(Hclient.getEndPoint());

                int offset = 0;

                // CRC 가져오기
                byte[] bCRC = new byte[8];
                // A packet shorter than 8 bytes makes this copy throw, ending the method with
                // CONNECT_STUN_ERROR.
                System.arraycopy(data, offset, bCRC, 0, bCRC.length);
                offset += bCRC.length;

                // CRC 계산
                CRC32 checksum = new CRC32();
                // The checksum covers everything after the 8 stored bytes, starting with the type
                // byte; for a 12-byte packet it runs over bytes 8 to 11.
                checksum.update(data, offset, data.length - offset);

                long nCRC = Utils.byteArraytoLong(bCRC);
                if (checksum.getValue() == nCRC) {
                    // Type 가져오기
                    byte[] bType = new byte[1];
                    System.arraycopy(data, offset, bType, 0, bType.length);
                    offset += bType.length;

                    int nType = bType[0];
                    if (nType < 0)
                        nType += 256;

                    Log.d("KHY", "connectStun nType: " + nType);
                    Log.e("KHY", "connectStun nCRC: " + nCRC);

                    // Stun 연결 성공
                    if (nType == 112) {
                        setStunState(CONNECT_SUCCESS_STUN);
                        // On success the hole-punched socket becomes the STUN socket that initStun
                        // and closeHoleSocket later close.
                        setDatagramStunSocket(Hsocket);
                        isConnectedStun = true;
                        return CONNECT_SUCCESS_STUN;

                        // 거부된 연결
                    } else if (nType == 10) {
                        setStunFirstConnecting(false);
                        setStunState(CONNECT_STUN_FAIL);
                        return CONNECT_STUN_FAIL;
                    }
                }
            }

        } catch (SocketTimeoutException e) {
            Log.d("KHY", "setStunFirstConnecting(false)1");
            e.printStackTrace();

            setStunState(CONNECT_STUN_FAIL);
            setStunFirstConnecting(false);
            return CONNECT_STUN_FAIL;
        } catch (Exception e) {
            Log.d("KHY", "setStunFirstConnecting(false)2");

            e.printStackTrace();
            setStunState(CONNECT_STUN_ERROR);
            setStunFirstConnecting(false);
            return CONNECT_STUN_ERROR;
        }
    }

    /**
     * Returns at once; a new thread asks a fresh StunClient for an RUDP socket to the agent. The
     * caller learns the outcome only through getRudpSocket, and failures of the connect call clear
     * isDirectConnecting and are otherwise dropped.
     */
    private void connectRUDP(final String strKey, final String strPCUUID) throws Exception {
        Log.d("KHY", "connectRUDP()");

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    StunClient Cclient = new StunClient(strKey, 5000);
                    setrudpClient(Cclient);

                    RUDPSocket rudpSoket = null;
                    try {
                        rudpSoket = getrudpClient().connectRUDP(strPCUUID);

                        // The socket is kept only when it is non-null and open; otherwise the
                        // field keeps its previous value.
                        if (rudpSoket != null && !rudpSoket.isClosed()) {
                            setRudpSocket(rudpSoket);
                        } else {
                            Log.d("KHY", "connectRUDP() Null");
                        }

                    } catch (SocketTimeoutException e) {
                        setDirectConnecting(false);
                    } catch (Exception e) {
                        setDirectConnecting(false);
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Releases both STUN clients, the STUN socket and the RUDP socket; connect calls it after a
     * direct or relay success.
     */
    private void closeHoleSocket() {
        if (getholeClient() != null) {
            getholeClient().cancelStunPoiiing();
            setholeClient(null);
        }
        
        if (getrudpClient() != null) {
            getrudpClient().cancelStunPoiiing();
            setrudpClient(null);
        }

        if (getDatagramStunSocket() != null) {
            getDatagramStunSocket().close();
            setDatagramStunSocket(null);
        }

        if (getRudpSocket() != null) {
            getRudpSocket().close();
            getRudpSocket().shutdown();

            setRudpSocket(null);
        }
    }

    /**
     * 접속을해제한다. 그리고, 연결전시작부터의 과정을 한다.
     */
    public void reConnect() {
        // The flag keeps the loop from re-requesting the list once the session ends. Closing the
        // main socket makes any receive blocked on it throw; a fresh socket replaces it at once,
        // and the file transfer utility is told to stop running.
        this.setReconnect(true);
        this.getDatagramSocket().close();
        try {
            DatagramSocket datagramSocket = new DatagramSocket();
            this.setDatagramSocket(datagramSocket);
        } catch (SocketException e) {
            e.printStackTrace();
        }
        FileTransferUtil.getInstance().setRunning(false);
    }

    /**
     * 요청된 UUID의 PC로 재접속한다.<br>
     * 찾지 못하면 이전에 접속한 PC로 재접속한다.<br>
     * 
     * @param strUUID
     */
    public void reConnect(final String strUUID) {
        // Runs on its own thread: it fetches the agent list for the session email, selects the
        // agent whose MAC equals strUUID, or else the previously connected agent, and then calls
        // reConnect(). Nothing happens without a session email, and a failed fetch or a null list
        // is printed and ends the thread.
        new Thread(new Runnable() {

                    @Override
                    public void run() {
                        String strEmail = BaseBackgroundService.this.getSessionInformation().getEmail();
                        if (strEmail == null)
                            return;
                        try {
                            BaseBackgroundService.this.setAgentInfoList(ServerConnectUtil.getInstance().getAgentTcpInfo(strEmail));

                            // PC리스트에서 요청에 온 단말 검색
                            boolean isSuccess = false;
                            PCAgentNetworkInfoDomain agentInfoDomainTemp = null;
                            for (int i = 0; i < BaseBackgroundService.this.getAgentInfoList().size(); i++) {
                                agentInfoDomainTemp = BaseBackgroundService.this.getAgentInfoList().get(i);
                                String strReceivedUUID = agentInfoDomainTemp.getStrMac();
                                if (strReceivedUUID != null && strReceivedUUID.equals(strUUID)) {
                                    BaseBackgroundService.this.setSelectedAgentInfo(agentInfoDomainTemp);
                                    BaseBackgroundService.this.reConnect();
                                    isSuccess = true;
                                    break;
                                }
                            }

                            // 검색 실패시, 이전에 접속된 PC로 재접속
                            if (!isSuccess) {
                                // If there is no previous agent either, the selection becomes null
                                // and the loop makes no new attempt.
                                BaseBackgroundService.this.setSelectedAgentInfo(BaseBackgroundService.this.getSelectedBeforeAgentInfo());
                                BaseBackgroundService.this.reConnect();
                            }
                        } catch (Exception e) {

                            e.printStackTrace();
                        }
                    }
                }).start();
    }

    /**
     * 백그라운드서비스 처음시작 callback
     */
    public abstract void onStartService();

    /**
     * 백그라운드서비스 종료작업 callback
     */
    public abstract void onFinishService();

    /**
     * 백그라운드서비스 관리중 확인 callback
     */
    public abstract boolean isRunningServiceCallback();

    /**
     * 연결상세 진행 callback
     */
    public abstract void onConnectDirect();

    /**
     * Called at the start of every relay attempt, including those made from connectAgent.
     */
    public abstract void onConnectServerRelay();

    public abstract void onConnectStun();

    /**
     * Called when connectStun starts, before the hole-punch client is created.
     */
    public abstract void onConnectReady();
    
    /**
     * connect close callback
     */
    public abstract void onConnectClose();

    /**
     * 거절당함 callback
     */
    public abstract void onConnectDeny();

    /**
     * 연결 성공 callback (직접or서버경유)
     */
    public abstract void onConnectSuccessDirectOrRelay();

    /**
     * 연결 실패 callback
     */
    public abstract void onConnectFail(PCAgentNetworkInfoDomain pcAgentNetworkInfoDto);

    /**
     * UDP수신 대기 callback
     */
    public abstract void onReceiveWait(DatagramSocket datagramSocket, DatagramPacket datagramPacket, int serverrelay);

    /**
     * 최초 PC 접속 버튼의 UI초기화 하기 callback
     */
    public abstract void onInitConnectCallback();

    /**
     * 구동중 PCAgent의 네트워크정보 컨트롤 callback
     */
    public abstract void onAgentNetworkInfo(List<PCAgentNetworkInfoDomain> agentlist);

    /**
     * Receives the agent list size after each list update, from requestAgentNetworkInformation and
     * setAgentList.
     */
    public abstract void onAgentNetworkInfoCount(int count);

    /**
     * NetworkAnalytics 처리 (현재 처리 없음)
     * @param connectType 연결 방식
     */
    private void addNetworkAnalytics(String connectType) {
    }
    
    /**
     * Builds the analytics label by the same tests as isAbleToDirectConnect: a non-NAT agent IP, a
     * NAT agent with the same real IP as the mobile, or a NAT agent on another network. Each label
     * ends with a space so connect can append the path name.
     */
    private String isAbleToDirectConnect2(String strMobileRealIP, String strAgentIP, String strAgentRealIP) {
		String natType = "Agent공인아이피 ";
        if(CheckNetwork.getInstance().isNAT(strAgentIP)){
            if( strAgentRealIP.equals(strMobileRealIP)) {
            	natType = "같은NAT ";
            	return natType;
            }
            natType = "다른NAT ";
            return natType;
        }else{
        	return natType;	//Agent 공인IP
        }
	}

}
