/*
 * Lists nearby Wi-Fi Direct peers, connects to a tapped peer with push-button setup, and once a
 * group forms starts a socket server service (group owner) or a socket client service (member),
 * each given the group owner's address. onCreate builds the views, the filters and the P2P
 * channel, and stores the channel in WifiDirect so every later manager call uses it. Peer
 * discovery runs on a background thread that retries every three seconds until the framework
 * reports success or the activity finishes. The P2P receiver restarts discovery when P2P turns on
 * or a connection drops, and passes peer lists and connection info to onPeersAvailable and
 * onConnectionInfoAvailable. A second receiver, registered only in some onResume cases, keeps
 * ordinary Wi-Fi disconnected, and finish removes the group and restores the Wi-Fi state saved at
 * start.
 */
package velvato.jiran.com.flyingfile.wifidirect.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.ChannelListener;
import android.net.wifi.p2p.WifiP2pManager.ConnectionInfoListener;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.lang.reflect.Method;
import java.util.Iterator;

import velvato.jiran.com.flyingfile.BaseFlyingFileFragmentActivity;
import velvato.jiran.com.flyingfile.FlyingFileActivity;
import velvato.jiran.com.flyingfile.dialog.FakeDialogActivity;
import velvato.jiran.com.flyingfile.util.ProcessExitUtil;
import velvato.jiran.com.flyingfile.util.ScanWifiUtil;
import velvato.jiran.com.flyingfile.util.SharedPreferenceUtil;
import velvato.jiran.com.flyingfile.wifidirect.WifiDirectServiceManager;
import velvato.jiran.com.flyingfile.wifidirect.adapter.WifiDirectActivityDeviceAdapter;
import velvato.jiran.com.flyingfile.wifidirect.model.WifiDirect;
import velvato.jiran.com.flyingfile.wifidirect.model.WifiDirectSocket;
import velvato.jiran.com.flyingfile.wifidirect.task.SocketClientService;
import velvato.jiran.com.flyingfile.wifidirect.task.SocketServerService;
import velvato.jiran.com.velvato.R;

/**
 * The activity implements the P2P callback interfaces itself, so "this" is passed wherever the
 * framework needs a channel, peer list, connection info, click or action listener.
 */
@SuppressLint("NewApi")
public class WifiDirectActivity extends BaseFlyingFileFragmentActivity implements
        PeerListListener, ConnectionInfoListener, OnItemClickListener, OnClickListener, ActionListener, ChannelListener {

    public Toolbar toolbar;


    /**
     * Starts true, and every call to discoverPeerOnThread in this class checks it first, so
     * setting it false stops all automatic and manual discovery restarts.
     */
    boolean isAllowDiscoverPeers = true;
    /**
     * Wi-Fi P2P
     */
    private WifiP2pManager mWifiP2pManager = null;
    /**
     * Wi-Fi P2P Intent Filter
     */
    private IntentFilter mWifiP2PIntentFilter = null;
    /**
     * Wi-Fi Intent Filter
     */
    private IntentFilter mWifiIntentFilter = null;
    /**
     * WifiP2pDevice List Listview
     */
    private ListView lv_Peers = null;
    /**
     * WifiDirectActivityDeviceAdapter
     */
    private WifiDirectActivityDeviceAdapter mAdapter = null;
    /**
     * Refreshing Button
     */
    private Button btn_Refresh = null;

    /**
     * Waiting indicator: shown by the refresh button while the list is empty, hidden in
     * onPeersAvailable as soon as any peer list arrives, even an empty one.
     */
    private LinearLayout ll_WaitDevice = null;
    /**
     * Wi-Fi 활성화 여부
     */
    private boolean isWifiEnabled = false;

    /**
     * Set in onResume when the saved disconnect flag is false; on API 19 and above, finish uses it
     * to decide whether to cycle Wi-Fi off and on.
     */
    boolean isDisConnectWifi = false;

    /**
     * Reset to false by each discoverPeerOnThread call and set true by the discoverPeers success
     * callback; it is the retry loop's exit condition.
     */
    private boolean isDiscoverSuccess = false;

    /**
     * True while a retry loop is running, so a second call does not start another thread; that
     * call's reset of isDiscoverSuccess keeps the running loop going instead.
     */
    private boolean isRunningDiscoverThread = false;
    /**
     * The order matters: initInstance creates the filters, views and manager that
     * initIntentFilter, initEvent and the channel setup use. The channel must be stored before
     * initSystemConfiguration, because enableP2p on API 14 and 15 reads it from WifiDirect.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.slide_left_in, R.anim.hold);
        setContentView(R.layout.flyingfile_view_mtom2);

        FlyingFileActivity.actList.add(this);
        super.setForeground(true);

        initInstance();
        // Intent Filter 설정
        initIntentFilter();
        // 이벤트 설정
        initEvent();
        // Passing the activity as ChannelListener routes a lost framework connection to
        // onChannelDisconnected.
        Channel channel = mWifiP2pManager.initialize(this, getMainLooper(), this);
        WifiDirect.setP2pChannel(channel);
        // ListView에 Adapter 설치
        lv_Peers.setAdapter(mAdapter);
        // 환경설정
        initSystemConfiguration();

        // WiFi-Direct Broadcast Receiver 설정
        registerReceiver(mWifiP2PReceiver, mWifiP2PIntentFilter);

        super.onCreate(savedInstanceState);

        // Resets the saved disconnect flag to true on every launch; onItemClick sets it false
        // after a connect attempt, and onResume and finish act on that.
        SharedPreferenceUtil.getInstance().setWiFiDirectDisConnect(this, true);
        // toolbar setting
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitle(getResources().getString(R.string.app_name));

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Records whether Wi-Fi was on, so finish can restore it, and saves the current SSID in
     * ScanWifiUtil. On API 14 and 15 it turns P2P on through reflection; above 15 it only switches
     * Wi-Fi on if it is off; below 14 it does nothing more. Example: API 21 with Wi-Fi off turns
     * Wi-Fi on, while isWifiEnabled stays false, so finish turns it off again.
     */
    public void initSystemConfiguration() {
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        isWifiEnabled = wm.isWifiEnabled();

        String strBeforeSSID = wm.getConnectionInfo().getSSID();
        if (strBeforeSSID != null)
            ScanWifiUtil.setStrBeforeSSID(strBeforeSSID);

        // Android SDK 버전 별 환경설정
        // Android SDK 14, 15 -> Enable P2P
        // Android SDK 15 초과 -> Wi-Fi 비활성 상태일때 -> Wi-Fi 활성화
        int nSDKINT = Build.VERSION.SDK_INT;
        if (nSDKINT == 14 || nSDKINT == 15) {	// Android SDK 14, 15
            enableP2p();
        } else {	// Android SDK 14, 15 이외
            if (nSDKINT > 15)
                if (!wm.isWifiEnabled())
                    wm.setWifiEnabled(true);
        }
    }

    /**
     * Starts the discovery retry loop, and jumps straight to the file explorer if the shared
     * socket is already connecting. The Wi-Fi state receiver is registered on every resume below
     * API 19, and on any version once a connect was tried. Example: API 21 with the saved flag
     * false registers it and sets isDisConnectWifi.
     */
    @Override
    protected void onResume() {
        if (isAllowDiscoverPeers) {
            discoverPeerOnThread();
        }
        if (WifiDirectSocket.getInstance().isConnecting()) {
            WifiDirectFileExplorerActivityUtil.run(this);
        }

        if (Build.VERSION.SDK_INT < 19) startReiver();

        if (!SharedPreferenceUtil.getInstance().getWiFiDirectDisConnect(this)) {
            startReiver();
            Log.i("@@@@@@@@@@@@@@@@", "wifi 끊자.");
            isDisConnectWifi = true;
        }

        super.onResume();
    }

    /**
     * Registration errors are swallowed, so a failed or repeated registration does not stop the
     * resume.
     */
    private void startReiver() {
        try {
            if (mWifiStateReceiver != null)
                registerReceiver(mWifiStateReceiver, mWifiIntentFilter);
        } catch (Exception e) { }
    }

    /**
     * Unregistering here limits the Wi-Fi state receiver to the foreground. The catch covers
     * resumes that never registered it, for which unregisterReceiver throws
     * IllegalArgumentException.
     */
    @Override
    protected void onPause() {
        try {
            if (mWifiStateReceiver != null)
                unregisterReceiver(mWifiStateReceiver);
        } catch (Exception e) { }
        super.onPause();
    }

    /**
     * Any denied permission ends the whole process through ProcessExitUtil; a granted one needs no
     * action here.
     */
    @Override
    protected void onPermissionResult(int permission, boolean isSuccess) {
        if (!isSuccess) {
            ProcessExitUtil.getInstance().processExit( this);
        }
    }

    /**
     * Teardown runs before super.finish. Both receivers are dropped, any pending connect is
     * cancelled and the group removed, with this activity as the logging ActionListener. Discovery
     * is stopped above API 15, Wi-Fi is set back to its state at start, and P2P is turned off
     * again on API 14 and 15.
     */
    @Override
    public void finish() {
        try {
            unregisterReceiver(mWifiP2PReceiver);
        } catch (Exception e) { }
        try {
            unregisterReceiver(mWifiStateReceiver);
        } catch (Exception e) { }

        mWifiP2pManager.cancelConnect(WifiDirect.getP2pChannel(), this);
        mWifiP2pManager.removeGroup(WifiDirect.getP2pChannel(), this);

        if (Build.VERSION.SDK_INT > 15 && mWifiP2pManager != null)
            mWifiP2pManager.stopPeerDiscovery(WifiDirect.getP2pChannel(), this);

        final WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(isWifiEnabled);

        if (Build.VERSION.SDK_INT == 14 || Build.VERSION.SDK_INT == 15)
            disableP2p();

        // -1 is the value of Activity.RESULT_OK; the caller receives under "iswifi" whether Wi-Fi
        // was on when this screen opened.
        Intent data = new Intent();
        data.putExtra("iswifi", isWifiEnabled);
        setResult(-1, data);

        // Runs when Wi-Fi was on at start and either the API is below 19 or this screen
        // disconnected Wi-Fi. It turns Wi-Fi off, and a one-shot receiver switches it back on at
        // the first state-change broadcast and then unregisters itself. Example: API 21, Wi-Fi on
        // at start, a peer tapped, so Wi-Fi goes off and then on again.
        if (isWifiEnabled && Build.VERSION.SDK_INT < 19 || isWifiEnabled && isDisConnectWifi && Build.VERSION.SDK_INT >= 19) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            BroadcastReceiver receiver = new BroadcastReceiver(){
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
                        wm.setWifiEnabled(true);
                    unregisterReceiver(this);
                };
            };
            registerReceiver(receiver, filter);
            wm.setWifiEnabled(false);
        }

        super.finish();
        overridePendingTransition(R.anim.hold, R.anim.slide_right_out);
    }

    /**
     * Must run after setContentView, since findViewById returns null until the layout is set.
     */
    public void initInstance() {
        lv_Peers = (ListView) findViewById(R.id.ListView_Available_Device);
        mAdapter = new WifiDirectActivityDeviceAdapter(this, R.layout.flyingfile_view_wifidirect_item);
        btn_Refresh = (Button) findViewById(R.id.Button_Refresh);
        mWifiP2pManager = (WifiP2pManager) getSystemService(WIFI_P2P_SERVICE);
        mWifiP2PIntentFilter = new IntentFilter();
        mWifiIntentFilter = new IntentFilter();
        ll_WaitDevice = (LinearLayout) findViewById(R.id.LinearLayout_WaitDevice);
    }

    /**
     * The P2P filter covers every action that mWifiP2PReceiver handles; the Wi-Fi filter feeds
     * mWifiStateReceiver.
     */
    public void initIntentFilter() {
        mWifiP2PIntentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        mWifiP2PIntentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        mWifiP2PIntentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        mWifiP2PIntentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        mWifiP2PIntentFilter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);

        mWifiIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        mWifiIntentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
    }

    public void initEvent() {
        lv_Peers.setOnItemClickListener(this);
        btn_Refresh.setOnClickListener(this);


    }

    /**
     * Refresh shows the waiting indicator and empties the list. Above API 15 it stops the running
     * discovery before asking the retry loop to start again. If a loop is still running, no new
     * thread starts and the existing one keeps retrying.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Refreshing Button
            case R.id.Button_Refresh:
                // WifiP2p 장치 검색중에는 목록을 제거
                ll_WaitDevice.setVisibility(View.VISIBLE);
                mAdapter.clear();

                if (Build.VERSION.SDK_INT > 15 && mWifiP2pManager != null)
                    mWifiP2pManager.stopPeerDiscovery(WifiDirect.getP2pChannel(), this);
                Log.d("dicoverPeers", "onclick");
                if (isAllowDiscoverPeers)
                    discoverPeerOnThread();

                break;
        }

    }

    /**
     * The foreground flag is cleared before finish so the base class sees the screen as leaving.
     */
    @Override
    public void onBackPressed() {
        super.setForeground(false);
        finish();
    }

    /**
     * Removes the entry that onCreate added to the shared activity list.
     */
    @Override
    protected void onDestroy() {
        super.setForeground(false);
        FlyingFileActivity.actList.remove(this);
        super.onDestroy();
    }

    /**
     * Only peers whose status is AVAILABLE start a connection; invited, connected, failed or
     * unavailable entries are ignored. Clearing the saved disconnect flag makes the next onResume
     * register the Wi-Fi state receiver and mark isDisConnectWifi.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            // WifiP2pDevice 목록
            case R.id.ListView_Available_Device:
                WifiP2pDevice device = mAdapter.getItem(position);
                if (device.status == WifiP2pDevice.AVAILABLE) {
                    String strAddress = device.deviceAddress;
                    connect(strAddress);
                    SharedPreferenceUtil.getInstance().setWiFiDirectDisConnect(this, false);
                }
                break;
        }
    }

    /**
     * Uses push-button (PBC) setup, so the other device must accept. Success here only means the
     * request was accepted; the real result comes as a connection-changed broadcast, which leads
     * to requestConnectionInfo and onConnectionInfoAvailable.
     */
    public void connect(String strAddress) {
        // WifiP2pDevice에 연결
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = strAddress;
        config.wps.setup = WpsInfo.PBC;
        mWifiP2pManager.connect(WifiDirect.getP2pChannel(), config, new WifiP2pManager.ActionListener() {

            @Override
            public void onSuccess() {
                // WpsInfo.PBC 로 연결시 실제 Wi-Fi Direct 장치의 PBC방식의 확인 버튼을 누르면 연결
                Log.d("aa", "aa");
            }

            @Override
            public void onFailure(int reason) {
                // WpsInfo.PBC 로 연결시 실제 Wi-Fi Direct 장치의 PBC방식의 확인 버튼을 누르면 연결
                Log.d("aa", "aa");
            }
        });
    }

    /**
     * Does nothing until a group is formed. It then stores the info in WifiDirect and opens
     * FakeDialogActivity with flag 2 in a new task. The owner starts the server service and the
     * member starts the client service, each only when its static isRunning flag is false, and
     * records the returned ComponentName in WifiDirectServiceManager.
     */
    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo info) {
        if (info.groupFormed) {
            WifiDirect.setP2pInfo(info);
            Intent fakeDialog = new Intent(this, FakeDialogActivity.class);
            fakeDialog.putExtra("flag", 2);
            fakeDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(fakeDialog);


            // Group Owner
            if (info.isGroupOwner) {
                // 소켓 메세지 서버 시작
                if (!SocketServerService.isRunning) {
                    Intent serviceIntent = new Intent(this, SocketServerService.class);
                    serviceIntent.setAction("velvato.jiran.com.flyingfile.wifi_direct.FILE_SERVER");
                    serviceIntent.putExtra("file_path", "");
                    // Both services read the owner's host address under the client service's extra
                    // key.
                    serviceIntent.putExtra(SocketClientService.EXTRAS_GROUP_OWNER_ADDRESS, info.groupOwnerAddress.getHostAddress());
                    ComponentName name = startService(serviceIntent);
                    WifiDirectServiceManager.setServiceServer(name);
                    Log.d("MTOM", "group owner server run!");
                }
            }
            // Group Client
            else {
                // 소켓 메세지 클라이언트 시작
                if (!SocketClientService.isRunning) {
                    Intent serviceIntent = new Intent(this, SocketClientService.class);
                    serviceIntent.setAction("velvato.jiran.com.flyingfile.wifi_direct.FILE_CLIENT");
                    serviceIntent.putExtra("file_path", "");
                    serviceIntent.putExtra(SocketClientService.EXTRAS_GROUP_OWNER_ADDRESS, info.groupOwnerAddress.getHostAddress());
                    // This callback runs on the main looper given to initialize, so the one-second
                    // pause holds the UI thread before the client service starts.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Log.d("MTOM", "group client run!");
                    ComponentName name = startService(serviceIntent);
                    WifiDirectServiceManager.setServiceClient(name);

                }

            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Replaces the whole list with the framework's current peers; an empty result leaves the list
     * empty but still hides the waiting indicator.
     */
    @Override
    public void onPeersAvailable(WifiP2pDeviceList peers) {
        mAdapter.clear();
        Iterator<WifiP2pDevice> iter = peers.getDeviceList().iterator();
        while (iter.hasNext()) {
            mAdapter.add(iter.next());
        }

        ll_WaitDevice.setVisibility(View.GONE);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Shared ActionListener result for cancelConnect, removeGroup and stopPeerDiscovery; both
     * outcomes are only logged.
     */
    @Override
    public void onSuccess() {
        Log.d("WifiDirectActivity", "[onSuccess] function");
    }

    @Override
    public void onFailure(int reason) {
        Log.d("WifiDirectActivity", "[onFailure] function reason : " + reason);
        switch (reason) {
            case WifiP2pManager.BUSY:
                break;
            case WifiP2pManager.ERROR:
                break;
            case WifiP2pManager.P2P_UNSUPPORTED:
                break;
        }
    }

    /**
     * A lost channel is only logged; the stored channel in WifiDirect is not replaced.
     */
    @Override
    public void onChannelDisconnected() {
        Log.d("WifiDirectActivity", "[onChannelDisconnected] function");
    }

    /**
     * Calls the framework's enableP2p method by reflection with the stored channel; any failure,
     * such as the method being absent, is ignored. It is called only on API 14 and 15.
     */
    public void enableP2p() {
        try {
            Method method = mWifiP2pManager.getClass().getMethod("enableP2p", Channel.class);
            method.invoke(mWifiP2pManager, WifiDirect.getP2pChannel());
        } catch (Exception e) {
        }
    }

    /**
     * The reflective counterpart of enableP2p, called from finish on API 14 and 15; failures are
     * ignored in the same way.
     */
    public void disableP2p() {
        try {
            Method method = mWifiP2pManager.getClass().getMethod("disableP2p", Channel.class);
            method.invoke(mWifiP2pManager, WifiDirect.getP2pChannel());
        } catch (Exception e) {
        }
    }

    /**
     * Builds a discovery listener that restarts the retry loop when the framework reports BUSY,
     * subject to isAllowDiscoverPeers; every other failure reason is ignored.
     */
    public ActionListener setFailedDiscoveryListener() {
        ActionListener listener = new ActionListener() {

            @Override
            public void onSuccess() {
                Log.d("WifiDirectActivity", "setDiscoveryListener onSuccess");
            }

            @Override
            public void onFailure(int reason) {
                switch (reason) {
                    case WifiP2pManager.BUSY:
                        Log.d("dicoverPeers", "setFailedDiscoveryListener");
                        if (isAllowDiscoverPeers)
                            discoverPeerOnThread();
                        break;
                    default:
                        break;
                }
            }

        };
        return listener;
    }

    /**
     * While registered, it drops the ordinary Wi-Fi connection: when Wi-Fi becomes enabled, and
     * whenever the network reports connected. Disabled and unknown states are only logged.
     */
    private BroadcastReceiver mWifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            final String strAction = intent.getAction();
            if (strAction.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null)
                {
                    if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) // WiFi Enable
                    {
                        Log.d("peerlistactivity", "Wifi_Enabled");
                        wifiManager.disconnect();
                    }
                    else if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED) // WiFi Disable
                    {
                        Log.d("peerlistactivity", "Wifi_Disabled");

                    } else if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_UNKNOWN) // Unknown
                    {
                        Log.d("peerlistactivity", "Wifi_Unknown");

                    }
                }
            }
            else if (strAction.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                // WiFi 접속 상태 확인
                NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (networkInfo.isConnected()) {
                    // Devices whose model string contains this value keep their Wi-Fi connection.
                    if (!Build.MODEL.contains("TG-L800")) {
                        final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                        wifiManager.disconnect();
                    }
                }
            }
        }
    };

    /**
     * Registered in onCreate and removed only in finish, so unlike the Wi-Fi state receiver it
     * keeps handling P2P broadcasts while the screen is paused.
     */
    private BroadcastReceiver mWifiP2PReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {

            String strAction = intent.getAction();
            int state;
            if (strAction.equals(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION)) {
                // A missing extra yields -1, which matches no case and is ignored.
                state = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, -1);
                switch (state) {
                    case WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED:
                        Log.d("WifiDirectActivity", "[onReceive] WIFI_P2P_DISCOVERY_STARTED");
                        break;
                    case WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED:
                        Log.d("WifiDirectActivity", "[onReceive] WIFI_P2P_DISCOVERY_STOPPED");
                        Log.d("dicoverPeers", "WIFI_P2P_DISCOVERY_STOPPED");
                        break;
                }
            }
            // WiFi Direct 기능 활성화, 비활성화 확인
            else if (strAction.equals(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)) {
                state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
                switch (state) {
                    case WifiP2pManager.WIFI_P2P_STATE_ENABLED:
                        Log.d("WifiDirectActivity", "[onReceive] WIFI_P2P_STATE_ENABLED");

                        Log.d("dicoverPeers", "WIFI_P2P_STATE_CHANGED_ACTION");
                        if (isAllowDiscoverPeers)
                            discoverPeerOnThread();
                        break;
                    case WifiP2pManager.WIFI_P2P_STATE_DISABLED:
                        Log.d("WifiDirectActivity", "[onReceive] WIFI_P2P_STATE_DISABLED");
                        break;
                }
            }
            // 사용 가능한 WiFi Direct 장치 목록의 Intent
            else if (strAction.equals(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)) {
                // The framework answers with the current peers through onPeersAvailable.
                mWifiP2pManager.requestPeers(WifiDirect.getP2pChannel(), WifiDirectActivity.this);
                Log.d("WifiDirectActivity", "[onReceive] WIFI_P2P_PEERS_CHANGED_ACTION");
            }
            // WifiP2pDevice와의 연결전 상태
            else if (strAction.equals(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)) {
                Log.d("WifiDirectActivity", "[onReceive] WIFI_P2P_CONNECTION_CHANGED_ACTION");
                // WifiP2pDevice와 연결
                NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
                if (networkInfo.getType() == 13) { // 13: Wi-Fi P2P 네트워크 타입
                    // A formed connection asks for group details, which go to
                    // onConnectionInfoAvailable. A lost one restarts discovery, so the peer list
                    // fills again after a disconnect.
                    if (networkInfo.isConnected()) {
                        mWifiP2pManager.requestConnectionInfo(WifiDirect.getP2pChannel(), WifiDirectActivity.this);
                    } else {
                        Log.d("dicoverPeers", "WIFI_P2P_CONNECTION_CHANGED_ACTION");
                        if (isAllowDiscoverPeers)
                            discoverPeerOnThread();
                    }
                }
            }
            // 자기 자신의 Wi-Fi Direct 장치 정보
            else if (strAction.equals(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)) {
                // Stores this device's own P2P description in WifiDirect for other code to read.
                WifiP2pDevice dev = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
                String deviceName = dev.deviceName;
                WifiDirect.setP2pDev(dev);
                Log.d("WifiDirectActivity", "WIFI_P2P_THIS_DEVICE_CHANGED_ACTION");
            }
        }
    };

    /**
     * Each call clears the success flag, then starts a thread only if no loop is running. The loop
     * calls discoverPeers, sleeps 3 s, and repeats until success or finishing. Example: failures
     * at 0 s and 3 s, then success at 6 s; the main-looper callback sets the flag, and after the
     * sleep ending at 9 s the loop exits and clears the running flag.
     */
    public synchronized void discoverPeerOnThread() {
        isDiscoverSuccess = false;
        Thread thread = new Thread(new Runnable() {
            @Override
            public synchronized void run() {
                isRunningDiscoverThread = true;
                // 검색이 성공할 때까지 (화면이 닫히기 전까지) 3초 간격으로 재시도
                while (!isDiscoverSuccess && !isFinishing()) {
                    Channel channel = WifiDirect.getP2pChannel();
                    // With no stored channel nothing is requested, but the loop still sleeps and
                    // tries again.
                    if (channel != null)
                        mWifiP2pManager.discoverPeers(channel, new ActionListener() {
                            @Override
                            public void onSuccess() {
                                isDiscoverSuccess = true;
                                Log.d("discoverPeerOnThread", "discover Success");
                            }

                            @Override
                            public void onFailure(int reason) {
                                Log.d("discoverPeerOnThread", "discover Fail");
                            }
                        });
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                isRunningDiscoverThread = false;
            }
        });
        if(!isRunningDiscoverThread)
        thread.start();
    }

}
