/*
 * Keeps the home screen's connection panel in step with a background transfer service. A tag
 * image, a mode caption and a data line show whether a PC agent is absent, being connected to,
 * connected or failed. On view creation the fragment binds once to the service, reads its session
 * and connecting flags, and picks one display state. It then registers itself as the service's
 * home listener so later events arrive through the callback methods, and unbinds. Every callback
 * only posts a flagged Message to the inner handler, whose handleMessage alone touches the views,
 * and only while the fragment holds a non-null activity (set in onResume, cleared in onPause).
 */
package velvato.jiran.com.flyingfile.pctransfer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import velvato.jiran.com.flyingfile.callback.BackgroundServiceConnectCallback;
import velvato.jiran.com.flyingfile.callback.WithAgentHomeFragmentCallback;
import velvato.jiran.com.flyingfile.model.BackgroundServiceSessionInfoDomain;
import velvato.jiran.com.flyingfile.model.PCAgentNetworkInfoDomain;
import velvato.jiran.com.flyingfile.model.ProductionDomain;
import velvato.jiran.com.flyingfile.pctransfer.service.BackgroundService;
import velvato.jiran.com.flyingfile.pctransfer.service.backgroundservice.BackgroundServiceBinder;
import velvato.jiran.com.flyingfile.pctransfer.service.backgroundservice.BackgroundServiceConnection;
import velvato.jiran.com.flyingfile.util.Log;
import velvato.jiran.com.flyingfile.util.NetworkUtil;
import velvato.jiran.com.flyingfile.util.ProductionUtil;
import velvato.jiran.com.flyingfile.util.SharedPreferenceUtil;
import velvato.jiran.com.velvato.R;

/**
 * 에이전트와의 연결상태를 보여주는 메인화면 페지먼트이다.
 *
 */
@SuppressLint("NewApi")
public class WithAgentHomeFragment extends Fragment implements BackgroundServiceConnectCallback, WithAgentHomeFragmentCallback
{
    /**
     * TextView : PC 정보를 출력하기 위한 변수
     */
    public TextView tv_DataInfo = null;

    /**
     * TextView : 연결방식
     */
    public TextView tv_ConnectionInfo = null;

    /**
     * ImageView : 연결태그 상태를 표시하기 위한 이미지뷰 (녹색,붉은색)
     */
    public ImageView iv_ConnectionInfo = null;


    /**
     * Activity : 페지먼트의 상위 Activity를 저장하는 변수
     */
    public Activity activity = null;

    /**
     * HomeFragmentEventHandler : 주요한 정보들을 화면에 갱신하기 위한 핸들러
     */
    public HomeFragmentEventHandler handler = null;
    

    /**
     * onCreateView : 페지먼트의 View가 초기화될때 호출되는 이벤트 함수 (레이아웃을 설정하는 함수)
     *
     * @param inflater - LayoutXML -> View 변환을 지원한다.
     * @param container - 페지먼트를 포함하는 상위 컨테이너
     * @param savedInstanceState - 저장되였던 문맥값
     *
     * @return 페지먼트 View
     */
    @Override
    public View onCreateView( LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Created first because the init message below and every later callback post through it;
        // the no-argument Handler binds to the looper of the thread running onCreateView, so its
        // messages are handled there.
        handler = new HomeFragmentEventHandler(this);

        //컨트롤들을 초기화한다.
        activity = getActivity();
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.flyingfile_fragment_home, container, false);
        // These view fields are read later by handleMessage; queued messages run only after
        // onCreateView returns, so they are assigned before any message is processed.
        iv_ConnectionInfo =(ImageView) view.findViewById(R.id.ImageView_ConnectionInfo);
        tv_ConnectionInfo =(TextView) view.findViewById(R.id.TextView_ConnectionInfo);
        tv_DataInfo =(TextView) view.findViewById( R.id.TextView_DataInfo);

        //정보들을 초기화한다.
        handler.sendSetConnectionInfoInit();
        // Runs after the init message is queued, so the disconnected display is drawn first and
        // whatever state the service reports afterwards replaces it in queue order.
        initInformation();

        // The returned view holds the three widgets cached above; the handler writes to them for
        // as long as this view is shown.
        return view;
    }

    /**
     * Does nothing when activity is null, e.g. if called after onPause; otherwise the result
     * arrives asynchronously in onConnected, so the screen shows the init state until then.
     */
    public void initInformation()
    {
        /**
         * 백그라운드 서비스에 바인딩하여 현재 연결상태를 반영한다.
         */
        if( activity != null )
        {
            // The class name is the binding key, and the same key and connection object are passed
            // to unBindService at the end of onConnected.
            BackgroundService.bindService(activity,WithAgentHomeFragment.class.getName(), new BackgroundServiceConnection()
            {
                @Override
                public void onConnected(ComponentName name, BackgroundServiceBinder binder)
                {
                    // The service is read directly from the binder; everything below queries its
                    // current state once, at bind time.
                    BackgroundService service = binder.getService();

                    /**
                     * 에이전트 연결이 성공되였다면 대응한 정보들을 갱신하는 기능이다.
                     */
                    if(service.getSessionInformation() != null && service.getSessionInformation().isConnect() == true)
                    {
                        // Per the branch comments, 372 means relay and 370 means direct; any other
                        // value is treated as STUN and passed on as 371. Example: a session value
                        // of 371, or any unexpected number, takes the last branch.
                        if(service.getSessionInformation().getMessageParam().isServerrelay() == 372)
                        {
                            //Relay 모드로 연결을 진행한다.
                            onConnectSuccess(service.getSessionInformation(), 372);
                        }
                        else if(service.getSessionInformation().getMessageParam().isServerrelay() == 370)
                        {
                            //다이렉트 모드로 연결을 진행한다.
                            onConnectSuccess(service.getSessionInformation(), 370);
                        }
                        else
                        {
                            //STUN 모드로 연결을 진행하는 작업을 시작한다.
                            onConnectSuccess(service.getSessionInformation(), 371);
                        }
                    }

                    /**
                     * 에이전트 연결이 진행되거나 연결진행조차도 되지 않았다면 대응한 정보들을 갱신하는 기능이다.
                     */
                    else
                    {
                        //초기화 진행한다.
                        onInit();
                        // Order matters: zero agents shows the no-agent state before failure is
                        // considered. With agents present but the service not initializing, the
                        // state is failure. Otherwise the connecting flags are checked in the
                        // order direct, relay, STUN, and STUN reuses the direct connecting
                        // display.
                        int count = service.getAgentInfoListCount();
                        // onInit was just called, so PC info and the tag are already reset before
                        // one of these states is queued on top.
                        if (count == 0)
                        {
                            //데이터가 없다면 데이터 부재한 화면을 보여준다.
                            handler.sendSetConnInfoNoAgent();
                        }

                        //에이전트가 있으면서 연결시도가 없으면서 접속이 되지 않았다면 접속실패로 처리한다.
                        else if(service.isInitializing() == false)
                        {
                            //접속실패를 진행한다.
                            onConnectFail(null);
                        }
                        else
                        {
                            //아직 접속이 진행되지 않았다면
                            if(service.isDirectConnecting() == true)
                            {
                                //다이렉트로 접속하고 있다면 접속중이라는 정보를 표시해준다.
                                onConnectDirect();
                            }
                            else if(service.isServerRelayConnecting() == true)
                            {
                                //Relay방식으로 접속중이라면 접속중이라는 정보를 표시해준다.
                                onConnectServerRelay();
                            }
                            else if(service.isStunConnecting() == true)
                            {
                                //STUN 방식으로 접속중이라면 접속중이라는 정보를 표시해준다.
                                onConnectDirect();
                            }
                            else
                            {
                                //다른조건들에서 설정을 초기화한다.
                                //정보들을 초기화한다.
                                handler.sendSetConnectionInfoInit();
                            }
                        }
                    }

                    //자기자신을 리스너로 설정한다.
                    service.setOnHomeFragmentListener(WithAgentHomeFragment.this);
                    // The listener is set before unbinding, so service events keep reaching this
                    // fragment after the binding is released; the fragment stays registered on
                    // that service object.
                    BackgroundService.unBindService(WithAgentHomeFragment.this.activity,WithAgentHomeFragment.class.getName(),this);
                }
            });
        }
    }




    /**
     * OnResume : 페지먼트가 Active 해질때 호출되는 이벤트 함수
     */
    @Override
    public void onResume()
    {
        // Restoring activity re-enables handleMessage, which drops every message while this field
        // is null.
        super.onResume();
        activity = getActivity();
    }

    /**
     * OnPause : 페지먼트가 Active 해제할때 호출되는 이벤트 함수
     */
    @Override
    public void onPause()
    {
        super.onPause();
        // While paused, all queued or incoming display messages are discarded and initInformation
        // is a no-op, so the screen keeps its last state until a new event after resume.
        activity = null;
    }




    /**
     * BackgroundServiceConnectCallback을 통해 파생하는 Callback을 진행한다.
     */
    @Override
    public void onInit()
    {
        //키보드를 숨긴다.
        try
        {
            // If activity is null this throws, and the catch swallows it so the display reset
            // below still runs.
            InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            EditText et = new EditText(getActivity());
            // The token comes from a freshly created EditText rather than from a view in this
            // layout.
            inputManager.hideSoftInputFromWindow(et.getWindowToken(), 0);
        }
        catch(Exception ex){}

        //일반적인 PC 정보들을 갱신한다.
        if( handler != null )
        {
            // Passing two nulls makes handleMessage fall into its no-PC branch, which writes empty
            // text to the data line.
            handler.sendSetPCInformation(null,null);
            handler.sendSetConnectionInfoInit();
        }
    }

    /**
     * Shows the orange "connecting" caption with a red tag and clears PC info; initInformation
     * also uses this for a STUN connection in progress.
     */
    @Override
    public void onConnectDirect()
    {
        if( handler != null )
        {
            handler.sendSetConnInfoToDirect();
            handler.sendSetPCInformation(null,null);
        }
    }

    /**
     * Same pattern as the direct case but with the server caption; any exception from posting is
     * swallowed.
     */
    @Override
    public void onConnectServerRelay()
    {
        try
        {
            if( handler != null )
            {
                handler.sendSetConnInfoToServer();
                handler.sendSetPCInformation(null,null);
            }
        }
        catch(Exception ex)
        {

        }
    }

    /**
     * Only clears PC info; the tag and caption keep whatever state they last showed.
     */
    @Override
    public void onConnectStun()
    {
        if( handler != null )
        {
            handler.sendSetPCInformation(null,null);
        }
    }

    /**
     * Shows a connecting caption but, unlike the other connecting states, its handler case leaves
     * the tag image unchanged.
     */
    @Override
    public void onConnectReady()
    {
        if( handler != null )
        {
            handler.sendSetConnInfoToReady();
            handler.sendSetPCInformation(null,null);
        }
    }

    /**
     * info must be non-null whenever the handler exists, because every branch calls getPcName on
     * it; serverrelay uses the same three values as initInformation.
     */
    @Override
    public void onConnectSuccess( BackgroundServiceSessionInfoDomain info, int serverrelay )
    {
        //접속이 성공된 정보를 보여준다.

        //Relay- 서버모드
        if( serverrelay == 372 )
        {
            if(handler != null)
            {
                //서버모드형식으로 접속을 진행한다.
                handler.sendSetConnInfoServerRelay();
                // The relay message is queued first, but its usage text is written later from a
                // background thread, so it can replace the PC name this message puts in the same
                // TextView.
                handler.sendSetPCInformation(info.getPcName(),info.getIpAddress());
            }
        }

        //Direct 모드일시
        else if( serverrelay == 370 )
        {
            if(handler != null)
            {
                //다이렉트모드형식으로 접속을 진행한다.
                handler.sendSetConnInfoDirect();
                handler.sendSetPCInformation(info.getPcName(),info.getIpAddress());
            }
        }

        //STUN
        else
        {
            // A STUN success leaves the tag and caption untouched and only fills in the PC name.
            if(handler != null)
            {
                handler.sendSetPCInformation(info.getPcName(),info.getIpAddress());
            }
        }
    }

    /**
     * A denied connection does not change this screen.
     */
    @Override
    public void onConnectDeny(){}

    /**
     * info is not read, which is why initInformation can pass null; the result is always the
     * orange no-connection caption.
     */
    @Override
    public void onConnectFail(PCAgentNetworkInfoDomain info)
    {
        if( handler != null )
        {
            //접속실패 상태를 보여준다.
            handler.sendSetConnInfoNoConn();
        }
    }

    /**
     * Closing the connection does not change this screen.
     */
    @Override
    public void onConnectClose(){}

    /**
     * 에이전트의 수에 따라 연결정보를 갱신하는 함수
     */
    @Override
    public void onAgentNetworkInformationEvent(int count)
    {
        // Logs the agent count before choosing the display.
        Log.print("count : "+count);
        // Relies on handler having been created in onCreateView, since it is not null-checked
        // here.
        if (count == 0)
        {
            handler.sendSetConnInfoNoAgent();
        }
        else
        {
            // A non-zero count resets to the disconnected display rather than showing any
            // connection mode.
            handler.sendSetConnectionInfoInit();
        }
    }

    @Override
    public void onChangeAgentList(List<PCAgentNetworkInfoDomain> agentInfoList)
    {
        // agentInfoList must be non-null; an empty list shows the no-agent state and a non-empty
        // list leaves the screen as it is.
        if (agentInfoList.size() == 0 )
        {
            if( handler != null )
            {
                //데이터 부재상태를 보여준다.
                handler.sendSetConnInfoNoAgent();
            }
        }
        else if( agentInfoList.size() > 0 )
        {

        }
    }

    /**
     * These interface callbacks have empty bodies, so account, password, login and network-change
     * events do not alter this screen.
     */
    @Override
    public void onMultipleAgentList(List<PCAgentNetworkInfoDomain> agentInfoList){}

    @Override
    public void onChangePassword(){ }

    @Override
    public void onChangeEmail() { }

    @Override
    public void onDropAccount(){}

    @Override
    public void onOtherAgentLogin(String strUUID){}

    @Override
    public void onConnectPCInformation(){}

    @Override
    public void onNetworkStateChange()
    {

    }

    /**
     * 연결상태 정보를 화면에 갱신하기 위한 핸들러
     */
    @SuppressLint("HandlerLeak")
    public class HomeFragmentEventHandler extends Handler
    {
        /**
         * WithAgentHomeFragment
         */
        private WithAgentHomeFragment homeFragment = null;

        /**
         * HandlerFlag
         */
        private static final int HANDLER_FLAG_PCINFORMATION = 20;
        /**
         * Each flag is the "flag" int in a message Bundle and must be unique, since handleMessage
         * switches on it; a value with no case is silently ignored.
         */
        private static final int HANDLER_FLAG_RELAYCONNECTION_INFORMATION = 30;
        private static final int HANDLER_FLAG_DIRECTCONNECTION_INFORMATION = 40;
        private static final int  HANDLER_FLAG_PCAGENT_NOT_INFO = 50;
        private static final int  HANDLER_FLAG_PCAGENT_NO_CONNECTION= 60;
        private static final int  HANDLER_FLAG_CONNECTING_TO_DIRECT = 70;
        private static final int  HANDLER_FLAG_CONNECTING_TO_SERVER= 80;
        private static final int  HANDLER_FLAG_PCAGENT_CONNECTINFO_INIT= 90;
        private static final int  HANDLER_FLAG_CONNECTING_TO_READY= 101;

        /**
         * HomeFragmentEventHandler : 생성자함수
         */
        public HomeFragmentEventHandler(WithAgentHomeFragment _fragment)
        {
            // The constructor receives the fragment itself, so homeFragment and the outer fields
            // used elsewhere in handleMessage refer to the same views.
            homeFragment = _fragment;
        }

        /**
         * sendSetConnectionInfoInit : 연결정보를 초기화하도록 Message를 발생
         */
        public void sendSetConnectionInfoInit()
        {
            // Each sender builds a fresh Message whose Bundle carries only its flag; sendMessage
            // appends it to the queue, so updates are applied in the order sent.
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("flag",HANDLER_FLAG_PCAGENT_CONNECTINFO_INIT);
            msg.setData(bundle);
            sendMessage(msg);
        }

        /**
         * sendSetPCInformation : 접속된 PCAgent 정보를 설정하도록  Message를 발생
         *
         * @param strPCName : PC Name
         * @param strPCIp : PC Ip주소
         */
        public void sendSetPCInformation(String strPCName, String strPCIp)
        {
            // Either argument may be null; handleMessage shows the name only when both are
            // non-null, and the IP itself is never displayed.
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("flag",HANDLER_FLAG_PCINFORMATION);
            bundle.putString("name", strPCName);
            bundle.putString("ip", strPCIp);
            msg.setData(bundle);
            sendMessage(msg);
        }

        /**
         * sendSetConnInfoServerRelay : 접속 Mode 정보를 설정하도록  Message를 발생
         */
        public void sendSetConnInfoServerRelay()
        {
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("flag",HANDLER_FLAG_RELAYCONNECTION_INFORMATION);
            msg.setData(bundle);
            sendMessage(msg);
        }

        /**
         * sendSetConnInfoDirect : 접속 Mode 정보를 설정하도록  Message를 발생
         */
        public void sendSetConnInfoDirect()
        {
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("flag", HANDLER_FLAG_DIRECTCONNECTION_INFORMATION);
            msg.setData(bundle);
            sendMessage(msg);
        }

        /**
         * sendSetConnInfoNoAgent : 접속 Mode 정보를 설정하도록 메임스레드에 Message를 발생
         */
        public void sendSetConnInfoNoAgent()
        {
            // Logs each no-agent request before queuing it.
            Log.print("sendSetConnInfoNoAgent");
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("flag", HANDLER_FLAG_PCAGENT_NOT_INFO);
            msg.setData(bundle);
            sendMessage(msg);
        }

        /**
         * sendSetConnInfoNoConn : 접속 Mode 정보를 설정하도록 메임스레드에 Message를 발생
         */
        public void sendSetConnInfoNoConn()
        {
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("flag", HANDLER_FLAG_PCAGENT_NO_CONNECTION);
            msg.setData(bundle);
            sendMessage(msg);
        }

        /**
         * sendSetConnInfoToDirect : 접속 Mode 정보를 설정하도록 메임스레드에 Message를 발생
         */
        public void sendSetConnInfoToDirect()
        {
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("flag", HANDLER_FLAG_CONNECTING_TO_DIRECT);
            msg.setData(bundle);
            sendMessage(msg);
        }

        /**
         * sendSetConnInfoToServer : 접속 Mode 정보를 설정하도록 메임스레드에 Message를 발생
         */
        public void sendSetConnInfoToServer()
        {
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("flag", HANDLER_FLAG_CONNECTING_TO_SERVER);
            msg.setData(bundle);
            sendMessage(msg);
        }

        /**
         * sendSetConnInfoToReady : 접속 Mode 정보를 설정하도록 메임스레드에 Message를 발생
         */
        public void sendSetConnInfoToReady()
        {
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("flag", HANDLER_FLAG_CONNECTING_TO_READY);
            msg.setData(bundle);
            sendMessage(msg);
        }

        /**
         * Handler Message Processor : 넘어온 Message들을 메인스레드에서 처리하여 화면에 보여주기 위한 함수이다.
         *
         * @param msg : Hanlder Arg
         */
        @SuppressLint("RtlHardcoded")
        @Override
        public void handleMessage(Message msg)
        {
            //페지먼트가 활성화 상태일때만 처리한다.
            if(activity != null )
            {
                // Any exception inside the switch, such as a string lookup failing once the
                // fragment is detached, drops that update silently.
                try
                {
                    //DataBinding
                    Bundle bundle = msg.getData();
                    // A message without a flag yields 0 from getInt, which matches no case.
                    int nFlag = bundle.getInt("flag");
                    String strConnectInformation = "";
                    switch (nFlag )
                    {
                        case HANDLER_FLAG_PCINFORMATION:
                            String strPCName = bundle.getString("name");
                            String strPCIP = bundle.getString("ip");
                            String strPCInformation = null;

                            if( strPCName != null && strPCIP != null )
                            {
                                strPCInformation = strPCName;
                            }
                            else
                            {
                                try
                                {
                                    //접속된 PC 정보가 없다면 빈 정보를 보여준다.
                                    strPCInformation = String.format("%s",getString(R.string.Home_NoPCInfo));
                                    // The formatted resource text is replaced right away, so the
                                    // data line ends up empty whenever name or IP is missing.
                                    strPCInformation = "";
                                }
                                catch(Exception ex){}
                            }

                            //PC 정보를 화면에 보여준다.
                            try
                            {
                                // Wrapped separately so a failed setText still reaches the break.
                                tv_DataInfo.setText(strPCInformation);
                            }
                            catch(Exception ex){}
                            break;

                        case HANDLER_FLAG_RELAYCONNECTION_INFORMATION:
                            // Only the case commented as WiFi (1000) reads the SSID; any other
                            // mode leaves both network strings empty.
                            int nMode = NetworkUtil.getInstance().getNetworkMode(getActivity());
                            String strMobileNetwork = "";
                            String strWifiNetwork = "";
                            switch( nMode )
                            {
                                //와이파이인 경우
                                case 1000:
                                    try
                                    {
                                        strMobileNetwork = "WiFi";
                                        // The application context is used to get the WiFi service
                                        // rather than the activity itself.
                                        WifiManager wifiManager = (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                                        //연결된 SSID를 취득한다.
                                        String strSSID = null;
                                        if(wifiInfo!=null)
                                        {
                                             strSSID = wifiInfo.getSSID();
                                             // Android's getSSID returns a UTF-8 SSID inside
                                             // double quotes, so the quotes are stripped before
                                             // display.
                                             strSSID = strSSID.replace("\"","");
                                        }

                                        if( strSSID != null )
                                        {
                                            strWifiNetwork = "WiFi - " + strSSID;
                                        }
                                    }
                                    catch(Exception ex)
                                    {

                                    }
                                    break;
                            }

                            //연결모드 이름을 설정한다.
                            String strServerMode = null;
                            try
                            {
                                // If the lookup throws, strServerMode stays null and the
                                // concatenation below produces the text "null".
                                strServerMode = activity.getString(R.string.HomeView_ConnectingMode_ServerMode);
                            }
                            catch(Exception ex)
                            {
                            }

                            try
                            {

                                // The font tag makes Html.fromHtml render the relay caption in
                                // orange.
                                strServerMode = "<font color = '#f58d04'>" + strServerMode + "</font>";
                            }
                            catch(Exception ex)
                            {

                            }

                            // The trailing space is part of the caption passed to fromHtml.
                            strConnectInformation = strServerMode + " ";

                            //1. Tag Image 정보를 설정한다.
                            try
                            {
                                // Green tag marks an established connection; the red tag is used
                                // for every other state.
                                iv_ConnectionInfo.setImageResource(R.drawable.ic_tag_green);
                                tv_ConnectionInfo.setText(Html.fromHtml(strConnectInformation));
                            }
                            catch(Exception ex){}

                            //서버 사용량 정보를 조회한다.
                            new Thread(new Runnable()
                            {
                                // Runs on a new thread started each time a relay message is
                                // handled; the lookup result is posted back through
                                // tv_DataInfo.post so the view is only changed on its UI thread.
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        // Credentials come from shared preferences for the current
                                        // activity; any exception ends the thread without changing
                                        // the screen.
                                        final ProductionDomain info = ProductionUtil.getInstance().getUserInfo(SharedPreferenceUtil.getInstance().getAccount(getActivity()), SharedPreferenceUtil.getInstance().getPassword(getActivity()));
                                        if (tv_DataInfo != null)
                                        {
                                            tv_DataInfo.post(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    String strData = "";
                                                    double dCurrentData = 0L;
                                                    double dCapacity = 0L;

                                                    // With no usage info, the data line is cleared only
                                                    // when the session's mode is 370; in any other mode
                                                    // its previous text stays.
                                                    if( info == null )
                                                    {
                                                        // Assumes the host activity is a WithAgentActivity
                                                        // exposing backgroundService, and checks each link
                                                        // of the session chain for null before reading the
                                                        // mode.
                                                        if(getActivity() != null && ((WithAgentActivity)getActivity()).backgroundService.getSessionInformation() != null && ((WithAgentActivity)getActivity()).backgroundService.getSessionInformation().getMessageParam() != null && ((WithAgentActivity)getActivity()).backgroundService.getSessionInformation().getMessageParam().isServerrelay() == 370)
                                                        {
                                                            tv_DataInfo.setText("");
                                                        }
                                                    }
                                                    else
                                                    {
                                                        // Divides by 1,048,576 to get megabytes. Example:
                                                        // 524,288,000 bytes gives 500 MB.
                                                        dCurrentData = (double) (info.getdCurrentData()/ (1024 * 1024)); //MB 단위로 변환한다.
                                                        dCapacity = (double) (info.getdCapacity() / (1024 * 1024));
                                                        // Values within 1 MB of the capacity are shown as
                                                        // full. Example: 999.5 of 1000 MB gives 999.5 > 999,
                                                        // so 1000 is shown.
                                                        if( dCurrentData > dCapacity - 1 )
                                                        {
                                                            dCurrentData = (double) dCapacity;
                                                        }

                                                        String strTmpInformation = "";
                                                        try
                                                        {
                                                            strTmpInformation = activity.getString(R.string.Home_Caption_DataInfo);
                                                            // The values are cast to int before formatting,
                                                            // which drops any fractional megabytes.
                                                            strData = String.format(strTmpInformation,(int)(dCurrentData),(int)(dCapacity));
                                                            tv_DataInfo.setText(strData);
                                                        }
                                                        catch (Exception ex)
                                                        {
                                                        }

                                                        // The font is shrunk only while the service still
                                                        // reports 372, checked again at post time.
                                                        if( getActivity() != null && ((WithAgentActivity)getActivity()).backgroundService.isServerRelay() == 372 )
                                                        {
                                                            //여러줄이면 글자크기를 줄인다.
                                                            tv_DataInfo.postDelayed(new Runnable()
                                                            {
                                                                @Override
                                                                public void run()
                                                                {
                                                                    // Waiting 500 ms lets the TextView lay out the new
                                                                    // text so getLineCount reflects wrapping; a text
                                                                    // that wraps is reduced to 13 sp and stays that
                                                                    // size.
                                                                    if( tv_DataInfo.getLineCount() > 1 )
                                                                    {
                                                                        try
                                                                        {
                                                                            tv_DataInfo.setTextSize(13.0f);
                                                                        }
                                                                        catch(Exception ex){}
                                                                    }
                                                                }
                                                            },500);
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    }
                                    catch(Exception ex){}
                                }
                            }).start();
                            break;

                        case HANDLER_FLAG_DIRECTCONNECTION_INFORMATION:
                            //Wifi 정보를 조회한다.
                            int mode2 = NetworkUtil.getInstance().getNetworkMode(getActivity());
                            // The SSID is read the same way as in the relay case, but here the
                            // text is only stored in this local string.
                            String strMobileNetwork2 = "";
                            switch( mode2 )
                            {
                                //와이파이인 경우
                                case 1000:
                                    try
                                    {
                                        strMobileNetwork2 = "WiFi";
                                        WifiManager wifiManager2 = (WifiManager)activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                        WifiInfo wifiInfo2 = wifiManager2.getConnectionInfo();
                                        String strSSID2 = null;
                                        if(wifiInfo2!=null)
                                        {
                                            strSSID2 = wifiInfo2.getSSID();
                                            strSSID2 = strSSID2.replace("\"", "");
                                        }
                                        if( strSSID2 != null )
                                        {
                                            // Example: SSID "office" gives "WiFi - office".
                                            strMobileNetwork2 = strMobileNetwork2 + " - " + strSSID2;
                                        }
                                    }
                                    catch(Exception ex)
                                    {

                                    }
                                    break;
                            }

                            //연결모드 이름을 설정한다.
                            String strDirectMode = null;
                            try
                            {
                                // A failed lookup leaves null, so the caption becomes "null ".
                                strDirectMode = activity.getString(R.string.HomeView_ConnectingMode_DirectMode);
                            }
                            catch(Exception ex){}

                            // No font tag here, so the direct caption keeps the default color, and
                            // unlike relay no usage lookup is started.
                            strConnectInformation = strDirectMode + " ";

                            // Not guarded by its own try; any failure is caught by the outer try
                            // and the whole update is dropped.
                            homeFragment.iv_ConnectionInfo.setImageResource(R.drawable.ic_tag_green);
                            homeFragment.tv_ConnectionInfo.setText(Html.fromHtml(strConnectInformation));

                            break;

                        /**
                         * 에이전트가 없을 때
                         */
                        case HANDLER_FLAG_PCAGENT_NOT_INFO:
                            Log.print("HANDLER_FLAG_PCAGENT_NOT_INFO");

                            // Looked up outside the inner try, so a failure here skips both view
                            // updates.
                            strConnectInformation = activity.getString(R.string.Home_NoAgent);

                            try
                            {
                                homeFragment.iv_ConnectionInfo.setImageResource(R.drawable.tag_red_s);
                                homeFragment.tv_ConnectionInfo.setText(strConnectInformation);
                            }
                            catch(Exception ex)
                            {
                                Log.print("exception : "+ ex.getMessage());
                            }
                            break;

                        case HANDLER_FLAG_PCAGENT_CONNECTINFO_INIT:
                            // Reset display: red tag, empty data line and the disconnected
                            // caption; any PC name or usage text is cleared.
                            iv_ConnectionInfo.setImageResource(R.drawable.tag_red_s);
                            tv_DataInfo.setText("");
                            tv_ConnectionInfo.setText(getString(R.string.HomeView_ConnectingMode_Disconnected));
                            break;

                        /**
                         * 기본적인 접속 실패 상태를 보여준다.
                         */
                        case HANDLER_FLAG_PCAGENT_NO_CONNECTION:
                            // The no-connection caption is colored orange over its full length
                            // with a span instead of HTML.
                            strConnectInformation = activity.getString(R.string.Home_NoConnectMode );
                            SpannableStringBuilder ssb = new SpannableStringBuilder(strConnectInformation);

                            // The span runs from 0 to the string length, e.g. 0 to 10 for a
                            // ten-character caption, so every character is colored.
                            ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#f58d04")), 0, strConnectInformation.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            homeFragment.iv_ConnectionInfo.setImageResource(R.drawable.tag_red_s);
                            // Clearing first and then appending keeps the colored span, since the
                            // view holds only the appended spannable.
                            homeFragment.tv_ConnectionInfo.setText("");
                            homeFragment.tv_ConnectionInfo.append(ssb);
                            break;

                        case HANDLER_FLAG_CONNECTING_TO_READY:
                            // The ready state reuses the direct connecting caption and sets no tag
                            // image, so the previous tag stays.
                            strConnectInformation = activity.getString(R.string.Connecting_Direct);
                            SpannableStringBuilder ssb3 = new SpannableStringBuilder(strConnectInformation);
                            ssb3.setSpan(new ForegroundColorSpan(Color.parseColor("#f58d04")), 0, strConnectInformation.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            homeFragment.tv_ConnectionInfo.setText("");
                            homeFragment.tv_ConnectionInfo.append(ssb3);

                            break;


                        /**
                         * 다이렉트 전송모드중에서 접속을 시도하는 상태를 보여준다.
                         */
                        case HANDLER_FLAG_CONNECTING_TO_DIRECT:
                            // Direct connecting state: orange caption and red tag, since no
                            // connection exists yet.
                            strConnectInformation = activity.getString(R.string.Connecting_Direct);
                            SpannableStringBuilder ssb2 = new SpannableStringBuilder(strConnectInformation);
                            ssb2.setSpan(new ForegroundColorSpan(Color.parseColor("#f58d04")), 0, strConnectInformation.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            homeFragment.iv_ConnectionInfo.setImageResource(R.drawable.tag_red_s);
                            homeFragment.tv_ConnectionInfo.setText("");
                            homeFragment.tv_ConnectionInfo.append(ssb2);
                            break;

                        /**
                         * 서버중계모드중에서 접속을 시도하는 상태를 보여준다.
                         */
                        case HANDLER_FLAG_CONNECTING_TO_SERVER:
                            // Server connecting state, built the same way as the direct one but
                            // with the server caption.
                            strConnectInformation = activity.getString(R.string.Connecting_Server);
                            SpannableStringBuilder ssb4 = new SpannableStringBuilder(strConnectInformation);
                            ssb4.setSpan(new ForegroundColorSpan(Color.parseColor("#f58d04")), 0, strConnectInformation.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            homeFragment.iv_ConnectionInfo.setImageResource(R.drawable.tag_red_s);
                            // These outer fields point to the same views as homeFragment's, so
                            // mixing the two has no effect on the result.
                            tv_ConnectionInfo.setText("");
                            tv_ConnectionInfo.append(ssb4);
                            break;
                    }
                }
                catch(Exception ex)
                {}
            }
            // Called for every message, including those dropped while the fragment is paused.
            super.handleMessage(msg);
        }
    }
}
