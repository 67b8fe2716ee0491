/*
 * Binder that hands a client in the same process the BackgroundService instance it was built with,
 * through getService.
 */
package velvato.jiran.com.flyingfile.pctransfer.service.backgroundservice;

import android.os.Binder;

import velvato.jiran.com.flyingfile.pctransfer.service.BackgroundService;

public class BackgroundServiceBinder extends Binder {

	BackgroundService service = null;

	public BackgroundServiceBinder(BackgroundService service) {
		this.service = service;
	}
	
	public BackgroundService getService(){
		return service;
	}
	
}
