/*
 * Service that watches the external storage root, and every non-hidden folder found under it at
 * start, for files created or moved in, and posts a notification for each one. onStartCommand
 * builds the observers only while the list is empty, so repeated starts never watch a folder
 * twice; onDestroy stops and clears them. Tapping the notification opens IntroActivity with the
 * file's folder as the path extra.
 */
package velvato.jiran.com.velvato.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.FileObserver;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;

import velvato.jiran.com.velvato.MyApplication;
import velvato.jiran.com.velvato.R;
import velvato.jiran.com.velvato.activity.IntroActivity;

// 저장소의 새 파일을 감시하고 알림을 띄운다
public class FileObserverService extends Service {
    public static final int NOTIFICATION_ID = 7001;

    /**
     * Holding the observers here keeps them from being garbage collected, which would stop their
     * events.
     */
    private final ArrayList<FileObserver> observers = new ArrayList<FileObserver>();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (observers.isEmpty()) {
            watch(new File(MyApplication.getInstance().getDefaultStorage()));
        }
        return START_STICKY;
    }

    private void watch(final File dir) {
        FileObserver observer = new FileObserver(dir.getAbsolutePath(), FileObserver.CREATE | FileObserver.MOVED_TO) {
            @Override
            public void onEvent(int event, String name) {
                // Null and hidden names are ignored, and only regular files notify, not new
                // folders.
                if (name == null || name.startsWith(".")) {
                    return;
                }
                File file = new File(dir, name);
                if (file.isFile()) {
                    notifyNewFile(file);
                }
            }
        };
        observer.startWatching();
        observers.add(observer);
        // Recurses into each non-hidden subfolder that exists now, with one observer per folder.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory() && !child.getName().startsWith(".")) {
                    watch(child);
                }
            }
        }
    }

    private void notifyNewFile(File file) {
        Intent intent = new Intent(this, IntroActivity.class);
        intent.putExtra("path", file.getParent());
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and updates its path
        // extra to the latest file.
        PendingIntent pintent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle(getString(R.string.app_name));
        mBuilder.setContentText(getString(R.string.new_file_alram, file.getName()));
        mBuilder.setSmallIcon(R.drawable.ic_launcher);
        mBuilder.setContentIntent(pintent);
        mBuilder.setAutoCancel(true);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id makes each new file replace the previous notification.
        manager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    @Override
    public void onDestroy() {
        for (FileObserver observer : observers) {
            observer.stopWatching();
        }
        observers.clear();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
