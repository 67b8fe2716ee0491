// Stands in for the app's Firebase Cloud Messaging service (FCM and Firebase are not served, and the class
// is not in this version of the sources). ProcessExitUtil only uses its class name as a bind tag.
package velvato.jiran.com.fcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MyFirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
