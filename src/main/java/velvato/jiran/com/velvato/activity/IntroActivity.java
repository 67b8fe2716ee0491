/*
 * Shows an animated splash screen and takes the user through required permissions before opening
 * MainActivity. onCreate stores the incoming path extra in the static MainActivity.path, may start
 * the file observer service, and starts a vector animation whose end callback sets introFinish. If
 * every permission in requestPermission is already granted and a path was passed, MainActivity
 * opens at once. Otherwise an ad banner and a start button appear, and a tap goes on only once
 * introFinish is set and the permissions pass. requestPermission asks for one missing permission
 * at a time, and the grant callbacks call it again so the next one is asked for.
 */
package velvato.jiran.com.velvato.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.graphics.drawable.Animatable2Compat;
import android.support.graphics.drawable.AnimatedVectorDrawableCompat;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import velvato.jiran.com.velvato.R;
import velvato.jiran.com.velvato.service.FileObserverService;
import velvato.jiran.com.velvato.settings.MyFileSettings;
import velvato.jiran.com.velvato.utils.PreferenceHelper;

public class IntroActivity extends Activity {
    private ImageView filemanager_splash_iv;
    private ProgressBar intro_bar;
    private TextView mDone;
    private TextView mIng;
    private String path;
    /**
     * These values are the request codes used as literals in the request calls below, so the
     * result callbacks match on the same numbers.
     */
    private final int MY_PERMISSIONS_REQUEST_GET_ACCOUNT = 9999;
    private final int MY_PERMISSIONS_REQUEST_WRITE_STORAGE = 9998;
    private final int MY_PERMISSIONS_REQUEST_WRITE_SETTING = 9997;
    private final int MY_PERMISSIONS_REQUEST_KILL_BACKGROUND_PROCESSES = 9996;
    private final int MY_PERMISSIONS_REQUEST_GET_PACKAGE_SIZE = 9995;
    private final int MY_PERMISSIONS_REQUEST_CLEAR_APP_CACHE = 9994;
    private final int INTRO_TIME_2 = 1500;
    private final int INTRO_TIME_3 = 2000;
    private final int INTRO_TIME_4 = 2500;
    private final int PROGRESS_TIME = 50;
    /**
     * Starts at one 50 ms step; the handler adds 50 on each tick.
     */
    private int progress_time = 50;
    /**
     * Gates the start button; the animation end callback sets it, and so does the progress handler
     * once it passes intro_time.
     */
    private boolean introFinish = false;
    private int intro_time;
    /**
     * Each message moves the bar forward one 50 ms step and reschedules itself until progress_time
     * exceeds intro_time, then swaps the in-progress label for the done label; with intro_time
     * 2000 the first tick shows 50*100/2000 = 2 percent, and the tick at 2000 shows 100 before
     * progress_time becomes 2050 and ends the loop.
     */
    Handler mIntroHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int per = (IntroActivity.this.progress_time * 100) / IntroActivity.this.intro_time;
            IntroActivity.this.intro_bar.setProgress(per);
            IntroActivity.this.progress_time += 50;
            if (IntroActivity.this.progress_time > IntroActivity.this.intro_time) {
                IntroActivity.this.introFinish = true;
                IntroActivity.this.mIng.setVisibility(8);
                IntroActivity.this.mDone.setVisibility(0);
            } else {
                // The message's what value carries progress_time, but handleMessage reads the
                // field, not msg.what.
                sendEmptyMessageDelayed(IntroActivity.this.progress_time, 50L);
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 1 is Window.FEATURE_NO_TITLE, and it must be requested before setContentView or the
        // framework throws.
        requestWindowFeature(1);
        setContentView(R.layout.activity_intro_baner);
        // Runs before the getNewFilesAlram check below, which reads MyFileSettings.
        MyFileSettings.updatePreferences(this);
        // 2 is SYSTEM_UI_FLAG_HIDE_NAVIGATION, which hides the navigation bar during the splash.
        getWindow().getDecorView().setSystemUiVisibility(2);
        MobileAds.initialize(getApplicationContext(), "ca-app-pub-0000000000000000~0000000000");
        // This static field is shared with MainActivity; it is null when the launching intent has
        // no path extra, and the checks below treat that like an empty path.
        MainActivity.path = getIntent().getStringExtra("path");
        if (MyFileSettings.getNewFilesAlram()) {
            startService(new Intent(this, FileObserverService.class));
        }
        this.filemanager_splash_iv = (ImageView) findViewById(R.id.filemanager_splash_iv);
        this.mDone = (TextView) findViewById(R.id.done);
        AnimatedVectorDrawableCompat animatedVector = AnimatedVectorDrawableCompat.create(this, R.drawable.bg_intro_ani);
        // Until the animation ends, taps on the start button are ignored.
        animatedVector.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
            @Override
            public void onAnimationEnd(Drawable drawable) {
                IntroActivity.this.introFinish = true;
                IntroActivity.this.mDone.setVisibility(0);
                super.onAnimationEnd(drawable);
            }
        });
        this.filemanager_splash_iv.setImageDrawable(animatedVector);
        animatedVector.start();
        // requestPermission runs first and, if something is missing, has already opened a prompt,
        // so the shortcut needs all permissions granted and a non-empty path; every other case
        // falls through to the interactive branch.
        if (requestPermission() && MainActivity.path != null && MainActivity.path.length() > 0) {
            Handler han = new Handler();
            // With zero delay the switch still waits until onCreate has returned, so the activity
            // is not finished in the middle of its own creation.
            han.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(IntroActivity.this, MainActivity.class);
                    if (MainActivity.path != null && MainActivity.path.length() > 0) {
                        // 603979776 is FLAG_ACTIVITY_CLEAR_TOP combined with
                        // FLAG_ACTIVITY_SINGLE_TOP, so an existing MainActivity in the task is
                        // reused and gets the intent instead of a new copy being stacked on top.
                        intent.setFlags(603979776);
                    }
                    IntroActivity.this.startActivity(intent);
                    IntroActivity.this.finish();
                }
            }, 0L);
        } else {
            AdView mAdView = (AdView) findViewById(R.id.adView);
            // 4 is View.INVISIBLE, so a hidden banner still keeps its space in the layout.
            if (PreferenceHelper.AD_FLAG) {
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            } else {
                mAdView.setVisibility(4);
            }
            RelativeLayout start_btn = (RelativeLayout) findViewById(R.id.start_btn);
            start_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // && short-circuits, so no permission prompt appears while the animation is
                    // still running; after it ends, each tap asks for the next missing permission,
                    // and that is how a user who denied one can try again.
                    if (IntroActivity.this.introFinish && IntroActivity.this.requestPermission()) {
                        Handler han2 = new Handler();
                        han2.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(IntroActivity.this, MainActivity.class);
                                if (MainActivity.path != null && MainActivity.path.length() > 0) {
                                    intent.setFlags(603979776);
                                }
                                IntroActivity.this.startActivity(intent);
                                IntroActivity.this.finish();
                            }
                        }, 0L);
                    }
                }
            });
            this.mDone = (TextView) findViewById(R.id.done);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Checks storage, then accounts, then write settings, and asks only for the first one missing;
     * it returns true only when all three are granted, so each grant callback must call it again
     * to move the chain forward one permission at a time.
     */
    private boolean requestPermission() {
        boolean result = true;
        if (!isWriteStorageAllowed()) {
            requestWriteStoragePermission();
            result = false;
        } else if (!isGetAccounted()) {
            requestGetAccountPermission();
            result = false;
        } else if (!isWriteSetting()) {
            requestWriteSettingPermission();
            result = false;
        }
        return result;
    }

    private boolean isWriteStorageAllowed() {
        int result = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        // 0 is PackageManager.PERMISSION_GRANTED.
        if (result == 0) {
            return true;
        }
        return false;
    }

    private boolean isGetAccounted() {
        int result = ContextCompat.checkSelfPermission(this, "android.permission.GET_ACCOUNTS");
        if (result == 0) {
            return true;
        }
        return false;
    }

    private boolean isWriteSetting() {
        // Below API 23 this permission is granted at install, and the version check also keeps
        // canWrite, which was added in API 23, from being called on older systems.
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    private boolean isKillBackgroundProcesses() {
        int result = ContextCompat.checkSelfPermission(this, "android.permission.KILL_BACKGROUND_PROCESSES");
        if (result == 0) {
            return true;
        }
        return false;
    }

    private boolean isGetPackage_Size() {
        int result = ContextCompat.checkSelfPermission(this, "android.permission.GET_PACKAGE_SIZE");
        if (result == 0) {
            return true;
        }
        return false;
    }

    private boolean isClearAppCache() {
        int result = ContextCompat.checkSelfPermission(this, "android.permission.CLEAR_APP_CACHE");
        if (result == 0) {
            return true;
        }
        return false;
    }

    private void requestWriteStoragePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        }
        // The answer comes back in onRequestPermissionsResult under code 9998.
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 9998);
    }

    private void requestGetAccountPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.GET_ACCOUNTS")) {
        }
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.GET_ACCOUNTS"}, 9999);
    }

    private void requestWriteSettingPermission() {
        // WRITE_SETTINGS cannot be granted through requestPermissions, so the user is sent to the
        // system screen for this package; 268435456 is FLAG_ACTIVITY_NEW_TASK, and
        // onActivityResult listens for code 9997.
        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
        intent.setData(Uri.parse("package:" + getPackageName()));
        intent.addFlags(268435456);
        try {
            startActivityForResult(intent, 9997);
        } catch (ActivityNotFoundException ex) {
            // A device without that settings screen shows a short toast with the exception text
            // instead of crashing.
            Toast.makeText(this, ex.toString(), 0).show();
        }
    }

    private void requestKillBackgroundProcessesPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.KILL_BACKGROUND_PROCESSES")) {
        }
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.KILL_BACKGROUND_PROCESSES"}, 9996);
    }

    private void requestGetPackage_SizePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.GET_PACKAGE_SIZE")) {
        }
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.GET_PACKAGE_SIZE"}, 9995);
    }

    private void requestClearAppCachePermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.CLEAR_APP_CACHE")) {
        }
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.CLEAR_APP_CACHE"}, 9994);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
        // Each branch runs requestPermission again only when the first result is granted; a
        // denial, or an empty result array from a cancelled dialog, leaves the user on the intro
        // until the start button is tapped again.
        if (requestCode == 9998) {
            if (grantResults.length > 0 && grantResults[0] == 0) {
                requestPermission();
            }
        } else if (requestCode == 9999) {
            if (grantResults.length > 0 && grantResults[0] == 0) {
                requestPermission();
            }
        } else if (requestCode == 9997) {
            if (grantResults.length > 0 && grantResults[0] == 0) {
                requestPermission();
            }
        } else if (requestCode == 9996) {
            if (grantResults.length > 0) {
                if (grantResults[0] == 0) {
                    requestPermission();
                }
            }
        } else if (requestCode == 9995) {
            if (grantResults.length > 0) {
                if (grantResults[0] == 0) {
                    requestPermission();
                }
            }
        } else if (requestCode == 9994 && grantResults.length > 0 && grantResults[0] == 0) {
            requestPermission();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK; requestPermission then checks all three again and prompts if
        // one is still missing, but its return value is not used here, so moving on still takes a
        // tap on the start button.
        if (requestCode == 9997 && resultCode == -1) {
            requestPermission();
        }
    }
}
