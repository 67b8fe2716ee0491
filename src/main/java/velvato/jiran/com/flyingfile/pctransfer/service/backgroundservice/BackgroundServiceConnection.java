/*
 * ServiceConnection base that casts the IBinder it receives to BackgroundServiceBinder and passes
 * it to the subclass's onConnected; a disconnect does nothing.
 */
package velvato.jiran.com.flyingfile.pctransfer.service.backgroundservice;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public abstract class BackgroundServiceConnection implements ServiceConnection {

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The cast holds only when the bound service's onBind returns a BackgroundServiceBinder;
		// any other binder throws ClassCastException here.
		BackgroundServiceBinder binder = (BackgroundServiceBinder) service;
		onConnected(name, binder);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {}
	
	public abstract void onConnected(ComponentName name, BackgroundServiceBinder binder);

}
