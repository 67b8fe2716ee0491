/*
 * Robolectric tests that drive the app from its launcher intent through the intro screen, the main
 * file list, the five-page guide, the new-file notification and the PC transfer route, checking
 * which activity each step starts and what it shows. The static MainActivity.path is shared across
 * tests and is cleared before each one. The helpers grant storage permissions, create files under
 * the app's default storage, run pending main-looper work, and print a screen's visible texts and
 * list rows to standard output.
 */
package velvato.jiran.com.velvato;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import velvato.jiran.com.velvato.activity.IntroActivity;
import velvato.jiran.com.velvato.activity.MainActivity;
import velvato.jiran.com.velvato.guide.GuideActivity;
import velvato.jiran.com.velvato.service.FileObserverService;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clearing the static folder means a folder set by one test, as the first test does before
        // building MainActivity, does not carry over into the next test.
        MainActivity.path = null;
    }

    static void grantAll(Application app) {
        // Only the tests that call this hold these permissions; the no-permission test skips it so
        // the intro has to ask for storage access.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.GET_ACCOUNTS",
                "android.permission.WRITE_SETTINGS");
    }

    /**
     * Each file is written with its own name as its bytes. Calling this again with the same folder
     * name adds files to the existing folder, so "Download" with old.txt and then new.pdf ends up
     * holding two files.
     */
    static File folderWith(String name, String... files) throws Exception {
        File dir = new File(MyApplication.getInstance().getDefaultStorage(), name);
        dir.mkdirs();
        for (String f : files) {
            FileOutputStream out = new FileOutputStream(new File(dir, f));
            out.write(f.getBytes());
            out.close();
        }
        return dir;
    }

    static void idle() {
        // Work posted to the main looper runs only when it is idled, so tests call this after
        // setup and clicks before checking what changed.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // what is on the screen: the texts of its shown views and the rows of its list
    static void show(android.app.Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        show(activity.getWindow().getDecorView(), "  ");
    }

    private static void show(View view, String indent) {
        // A hidden view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // An empty TextView matches none of the branches below, since it is neither an AdapterView
        // nor a ViewGroup, so it prints nothing.
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof android.widget.AdapterView) {
            android.widget.Adapter adapter = ((android.widget.AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                System.out.println(indent + "[ ] " + adapter.getItem(i));
            }
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                show(((android.view.ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    @Test
    public void launchStartButtonOpensMainActivityListingFiles() throws Exception {
        grantAll(app);
        File dir = folderWith("docs", "a.txt", "b.txt", "c.jpg");
        // Resolves the launcher entry from the manifest, which must point at IntroActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(IntroActivity.class.getName(), launch.getComponent().getClassName());
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, launch).setup().get();
        idle();
        show(intro);
        assertEquals(View.INVISIBLE, intro.findViewById(R.id.adView).getVisibility());
        // A second idle runs any work the first one posted before the done view is checked.
        idle();
        assertEquals(View.VISIBLE, intro.findViewById(R.id.done).getVisibility());
        intro.findViewById(R.id.start_btn).performClick();
        idle();
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Start both opens MainActivity and finishes the intro, so back does not return to it.
        assertTrue(intro.isFinishing());

        // Set before MainActivity is built so it lists this folder instead of a default one.
        MainActivity.path = dir.getAbsolutePath();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        show(main);
        ListView list = (ListView) main.findViewById(R.id.main_list);
        assertEquals(3, list.getAdapter().getCount());
        // The list is sorted so that a.txt comes before b.txt and c.jpg.
        assertEquals("a.txt", list.getAdapter().getItem(0));
        assertEquals(dir.getAbsolutePath(), ((TextView) main.findViewById(R.id.main_path_tv)).getText().toString());
    }

    @Test
    public void launchWithoutPermissionAsksAndStaysOnIntro() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        idle();
        intro.findViewById(R.id.start_btn).performClick();
        idle();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(intro).getNextStartedActivity().getAction());
        // getNextStartedActivity consumes each intent it returns, so null here shows the
        // permission request was the only activity started and MainActivity was not opened.
        assertNull(shadowOf(intro).getNextStartedActivity());
        assertArrayEquals(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                shadowOf(intro).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void guideShowsFivePagesWithDotsLinkAndCloses() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) guide.findViewById(R.id.guide_viewPager);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(R.drawable.round_btn_gray_on,
                shadowOf(((ImageView) guide.findViewById(R.id.guide_index1)).getDrawable()).getCreatedFromResId());
        // Passing false jumps straight to the fifth page (index 4) without a scroll animation.
        pager.setCurrentItem(4, false);
        idle();
        TextView info = (TextView) guide.findViewById(R.id.guide_view5_info_tv);
        assertTrue(info.getText().toString().endsWith(guide.getString(R.string.new_feature_url)));
        URLSpan[] spans = ((Spannable) info.getText()).getSpans(0, info.length(), URLSpan.class);
        assertEquals(1, spans.length);
        TextPaint paint = new TextPaint();
        // Applying the span's style to a fresh paint shows how the link is drawn; the next check
        // requires it without underline.
        spans[0].updateDrawState(paint);
        assertFalse(paint.isUnderlineText());
        assertEquals(R.drawable.round_btn_gray_off,
                shadowOf(((ImageView) guide.findViewById(R.id.guide_index5)).getDrawable()).getCreatedFromResId());
        guide.findViewById(R.id.layout_guide_close).performClick();
        assertTrue(guide.isFinishing());
    }

    @Test
    public void guideKeepsItsPageWhenRecreated() {
        ActivityController<GuideActivity> guide = Robolectric.buildActivity(GuideActivity.class).setup();
        ((android.support.v4.view.ViewPager) guide.get().findViewById(R.id.guide_viewPager)).setCurrentItem(4, false);
        idle();
        // Recreation destroys and rebuilds the activity, and the check passes only if the fifth
        // page's view is present in the rebuilt pager.
        guide.recreate();
        idle();
        assertNotNull(guide.get().findViewById(R.id.guide_view5_info_tv));
    }

    @Test
    public void newFileNotificationOpensMainActivityAtItsFolder() throws Exception {
        grantAll(app);
        File dir = folderWith("Download", "old.txt");
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        // Building the intro starts FileObserverService, which is then created and started by hand
        // with flags 0 and start id 1.
        Intent service = shadowOf(intro).getNextStartedService();
        assertEquals(FileObserverService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(FileObserverService.class, service).create().startCommand(0, 1);

        // The new file is added only after the service is running, so it is the change the service
        // reacts to.
        folderWith("Download", "new.pdf");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = null;
        // Polls every 50 ms, up to 100 times or about five seconds, instead of idling the looper.
        for (int i = 0; i < 100 && n == null; i++) {
            Thread.sleep(50);
            n = shadowOf(nm).getNotification(FileObserverService.NOTIFICATION_ID);
        }
        assertNotNull(n);
        // The saved intent is the one the notification's pending intent would send when tapped,
        // carrying the folder as its "path" extra.
        Intent tapped = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(dir.getAbsolutePath(), tapped.getStringExtra("path"));

        IntroActivity again = Robolectric.buildActivity(IntroActivity.class, tapped).setup().get();
        idle();
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The flags must be exactly these two, with no others set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, next.getFlags());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ListView list = (ListView) main.findViewById(R.id.main_list);
        assertEquals(2, list.getAdapter().getCount());
        // new.pdf is listed before old.txt, the older file.
        assertEquals("new.pdf", list.getAdapter().getItem(0));
    }

    @Test
    public void pcRouteSignsInFirstThenOpensThePcScreenWithTheService() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no account stored, the PC button leads to AuthActivity first.
        main.findViewById(R.id.main_pc_btn).performClick();
        assertEquals(velvato.jiran.com.flyingfile.pctransfer.AuthActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        velvato.jiran.com.flyingfile.util.SharedPreferenceUtil.getInstance().setAccount(main, "user@example.com");
        main.findViewById(R.id.main_pc_btn).performClick();
        assertEquals(velvato.jiran.com.flyingfile.pctransfer.WithAgentActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Started activities are read in order, so this is the one started after
        // WithAgentActivity, and it carries the stored account as "email".
        Intent bind = shadowOf(main).getNextStartedActivity();
        assertEquals(velvato.jiran.com.flyingfile.pctransfer.service.backgroundservice.BroadcastReceiverBindActivity.class.getName(),
                bind.getComponent().getClassName());
        assertEquals("user@example.com", bind.getStringExtra("email"));
    }
}
