// Stand-in for android.support.v4.content.ContextCompat (later support-v4, not in r7): the members the
// code calls, on top of the framework Context of API 23+.
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
