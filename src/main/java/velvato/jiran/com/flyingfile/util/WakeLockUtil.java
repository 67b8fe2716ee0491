/*
 * Keeps the Wi-Fi radio and the CPU awake during long work by holding one Wi-Fi lock and one
 * partial wake lock in a shared instance. changeToWakeMode acquires each lock only if it is not
 * already held, and changeToNonWakeMode releases both and clears the fields so a later call can
 * acquire them again.
 */
package velvato.jiran.com.flyingfile.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

public class WakeLockUtil {
	
	private static WakeLockUtil instance	= null;
	
	public static WakeLockUtil getInstance(){
		if(instance == null){
			instance	= new WakeLockUtil();
		}
		return instance;
	}
	
	WifiManager.WifiLock	wifiLock 		= null;
	PowerManager.WakeLock 	wakeLock 		= null;
	
	public void	changeToWakeMode(Context context){
		try{
			if(wifiLock == null){
				WifiManager wm		=	(WifiManager)context.getSystemService(Context.WIFI_SERVICE);
				this.wifiLock 			=	wm.createWifiLock("wifilock");
				// Reference counting is on, but since each lock is acquired once per creation, a
				// single release frees it.
				this.wifiLock.setReferenceCounted(true);	
				this.wifiLock.acquire();
			}

			if(wakeLock == null){
				PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
				// ON_AFTER_RELEASE asks the system to keep the screen on a little longer once the
				// lock is released.
				this.wakeLock   =  pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK|
						PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.ON_AFTER_RELEASE,"wakelock");
				this.wakeLock.acquire();
			}
		}catch(Exception e){
		}
	}
	public void changeToNonWakeMode(Context context){
		try{
			if(wifiLock != null){
				// Setting the field to null after release lets the next changeToWakeMode create
				// and acquire a new lock.
				wifiLock.release();
				wifiLock = null;
			}
			
			if(wakeLock != null){
				wakeLock.release();
				wakeLock = null;
			}
		}catch(Exception e){
		}		
	}
}
