/*
 * Activity that binds to BackgroundService, and once bound starts the service with the email extra
 * from its launching intent, then unbinds and finishes itself.
 */
package velvato.jiran.com.flyingfile.pctransfer.service.backgroundservice;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Bundle;

import velvato.jiran.com.flyingfile.pctransfer.service.BackgroundService;

//최초 서비스 시작을 위해 이동하는 액티비티
public class BroadcastReceiverBindActivity extends Activity {
	
	private String strEmail = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Read before binding so the connection callback can pass it on; it is null when the
		// intent carries no "email" extra.
		strEmail = getIntent().getStringExtra("email");
		
		BackgroundService.bindService(BroadcastReceiverBindActivity.this, BroadcastReceiverBindActivity.class.getName(), new BackgroundServiceConnection(){
			@Override
			public void onConnected(ComponentName name, BackgroundServiceBinder service) {
				// Uses the application context because this activity unbinds and finishes on the
				// next two lines.
				BackgroundService.startService(getApplicationContext(), strEmail, true);
				BackgroundService.unBindService(BroadcastReceiverBindActivity.this, BroadcastReceiverBindActivity.class.getName(), this);
				BroadcastReceiverBindActivity.this.finish();
			}
		});
		super.onCreate(savedInstanceState);
	}

}
