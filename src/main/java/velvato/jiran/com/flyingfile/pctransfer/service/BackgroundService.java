/*
 * Runs the background service that keeps connections to PC agents and passes their events on to
 * registered listeners. It owns two executors, a Timer, TCP and RUDP socket maps and a map of
 * per-sequence response callbacks; initObj builds them when the service is constructed,
 * clearConnection resets them after a connection, and onDestroy shuts them down. As the
 * UDPMessageRequestFactoryCallback it forwards connection events to the registered
 * BackgroundServiceConnectCallback and hands incoming datagrams to DefaultMessageReceiver. Static
 * helpers start, bind, unbind and stop the service, recording each binding in a shared map keyed
 * by class name. A request's reply is tracked by registering its sequence with
 * setSequenceMonitorCallback and resolved through responseSequenceFilter.
 */
package velvato.jiran.com.flyingfile.pctransfer.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import velvato.jiran.com.flyingfile.callback.BackgroundServiceConnectCallback;
import velvato.jiran.com.flyingfile.callback.SequenceMonitorCallback;
import velvato.jiran.com.flyingfile.callback.UDPMessageRequestFactoryCallback;
import velvato.jiran.com.flyingfile.callback.WithAgentFragmentCallback;
import velvato.jiran.com.flyingfile.callback.WithAgentHomeFragmentCallback;
import velvato.jiran.com.flyingfile.callback.WithAgentMobileTabFragmentCallback;
import velvato.jiran.com.flyingfile.callback.WithAgentMobileTabModelCallback;
import velvato.jiran.com.flyingfile.callback.WithAgentPCTabFragmentCallback;
import velvato.jiran.com.flyingfile.model.PCAgentNetworkInfoDomain;
import velvato.jiran.com.flyingfile.pctransfer.rudp.RUDPSocket;
import velvato.jiran.com.flyingfile.pctransfer.service.backgroundservice.BackgroundServiceBinder;
import velvato.jiran.com.flyingfile.pctransfer.service.backgroundservice.BackgroundServiceConnection;
import velvato.jiran.com.flyingfile.pctransfer.service.backgroundservice.DefaultMessageReceiver;
import velvato.jiran.com.flyingfile.pctransfer.service.backgroundservice.FileTransferMonitor;
import velvato.jiran.com.flyingfile.pctransfer.task.SequenceMonitorTimerTask;
import velvato.jiran.com.flyingfile.pctransfer.udp.UDPMessageReceiver;
import velvato.jiran.com.flyingfile.pctransfer.udp.UDPMessageRequestFactory;
import velvato.jiran.com.flyingfile.util.Common;
import velvato.jiran.com.flyingfile.util.FileTransferUtil;
import velvato.jiran.com.flyingfile.util.WakeLockUtil;

/**
 * 백그라운드 서비스
 *
 */
public class BackgroundService extends BaseBackgroundService implements UDPMessageRequestFactoryCallback
{
	protected static final String CLASSNAME = "AgentInfoMonitoringService";
	
	/**
	 * Raised by onStartService and cleared by onFinishService; the static startService overloads
	 * start nothing while it is set.
	 */
	protected static boolean isRunning = false;

	/**
	 * 서비스에 바인딩 된 커넥션 목록
	 */
	private static ConcurrentMap<String, ServiceConnection> mBindMap = new ConcurrentHashMap<>();

	public boolean isDownLoad = false;

	/**
	 * Every datagram passed to onReceiveWait goes to this receiver together with the service.
	 */
	private UDPMessageReceiver mMessageReceiver = new DefaultMessageReceiver(this);
	/**
	 * Returned from onBind; setBinder can swap it before clients bind.
	 */
	private IBinder mBinder = new BackgroundServiceBinder(this);

	/**
	 * Request sequence counter, advanced by onRequestPacketSend and reset to '\0' in onDestroy;
	 * char arithmetic wraps, so 65535 plus one becomes 0.
	 */
	private char mSequence = '\0';
	
	private BackgroundServiceConnectCallback mConnectCallback = null;
	private WithAgentMobileTabFragmentCallback mMobileTabFragmentListener = null;
	private WithAgentMobileTabModelCallback mobileTabModelCallback = null;
	private WithAgentPCTabFragmentCallback mPCTabFragmentListener = null;
	private WithAgentFragmentCallback mWithPCFragmentListener = null;
	private WithAgentHomeFragmentCallback mHomeFragmentListener = null;
	
	private ExecutorService mExecutorService = null; 
	/**
	 * File transfers run here; isFileTransferring reports true while this executor exists and has
	 * not terminated.
	 */
	private ExecutorService mExecutorFileThread = null; 
	
	private Timer mTimer = null;
	/**
	 * Pending reply callbacks keyed by sequence, added by setSequenceMonitorCallback and taken out
	 * by responseSequenceFilter.
	 */
	private ConcurrentMap<Integer, SequenceMonitorCallback> mSequenceCallbackMap = null;
	/**
	 * TCP sockets keyed by session name; closeTCPSocket and closeAllTCPSocket remove each entry as
	 * they close it.
	 */
	private ConcurrentMap<String, Socket> mSocketMap = null;
	private ConcurrentMap<String, RUDPSocket> mRUDPSocketMap = null;
	
	public BackgroundService()
	{
		super(CLASSNAME);
		// Runs after this class's field initializers, so initObj finds the receiver and binder
		// already set and builds executors, timer and maps before any lifecycle callback.
		initObj();
	}

	public UDPMessageReceiver getMessageReceiver()
	{
		return mMessageReceiver;
	}
	public IBinder getBinder()
	{
		return mBinder;
	}
	public void setBinder(IBinder binder)
	{
		mBinder = binder;
	}
	public char getSequence()
	{
		return mSequence;
	}
	public void setSequence(char sequence)
	{
		mSequence = sequence;
	}
	public void setOnConnectCallback(BackgroundServiceConnectCallback callback)
	{
		mConnectCallback = callback;
	}
	public BackgroundServiceConnectCallback getConnectCallback()
	{
		return mConnectCallback;
	}
	public void setOnMobileTabFragmentListener(WithAgentMobileTabFragmentCallback callback)
	{
		mMobileTabFragmentListener = callback;
	}
	public WithAgentMobileTabFragmentCallback getMobileTabFragmentListener()
	{
		return mMobileTabFragmentListener;
	}
	public void setOnMobileTabModelListener(WithAgentMobileTabModelCallback callback)
	{
		mobileTabModelCallback = callback;
	}
	public WithAgentMobileTabModelCallback getMobileTabModelListener()
	{
		return mobileTabModelCallback;
	}
	public void setOnPCTabFragmentListener(WithAgentPCTabFragmentCallback callback)
	{
		mPCTabFragmentListener = callback;
	}
	public WithAgentPCTabFragmentCallback getPCTabFragmentListener()
	{
		return mPCTabFragmentListener;
	}
	public void setOnWithPCFragmentListener(WithAgentFragmentCallback callback)
	{
		mWithPCFragmentListener = callback;
	}
	public WithAgentFragmentCallback getWitPCFragmentListener()
	{
		return mWithPCFragmentListener;
	}
	public void setOnHomeFragmentListener(WithAgentHomeFragmentCallback callback)
	{
		mHomeFragmentListener = callback;
	}
	public WithAgentHomeFragmentCallback getHomeFragmentListener()
	{
		return mHomeFragmentListener;
	}
	public ExecutorService getExecutorService()
	{
		return mExecutorService;
	}
	public void setExecutorService(ExecutorService service)
	{
		mExecutorService = service;
	}
	public ExecutorService getExecutorFileThread()
	{
		return mExecutorFileThread;
	}
	public void setExecutorFileThread(ExecutorService service)
	{
		mExecutorFileThread = service;
	}
	
	public Timer getTimer()
	{
		return mTimer;
	}
	public void setTimer(Timer timer)
	{
		mTimer = timer;
	}
	public ConcurrentMap<Integer, SequenceMonitorCallback> getSequenceCallbackMap()
	{
		return mSequenceCallbackMap;
	}
	public void setSequenceCallbackMap(ConcurrentMap<Integer, SequenceMonitorCallback> map)
	{
		mSequenceCallbackMap = map;
	}
	public ConcurrentMap<String, Socket> getSocketMap()
	{
		return mSocketMap;
	}
	public void setSocketMap(ConcurrentMap<String, Socket> map)
	{
		mSocketMap = map;
	}
	public ConcurrentMap<String, RUDPSocket> getRUDPSocketMap()
	{
		return mRUDPSocketMap;
	}

	public void setRUDPSocketMap(ConcurrentMap<String, RUDPSocket> map)
	{
		mRUDPSocketMap = map;
	}
	protected static ConcurrentMap<String, ServiceConnection> getBindMap()
	{
		return mBindMap;
	}
	
	/**
	 * receiver에서 바인딩 하여 서비스 받음
	 * @param receiver
	 * @param context
	 */
	public static BackgroundService peekService(BroadcastReceiver receiver, Context context)
	{
        Intent service = new Intent(context, BackgroundService.class);
        // BroadcastReceiver.peekService neither starts nor binds the service; it only returns the
        // binder of one that is already bound.
        BackgroundServiceBinder binder = (BackgroundServiceBinder)receiver.peekService(context, service);
        BackgroundService back = binder.getService();
        return back;
	}
	
	/**
	 * 실행 중이 아닐 때만 서비스 시작
	 * @param context
	 */
	public static synchronized void startService(Context context, String strEmail)
	{
		// Skips the start while isRunning is set; this overload always passes isoperationwithpc as
		// false.
		if(isRunning == false)
		{
		  	Intent service = new Intent(context, BackgroundService.class);
		  	service.putExtra("email", strEmail);
		  	service.putExtra("isoperationwithpc", false);
			context.startService(service);
		}
	}
	
	/**
	 * 실행 중이 아닐 때만 서비스 시작
	 * @param context
	 */
	public static synchronized void startService(Context context, String strEmail, boolean isOperationWithPC)
	{
		if(isRunning == false)
		{
			Intent service = new Intent(context, BackgroundService.class);
			service.putExtra("email", strEmail);
			service.putExtra("isoperationwithpc", isOperationWithPC);
			context.startService(service);
		}
	}
	
	/**
	 * 서비스 중지
	 * @param context
	 */
	public static void stopService(Context context)
	{
		// Unbinds every recorded connection; unbindService throws IllegalArgumentException for one
		// no longer registered, and such failures are swallowed so stopService is still reached.
		Iterator<String> iter = mBindMap.keySet().iterator();
		while (iter.hasNext())
		{
			try
			{
				context.unbindService(mBindMap.get(iter.next()));
			}
			catch (Exception e)
			{
			}
		}
		
		Intent service = new Intent(context, BackgroundService.class);
		context.stopService(service);
	}
	
	/**
	 * 파일전송중인지 여부 확인
	 * @param context
	 * @param cls
	 * @param callback
	 */
	public static void isFileTransferring(final Context context, final Class cls, final FileTransferMonitor callback)
	{
		// Binds only if the service already runs; otherwise it answers false at once, since
		// binding with BIND_AUTO_CREATE would create the service.
		if(Common.getInstance().isRunningService(context, BackgroundService.class.getName()))
		{
			bindService(context, cls.getName(), new BackgroundServiceConnection()
			{
				@Override
				public void onConnected(ComponentName name, BackgroundServiceBinder binder)
				{
					BackgroundService service = binder.getService();
					if(service.isFileTransferring())
					{
						if(callback != null) callback.onFileTransferring(true);
					}
					else
					{
						if(callback != null) callback.onFileTransferring(false);
					}
					// Unbinds under cls's name right after answering, so the query leaves no
					// binding behind.
					BackgroundService.unBindService(context, cls.getName(), this);
				}
			});
		}
		else
		{
			if(callback != null) callback.onFileTransferring(false);
		}
	}
	
	/**
	 * 서비스 바인딩
	 * @param context
	 * @param className
	 * @param conn
	 */
	public static void bindService(Context context, String className, ServiceConnection conn)
	{
		// At most one connection is kept per className: an earlier one under the same key is
		// removed and unbound first, ignoring failures, before the new one is bound and recorded.
		ServiceConnection beforeConn = mBindMap.remove(className);
		if(beforeConn != null)
		{
			try
			{
				context.unbindService(beforeConn);
			}
			catch (Exception e)
			{
			}
		}

		Intent service = new Intent(context, BackgroundService.class);
		context.bindService(service, conn, Context.BIND_AUTO_CREATE);
		mBindMap.put(className, conn);
	}

	/**
	 * 서비스 바인딩
	 * @param context
	 * @param className
	 * @param conn
	 */
	public static void bindService(Context context, String className, BackgroundServiceConnection conn)
	{
		// A BackgroundServiceConnection argument selects this overload; it does the same
		// replace-and-bind as the ServiceConnection version but does nothing when context is null.
		if(context != null)
		{
			ServiceConnection beforeConn = mBindMap.remove(className);
			if(beforeConn != null)
			{
				try
				{
					context.unbindService(beforeConn);
				}
				catch (Exception e)
				{
				}
			}
			
			Intent service = new Intent(context, BackgroundService.class);
			context.bindService(service, conn, Context.BIND_AUTO_CREATE);
			mBindMap.put(className, conn);
		}
	}
	
	/**
	 * 언바인딩
	 * @param context
	 * @param className
	 * @param conn
	 */
	public static void unBindService(Context context, String className, ServiceConnection conn)
	{
		// The entry for className is dropped even if it holds a different connection than conn;
		// unbind errors are ignored.
		mBindMap.remove(className);

		try
		{
			context.unbindService(conn);
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	@Override
	public void onDestroy()
	{
		// start initialize
		if(mExecutorService != null)
		{
			// shutdownNow interrupts running tasks instead of waiting for them.
			mExecutorService.shutdownNow();
			mExecutorService = null;
		}
		if(mExecutorFileThread != null)
		{
			mExecutorFileThread.shutdownNow();
			mExecutorFileThread = null;
		}
		mSequence = '\0';
		if(mTimer != null)
		{
			try
			{
				mTimer.cancel();
			}
			catch (Exception e)
			{
                e.printStackTrace();
			}
			mTimer = null;
		}
		if(mSequenceCallbackMap != null)
		{
			mSequenceCallbackMap.clear();
			mSequenceCallbackMap = null;
		}
		// Timer and callback map are already null here, so clearConnection skips them and builds
		// no fresh map for a service being destroyed.
		clearConnection();
		// end initializing
		
		try
		{
			// Wake mode is released last, and a failure there cannot stop super.onDestroy from
			// running.
			WakeLockUtil.getInstance().changeToNonWakeMode(getApplicationContext());
		}
		catch (Exception e)
		{
		}
		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void clearConnection()
	{
		super.clearConnection();
		// Once the timer is cancelled and nulled, setSequenceMonitorCallback does nothing until
		// initObj installs a new Timer; scheduling on a cancelled Timer would throw
		// IllegalStateException.
		if(getTimer() != null)
		{
			try
			{
				getTimer().cancel();
			}
			catch (Exception e)
			{
                e.printStackTrace();
			}
			setTimer(null);
		}
		if(getSequenceCallbackMap() != null)
		{
			getSequenceCallbackMap().clear();
			// Pending callbacks are discarded and replaced by an empty map, so replies arriving
			// later for old sequences find nothing.
			ConcurrentMap<Integer, SequenceMonitorCallback> map = new ConcurrentHashMap<Integer, SequenceMonitorCallback>();
			setSequenceCallbackMap(map);
		}
		FileTransferUtil.getInstance().setRunning(false);
		closeAllTCPSocket();
	}
	
	public void closeAllTCPSocket()
	{
		if(getSocketMap() != null)
		{
			// The map is a ConcurrentHashMap from initObj, whose iterators are weakly consistent,
			// so removing entries while walking the key set does not throw
			// ConcurrentModificationException.
			Iterator<String> iterKeySet = getSocketMap().keySet().iterator();
			while(iterKeySet.hasNext())
			{
				String strSessionName = iterKeySet.next();
				Socket socket = getSocketMap().remove(strSessionName);
				if(socket != null)
				{
					try
					{
						socket.close();
					}
					catch (Exception e)
					{
					}
				}
			}
		}
	}

	@Override
	public void initObj()
	{
		// Earlier executors are stopped before being replaced, so initObj can run again; their
		// running tasks get interrupted.
		if(getExecutorService() != null)
		{
			getExecutorService().shutdownNow();
		}
		setExecutorService(Executors.newCachedThreadPool());
		if(getExecutorFileThread() != null)
		{
			getExecutorFileThread().shutdownNow();
		}
		setExecutorFileThread(Executors.newCachedThreadPool());
		// Shut down with no tasks, this executor terminates at once, so isFileTransferring reports
		// false until another file executor is set.
		getExecutorFileThread().shutdown();
		try
		{
			if(getTimer() != null)
			{
				getTimer().cancel();
			}
		}
		catch(Exception e)
		{
            e.printStackTrace();
		}
		setTimer(new Timer());
		// Open sockets are closed before the map is replaced; on the first call the map is still
		// null and nothing is closed.
		closeAllTCPSocket();
		setSocketMap(new ConcurrentHashMap<String, Socket>());
		// The old map is cleared before it is dropped, so timer tasks that still hold a reference
		// to it see no pending callbacks.
		if(getSequenceCallbackMap() != null)
		{
			try
			{
				getSequenceCallbackMap().clear();
			}
			catch (Exception e)
			{
			}
			try
			{
				setSequenceCallbackMap(null);
			}
			catch (Exception e)
			{
			}
		}
		setSequenceCallbackMap(new ConcurrentHashMap<Integer, SequenceMonitorCallback>());
		// Base-class setup runs after this class has its executors, timer and maps in place.
		super.initObj();
	}

	public boolean isFileTransferring()
	{
		// A shut-down executor still counts as transferring until its running tasks finish,
		// because only isTerminated ends it.
		return (getExecutorFileThread() == null || getExecutorFileThread().isTerminated()) ? false : true;
	}
	
	public void putSocketMap(String sessionName, Socket socket)
	{
		// Relies on initObj having created the map.
		getSocketMap().put(sessionName, socket);
	}
	
	public void closeTCPSocket(String sessionName)
	{
		// 371: 서버 릴레이 접속일 때는 소켓을 닫지 않는다
		if(isServerRelay() != 371 && getSocketMap() != null)
		{
			// The socket is removed and closed together; close failures are ignored.
			Socket socket = getSocketMap().remove(sessionName);
			if(socket != null)
			{
				try
				{
					socket.close();
				}
				catch (Exception e)
				{
				}
			}
		}
	}
	
	/**
	 * 시퀀스별 응답 콜백을 등록하고 10초 후 모니터 작업을 예약한다.
	 * @param sequence
	 * @param callback
	 */
	public void setSequenceMonitorCallback(int sequence, SequenceMonitorCallback callback)
	{
		if(getTimer() != null && getSequenceCallbackMap() != null)
		{
			// Registering a sequence again overwrites its callback while the earlier timer task
			// stays scheduled. The task receives this same map, so an entry already removed by
			// responseSequenceFilter is gone for it too.
			getSequenceCallbackMap().put(sequence, callback);
			SequenceMonitorTimerTask task = new SequenceMonitorTimerTask(sequence, getSequenceCallbackMap());
			getTimer().schedule(task, 10000L);
		}
	}
	
	/**
	 * 서비스가 동작중인지 여부 확인
	 */
	@Override
	public boolean isRunningServiceCallback()
	{
		return Common.getInstance().isRunningService(getApplicationContext(), BackgroundService.class.getName());
	}
	
	/**
	 * 접속시도를 시작했을 때
	 */
	@Override
	public void onInitConnectCallback()
	{
		// Like the other connection events below, this is forwarded only when a connect callback
		// is registered and dropped otherwise.
		if(getConnectCallback() != null)
			getConnectCallback().onInit();
	}
	
	/**
	 * Agent의 수를 전달한다.
	 * @param cnt
	 */
	@Override
	public void onAgentNetworkInfoCount(int cnt)
	{
		if(getConnectCallback() != null)
			getConnectCallback().onAgentNetworkInformationEvent(cnt);
	}
	
	/**
	 * Agent 리스트를 전달한다.<br/>
	 * @param list
	 */
	@Override
	public void onAgentNetworkInfo(List<PCAgentNetworkInfoDomain> list)
	{
		if(getConnectCallback() != null)
			getConnectCallback().onMultipleAgentList(list);
	}
	
	/**
	 * 다이렉트 접속 시도 이벤트<br/>
	 */
	@Override
	public void onConnectDirect()
	{
		if(getConnectCallback() != null)
			getConnectCallback().onConnectDirect();
	}
	
	/**
	 * 서버릴레이 접속 시도 이벤트<br/>
	 */
	@Override
	public void onConnectServerRelay()
	{
		if(getConnectCallback() != null)
			getConnectCallback().onConnectServerRelay();
	}
	
	/**
	 * STUN서버릴레이 접속 시도 이벤트<br/>
	 */
	@Override
	public void onConnectStun()
	{
		if(getConnectCallback() != null)
			getConnectCallback().onConnectStun();
	}
	
	/**
	 * 접속이 완료되면 이벤트 발생<br/>
	 */
	@Override
	public void onConnectReady()
	{
		if(getConnectCallback() != null)
			getConnectCallback().onConnectReady();
	}
	
	/**
	 * 접속이 거부 되었을 때 이벤트 발생<br/>
	 */
	@Override
	public void onConnectDeny()
	{
		if(getConnectCallback() != null)
			getConnectCallback().onConnectDeny();
	}

	/**
	 * 접속에 실패했을 때 이벤트 발생<br/>
	 */
	@Override
	public void onConnectFail(PCAgentNetworkInfoDomain info)
	{
		if(getConnectCallback() != null)
			getConnectCallback().onConnectFail(info);
	}

	/**
	 * 수신한 패킷을 메시지 리시버로 전달한다.
	 */
	@Override
	public void onReceiveWait(DatagramSocket socket, DatagramPacket packet, int isServerRelay)
	{
		// Passes the service itself and the relay flag on with the socket and packet.
		getMessageReceiver().receive(this, socket, packet, isServerRelay);
	}

	/**
	 * 접속이 성공하면 단말정보 전송, 전송 실패 시 재접속한다.<br/>
	 */
	@Override
	public void onConnectSuccessDirectOrRelay()
	{
		// The same sequence value tags the built packet and the send job, so both refer to one
		// request.
		char sequence = getSequence();
		DatagramPacket packet = UDPMessageRequestFactory.getInstance().buildMobileInformation(this, getSessionInformation().getMessageParam(), sequence, getEmail(), getSessionInformation().isSameNetwork(), this);
		
		//RQMobileInformation
		UDPMessageRequestFactory.getInstance().callSendJob(this, packet, sequence, new UDPMessageRequestFactory.MessageSendJobCallback()
		{
			@Override
			public void onSuccess(char sequence)
			{
				Log.d("aa", "aa");
			}
			
			@Override
			public void onFailed(char sequence)
			{
				Log.d("DBG", "onConnectSuccessDirectOrRelay onFailed()");
				reConnect();
			}
		});
	}

	/**
	 * 접속 종료 이벤트
	 */
	@Override
	public void onConnectClose()
	{
		if(getConnectCallback() != null)
			getConnectCallback().onConnectClose();
	}

	@Override
	public void onStartService()
	{
		isRunning = true;
	}

	@Override
	public void onFinishService()
	{
		isRunning = false;
	}

	@Override
	public void onRequestPacketSend()
	{
		mSequence += 1;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		try
		{
			// A missing email extra makes toLowerCase throw; the exception is swallowed, the
			// stored email stays as it was, and the base handler still runs. The service keeps the
			// lowercase form while the session information gets the email as given.
			String strEmail = intent.getStringExtra("email");
			setEmail(strEmail.toLowerCase());
			getSessionInformation().setEmail(strEmail);
		}
		catch (Exception e)
		{
		}
		super.onHandleIntent(intent);
	}
	
	/**
	 * 전송성공 시퀀스에 따른 콜백을 처리한다.
	 */
	public void responseSequenceFilter(int sequence, ResponseActionJob job)
	{
		if(getSequenceCallbackMap() != null)
		{
			SequenceMonitorCallback callback = getSequenceCallbackMap().remove(sequence);
			if(callback != null)
			{
				callback.onStatus(true);
				if(job != null)
				{
					job.todo();
				}
			}
		}
	}
	/**
	 * Follow-up work that responseSequenceFilter runs only after finding a pending callback for
	 * the sequence.
	 */
	public interface ResponseActionJob
	{
		public void todo();
	}
}
