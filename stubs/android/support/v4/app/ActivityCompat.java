// Stand-in for android.support.v4.app.ActivityCompat of the later support library.
// NOTE: this SHADOWS the ActivityCompat of support-v4:r7 (on the classpath), which lacks
// requestPermissions and shouldShowRequestPermissionRationale (called by IntroActivity). It keeps r7's
// two members, invalidateOptionsMenu and startActivities (r7's TaskStackBuilder calls the latter).
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;

public class ActivityCompat {

    public static boolean invalidateOptionsMenu(Activity activity) {
        activity.invalidateOptionsMenu();
        return true;
    }

    public static boolean startActivities(Activity activity, Intent[] intents) {
        activity.startActivities(intents);
        return true;
    }

    /**
     * Needs API 23 here; the real one checks the SDK level first.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
