package velvato.jiran.com.flyingfile.pc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import standin.PcAgent;
import standin.WebServer;
import velvato.jiran.com.flyingfile.FlyingFileConst;
import velvato.jiran.com.flyingfile.pctransfer.AuthActivity;
import velvato.jiran.com.flyingfile.pctransfer.WithAgentActivity;
import velvato.jiran.com.flyingfile.pctransfer.service.BackgroundService;
import velvato.jiran.com.flyingfile.pctransfer.service.backgroundservice.BroadcastReceiverBindActivity;
import velvato.jiran.com.velvato.R;

/** Shared set-up of the PC tests: the web and agent stand-ins on 127.0.0.1 and the phone's background service. */
public abstract class PcHarness {
    static final String EMAIL = "user@example.com", PW = "secret";
    protected Application app;
    protected WebServer web;
    protected final List<PcAgent> agents = new ArrayList<>();
    protected ServiceController<BackgroundService> sc;
    protected BackgroundService svc;
    protected File tmp;
    protected ActivityController<WithAgentActivity> withAgent;

    @Before
    public void startHarness() throws Exception {
        app = RuntimeEnvironment.getApplication();
        velvato.jiran.com.flyingfile.dialog.DialogOneButton.instance = null;
        web = new WebServer(0);
        web.start();
        web.addAccount(EMAIL, PW);
        FlyingFileConst.STRING_WEBSERVER_ADDRESS = web.getBaseUrl();
        tmp = Files.createTempDirectory("pc").toFile();
        setServiceRunning(true);
        sc = Robolectric.buildService(BackgroundService.class).create();
        svc = sc.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundService.class), svc.getBinder());
    }

    @After
    public void stopHarness() throws Exception {
        setServiceRunning(false);
        if (withAgent != null) withAgent.pause().stop().destroy();
        sc.destroy();
        for (PcAgent a : agents) a.stop();
        long end = System.currentTimeMillis() + 10000;
        while (isServiceLoopRunning() && System.currentTimeMillis() < end) Thread.sleep(50);
        web.stop();
    }

    /** Common.isRunningService reads the running services: the service loop runs while this lists it. */
    void setServiceRunning(boolean running) {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        if (running) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, BackgroundService.class);
            list.add(info);
        }
        shadowOf(am).setServices(running ? list : Collections.<ActivityManager.RunningServiceInfo>emptyList());
    }

    static boolean isServiceLoopRunning() throws Exception {
        java.lang.reflect.Field f = BackgroundService.class.getDeclaredField("isRunning");
        f.setAccessible(true);
        return f.getBoolean(null);
    }

    PcAgent agent(String name) throws Exception {
        PcAgent a = new PcAgent(name, new File(tmp, name));
        a.signIn(web.getBaseUrl(), EMAIL, PW);
        agents.add(a);
        return a;
    }

    /** The sign-in screen with an account and password; returns the activity after the answer came. */
    AuthActivity submitSignIn(String email, String pw) throws Exception {
        final AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        ((EditText) auth.findViewById(R.id.EditText_Account)).setText(email);
        ((EditText) auth.findViewById(R.id.EditText_Password)).setText(pw);
        auth.findViewById(R.id.Button_Login).performClick();
        await("sign-in answer", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return auth.isFinishing() || velvato.jiran.com.flyingfile.dialog.DialogOneButton.instance != null;
            }
        });
        return auth;
    }

    /** Sign in -> BroadcastReceiverBindActivity starts the service -> WithAgentActivity. */
    WithAgentActivity signInAndOpen() throws Exception {
        AuthActivity auth = submitSignIn(EMAIL, PW);
        Intent open = shadowOf(auth).getNextStartedActivity(); // the most recent first
        assertEquals(WithAgentActivity.class.getName(), open.getComponent().getClassName());
        Intent bind = shadowOf(auth).getNextStartedActivity();
        assertEquals(BroadcastReceiverBindActivity.class.getName(), bind.getComponent().getClassName());
        assertEquals(EMAIL, bind.getStringExtra("email"));

        Robolectric.buildActivity(BroadcastReceiverBindActivity.class, bind).setup();
        idle();
        Intent start = shadowOf(app).getNextStartedService();
        while (start != null && start.getStringExtra("email") == null) start = shadowOf(app).getNextStartedService();
        assertNotNull("the service was started with the account", start);
        svc.onStartCommand(start, 0, 1);
        withAgent = Robolectric.buildActivity(WithAgentActivity.class, open).setup();
        idle();
        return withAgent.get();
    }

    void awaitConnected() throws Exception {
        await("connected", 20000, new Callable<Boolean>() {
            public Boolean call() {
                return svc.getSessionInformation() != null && svc.getSessionInformation().isConnect();
            }
        });
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a condition, running the main looper meanwhile. */
    static void await(String what, long ms, Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            idle();
            if (Boolean.TRUE.equals(cond.call())) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }
}
