/*
 * Builds the app's ongoing status notification from the context passed to the constructor. Tapping
 * it brings up IntroActivity.
 */
package velvato.jiran.com.flyingfile.util;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import velvato.jiran.com.velvato.R;
import velvato.jiran.com.velvato.activity.IntroActivity;

public class NotificationUtil {

	private Context context;
	
	public NotificationUtil(Context context){
		this.context = context;
	}
	
	public Context getContext(){
		return this.context;
	}
	
	public Notification connectedNotification(String ip){

		return null;
	}
	
	
	@SuppressLint("NewApi")
	public Notification initNotification(boolean isInit){
		
		Notification notification = null;
		
		// With isInit false, no notification is built and null is returned.
		if(isInit){
			
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getContext());
		        mBuilder.setContentTitle(getContext().getString(R.string.app_name));
		        String text = getContext().getString(R.string.Notification_Running);
		        mBuilder.setContentText(text);
		        
		        mBuilder.setSmallIcon(R.drawable.ic_launcher);
		        
		        Intent intent = new Intent(getContext(),IntroActivity.class);
				intent.setAction(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				// The intent looks like a launcher start, and the isFirst extra set to false
				// travels with it to IntroActivity.
				intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
				intent.putExtra("isFirst", false);
				// The request code is 0 and no PendingIntent flags are set.
				PendingIntent pintent = PendingIntent.getActivity(getContext(), 0, intent, 0);
				
				mBuilder.setContentIntent(pintent);

				notification = mBuilder.build();
		
		}
		
		return notification;
		
	}
}
