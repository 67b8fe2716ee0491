/*
 * Shuts the app down or logs the user out, and in both cases tells the server and the PC-transfer
 * background service before stopping that service. The Context-only entry points check whether
 * BackgroundService is running, bind to it briefly to learn whether a live session exists, call
 * the worker overload with the service or null, then unbind. The workers reset shared
 * MyApplication state, finish the activity or open the intro screen, and on separate threads
 * remove the push key from the server and send a UDP logout packet. The service is stopped once
 * that send succeeds, fails or throws. The singleton also holds a download task and a send task.
 */
package velvato.jiran.com.flyingfile.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.net.DatagramPacket;

import velvato.jiran.com.fcm.MyFirebaseMessagingService;
import velvato.jiran.com.flyingfile.fileid.task.MultidownloadTask;
import velvato.jiran.com.flyingfile.fileid.task.SendTask;
import velvato.jiran.com.flyingfile.model.BackgroundServiceSessionInfoDomain;
import velvato.jiran.com.flyingfile.pctransfer.WithAgentActivity;
import velvato.jiran.com.flyingfile.pctransfer.service.BackgroundService;
import velvato.jiran.com.flyingfile.pctransfer.service.backgroundservice.BackgroundServiceBinder;
import velvato.jiran.com.flyingfile.pctransfer.service.backgroundservice.BackgroundServiceConnection;
import velvato.jiran.com.flyingfile.pctransfer.udp.UDPMessageDomain;
import velvato.jiran.com.flyingfile.pctransfer.udp.UDPMessageRequestFactory;
import velvato.jiran.com.flyingfile.pctransfer.udp.UDPMessageRequestFactory.MessageSendJobCallback;
import velvato.jiran.com.velvato.MyApplication;

public class ProcessExitUtil {
	private static ProcessExitUtil instance = null;
	
	public static ProcessExitUtil getInstance(){
		if(instance == null){
			instance = new ProcessExitUtil();
		}
		return instance;
	}

	/**
	 * Set and read only through the accessors below; nothing in this class uses them itself.
	 */
	private MultidownloadTask tempDownloadTask = null;
	private SendTask tempSendTask = null;

	public MultidownloadTask getTempDownloadTask() {
		return tempDownloadTask;
	}

	public void setTempDownloadTask(MultidownloadTask tempDownloadTask) {
		this.tempDownloadTask = tempDownloadTask;
	}

	public SendTask getTempSendTask() {
		return tempSendTask;
	}

	public void setTempSendTask(SendTask tempSendTask) {
		this.tempSendTask = tempSendTask;
	}

	/**
	 * Binding is needed because session state lives in the service. The service is handed on only
	 * when isConnecting() is true, so a logout packet is sent only for such a session. Unbinding
	 * happens after the worker call returns, while the worker's threads keep their own reference
	 * to the service.
	 */
	public void processExit(final Context context) {
		if(Common.getInstance().isRunningService(context, BackgroundService.class.getName())){
			BackgroundService.bindService(context, "ProcessExitUtil", new BackgroundServiceConnection() {
				@Override
				public void onConnected(ComponentName name, BackgroundServiceBinder binder) {
					BackgroundService service = binder.getService();
					
					if(service.isConnecting()){
						ProcessExitUtil.getInstance().processExit(context,service);
					}else{
						ProcessExitUtil.getInstance().processExit(context,null);
					}
					
					BackgroundService.unBindService(context, "ProcessExitUtil",this);
				}
			});
		}else{
			getInstance().processExit(context,null);
		}
	}
	
	/**
	 * The context must be an Activity, because it is cast and finished. The push key removal
	 * thread is started first and runs on its own. The activity is finished before the service is
	 * stopped, and the stop happens on the second thread whatever the outcome of the send.
	 */
	public void processExit(final Context Context,final BackgroundService service){
		//서버에 등록된 키 서버에서 제거(웹)
		new Thread(new Runnable() {
			public void run() {
				try {
					ServerConnectUtil.getInstance().requestRemoveGCMKey(SharedPreferenceUtil.getInstance().getAccount(Context));
				}catch(Exception ne){}
			}
		}).start();
		// Clears the PC transfer path, points the mobile path back at the received-files storage
		// and sets MAIN_TAB_CURRENT_MODE to -1.
		MyApplication.getInstance().setStrCurrentPCPathForFileTransfer(null);
		MyApplication.getInstance().setStrCurrentMobilePath(MyApplication.getInstance().getReceivedStorage(Context));
		MyApplication.MAIN_TAB_CURRENT_MODE = -1;
		((Activity)Context).finish();
		SharedPreferenceUtil.getInstance().setMaxStorage(Context,0);
		//현재 서버로 로그아웃 패킷 전송
		new Thread(new Runnable() {
			public void run() {
				// With no connected service there is no packet to send, so the service is just
				// stopped.
				if(service != null){
					try{
						UDPMessageDomain param = service.getSessionInformation().getMessageParam();
						String strEmail = service.getSessionInformation().getEmail();
						// The same sequence value is passed both to buildLogout and to
						// callSendJob, and both callbacks stop the service.
						char sequence = service.getSequence();
						DatagramPacket sendPacket = UDPMessageRequestFactory
								.getInstance().buildLogout(param,sequence,strEmail,service);
						UDPMessageRequestFactory.getInstance().callSendJob(service, sendPacket,sequence, new MessageSendJobCallback() {
							@Override
							public void onSuccess(char sequence) {
								BackgroundService.stopService(Context);
							}
							@Override
							public void onFailed(char sequence) {
								BackgroundService.stopService(Context);
							}
						});
					}catch(Exception e){
						BackgroundService.stopService(Context);
					}
				}else {
					BackgroundService.stopService(Context);
				}
			}
		}).start();
	}
	
	/**
	 * Shorthand for a plain logout: no MtoM mode and no push key removal.
	 */
	public void processLogout(Context context,BackgroundService service,int nFlag){
		processLogout(context,service,false,false,nFlag);
	}
	
	/**
	 * Builds the IntroActivity intent. The "logout" extra is the inverse of isRunMtoM and "mtom"
	 * mirrors it, "isFirst" is always false, and "flag" is added only when nFlag is nonzero.
	 */
	public void processLogout(final Context context,final BackgroundService service,boolean isRunMtoM,boolean removeGCMKey,int nFlag){
			Log.d("processLogout","1");
			MyApplication.getInstance().setStrCurrentMobilePath(MyApplication.getInstance().getReceivedStorage(context));
		
			Log.d("processLogout","5");
			MyApplication.getInstance().setStrCurrentMobilePath(MyApplication.getInstance().getReceivedStorage(context));
			Intent intent = new Intent(context, velvato.jiran.com.velvato.activity.IntroActivity.class);
			if(isRunMtoM){
				intent.putExtra("logout", false);
			}else{
				intent.putExtra("logout", true);
			}
			intent.putExtra("mtom", isRunMtoM);
			intent.putExtra("isFirst", false);
			if(nFlag != 0)
				intent.putExtra("flag", nFlag);
			MyApplication.MAIN_TAB_CURRENT_MODE = -1;
			Log.d("processLogout","6");
			if(removeGCMKey){
				//서버에 등록된 키 서버에서 제거(웹)
				new Thread(new Runnable() {
					public void run() {
						try {
							ServerConnectUtil.getInstance().requestRemoveGCMKey(SharedPreferenceUtil.getInstance().getAccount(context));
							Log.d("processLogout","7");
						}catch(Exception ne){}
						
					}
				}).start();
			}
			try{
				Log.d("processLogout","8");
				// Closes WithAgentActivity if it is in the foreground before the intro screen
				// opens; any exception here or from startActivity is swallowed so the rest of
				// logout still runs.
				if(WithAgentActivity.isForeground){
				WithAgentActivity.instance.finish();
				}
				context.startActivity(intent);
			}catch(Exception e){
				
			}
			Log.d("processLogout","9");
			SharedPreferenceUtil.getInstance().setMaxStorage(context,0);
			//현재 서버로 로그아웃 패킷 전송
			new Thread(new Runnable() {
				public void run() {
					if(service != null){
						try{
							UDPMessageDomain param = service.getSessionInformation().getMessageParam();
							char sequence = service.getSequence();
							String strEmail = service.getSessionInformation().getEmail();
							DatagramPacket sendPacket = UDPMessageRequestFactory
									.getInstance().buildLogout(param,sequence,strEmail,service);
							UDPMessageRequestFactory.getInstance().callSendJob(service, sendPacket,sequence, new MessageSendJobCallback() {
								@Override
								public void onSuccess(char sequence) {
									BackgroundService.stopService(context);
								}
								@Override
								public void onFailed(char sequence) {
									BackgroundService.stopService(context);
								}
							});
						}catch(Exception e){
							e.printStackTrace();
							BackgroundService.stopService(context);
						}
					}else {
						BackgroundService.stopService(context);
					}
					
				}
			}).start();
			// Stored credentials are cleared right after the logout thread starts; the packet
			// takes its email from the service session, not from these preferences.
			SharedPreferenceUtil.getInstance().setAccount(context, null);
			SharedPreferenceUtil.getInstance().setPassword(context, null);
	}
	
	/**
	 * Unlike processExit, this requires non-null session info with isConnect() true, and it uses
	 * the three-argument overload, so the push key is not removed.
	 */
	public void processLogout(final Context context, final int flag){
		
		if(Common.getInstance().isRunningService(context, BackgroundService.class.getName())){
			BackgroundService.bindService(context, MyFirebaseMessagingService.class.getName(), new BackgroundServiceConnection() {
				@Override
				public void onConnected(ComponentName name, BackgroundServiceBinder binder) {
					BackgroundService back = binder.getService();
					BackgroundServiceSessionInfoDomain Domain =back.getSessionInformation();
					
					if (Domain != null && Domain.isConnect()) {
						ProcessExitUtil.getInstance().processLogout(context,back,flag);
					}else{
						ProcessExitUtil.getInstance().processLogout(context,null,flag);
					}
					
					BackgroundService.unBindService(context, MyFirebaseMessagingService.class.getName(),this);
				}
			});
		}else{
			getInstance().processLogout(context,null,flag);
		}
	}
}
