/*
 * Reports storage mount changes, passing the triggering Android Intent and a mounted flag.
 */
package velvato.jiran.com.flyingfile.callback;

import android.content.Intent;

public interface StorageListener {
    public void onUpdateMounted(Intent intent, boolean bMounted);
}
