/*
 * Drives the PC connection screens against PcAgent instances and a sign-in web server supplied by
 * PcHarness. The tests cover signing in and connecting directly, and the heartbeat being answered.
 * They also cover a wrong password, no agent at all, choosing between two agents and reopening the
 * screen while connected. Further cases cover dropped and restored sessions, another agent signing
 * in, agent logout or quit, and user logout. Most checks poll the service's state through await
 * with explicit time limits instead of fixed waits.
 */
package velvato.jiran.com.flyingfile.pc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.PcAgent;
import velvato.jiran.com.flyingfile.dialog.DialogOneButton;
import velvato.jiran.com.flyingfile.dialog.DialogTwoButton;
import velvato.jiran.com.flyingfile.model.FileItem;
import velvato.jiran.com.flyingfile.pctransfer.AuthActivity;
import velvato.jiran.com.flyingfile.pctransfer.WithAgentActivity;
import velvato.jiran.com.flyingfile.util.AutoSendingUtil;
import velvato.jiran.com.flyingfile.util.SharedPreferenceUtil;
import velvato.jiran.com.velvato.R;
import velvato.jiran.com.velvato.activity.IntroActivity;

/** Sign in, connect on the LAN, home tab, heartbeat, sequence monitor, logout and agent events (17/19/21: PcAccountEventTest). */
@RunWith(RobolectricTestRunner.class)
public class PcConnectTest extends PcHarness {

    @Test
    public void signInConnectsDirectlyAndHeartbeatIsAnswered() throws Exception {
        PcAgent pc = agent("OFFICE-PC");
        final WithAgentActivity act = signInAndOpen();
        awaitConnected();
        assertEquals(EMAIL, SharedPreferenceUtil.getInstance().getAccount(app));
        // The session's relay value must read 370 after this connect. The reopen test below
        // expects the same value to survive a second bind.
        assertEquals(370, svc.getSessionInformation().getMessageParam().isServerrelay());
        assertEquals("OFFICE-PC", svc.getSessionInformation().getPcName());
        assertEquals(EMAIL, pc.getPhoneInfo().get("email"));
        // The home tab is polled for up to 5 seconds until the mode text contains the direct-mode
        // caption and the data text equals the agent's name.
        await("home tab", 5000, new Callable<Boolean>() {
            public Boolean call() {
                TextView mode = (TextView) act.findViewById(R.id.TextView_ConnectionInfo);
                TextView name = (TextView) act.findViewById(R.id.TextView_DataInfo);
                return mode.getText().toString().contains(act.getString(R.string.HomeView_ConnectingMode_DirectMode))
                        && name.getText().toString().equals("OFFICE-PC");
            }
        });
        // The agent must receive message 23 within 8 seconds. The short sleep gives the reply time
        // to come back, and an empty callback map then shows that no request is still waiting.
        assertTrue("heartbeat sent", pc.awaitReceived(23, 8000));
        Thread.sleep(500);
        assertTrue("heartbeat answered: no request left waiting", svc.getSequenceCallbackMap().isEmpty());
    }

    @Test
    public void wrongPasswordShowsTheAnswerAndKeepsNoAccount() throws Exception {
        // A rejected sign-in must show the one-button dialog, store no account and start no next
        // screen.
        AuthActivity auth = submitSignIn(EMAIL, "wrong");
        assertTrue(DialogOneButton.instance.isShowing());
        assertNull(SharedPreferenceUtil.getInstance().getAccount(app));
        assertNull(shadowOf(auth).getNextStartedActivity());
        // With no account and no running service, the exit menu on the PC screen must send the
        // user to AuthActivity and finish the screen.
        setServiceRunning(false); // no account, no service: leaving the PC screen goes to sign in
        withAgent = Robolectric.buildActivity(WithAgentActivity.class).setup();
        withAgent.get().functionExitMenuDialog();
        assertEquals(AuthActivity.class.getName(), shadowOf(withAgent.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(withAgent.get().isFinishing());
    }

    @Test
    public void noAgentSignedIn() throws Exception {
        final WithAgentActivity act = signInAndOpen();
        // With no agent signed in, the connection text must become the no-agent caption within 10
        // seconds, and the session must stay disconnected.
        await("no agent", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) act.findViewById(R.id.TextView_ConnectionInfo)).getText().toString()
                        .equals(act.getString(R.string.Home_NoAgent));
            }
        });
        assertFalse(svc.getSessionInformation().isConnect());
    }

    @Test
    public void twoAgentsAskWhichOneAndConnectToTheChoice() throws Exception {
        agent("PC-A");
        PcAgent b = agent("PC-B");
        signInAndOpen();
        await("choice dialog", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return DialogOneButton.instance != null && DialogOneButton.instance.isShowing();
            }
        });
        // The choice list must hold both agents. Tapping position 1 must connect to PC-B, checked
        // by comparing PC-B's uuid with the selected agent's strMac.
        ListView list = (ListView) DialogOneButton.instance.findViewById(R.id.ListView_DialogList);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);
        awaitConnected();
        assertEquals(b.getUuid(), svc.getSelectedAgentInfo().getStrMac());
        assertEquals("PC-B", svc.getSessionInformation().getPcName());
    }

    @Test
    public void theFirstAgentCanBeChosenAfterTheListComesAgain() throws Exception {
        PcAgent a = agent("PC-A");
        agent("PC-B");
        WithAgentActivity act = signInAndOpen();
        await("choice dialog", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return DialogOneButton.instance != null && DialogOneButton.instance.isShowing();
            }
        });
        // The agent list is delivered again while the choice dialog is open. Picking position 0
        // afterwards must still connect to PC-A.
        act.onMultipleAgentList(svc.getAgentInfoList()); // the service finds the agents again while the choice shows
        idle();
        ListView list = (ListView) DialogOneButton.instance.findViewById(R.id.ListView_DialogList);
        list.performItemClick(null, 0, 0);
        awaitConnected();
        assertEquals(a.getUuid(), svc.getSelectedAgentInfo().getStrMac());
    }

    @Test
    public void theScreenOpenedAgainWhileConnectedLeavesTheSessionAlone() throws Exception {
        PcAgent a = agent("PC-A");
        PcAgent b = agent("PC-B");
        WithAgentActivity act = signInAndOpen();
        await("choice dialog", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return DialogOneButton.instance != null && DialogOneButton.instance.isShowing();
            }
        });
        ((ListView) DialogOneButton.instance.findViewById(R.id.ListView_DialogList)).performItemClick(null, 1, 1);
        awaitConnected();
        assertEquals(b.getUuid(), svc.getSelectedAgentInfo().getStrMac());
        // Files are queued for PC-A, and then the screen is rebuilt with the same intent. The
        // session must stay on PC-B, keep the relay value 370 and keep a datagram timeout of 0,
        // which in Java means waiting with no limit.
        AutoSendingUtil.getInstance().setSendList(app, a.getUuid(), new ArrayList<FileItem>()); // files wait for PC-A
        Robolectric.buildActivity(WithAgentActivity.class, act.getIntent()).setup(); // binds to the service again
        idle();
        assertEquals(370, svc.isServerRelay());
        assertEquals(0, svc.getDatagramSocket().getSoTimeout());
        assertTrue(svc.getSessionInformation().isConnect());
        assertEquals(b.getUuid(), svc.getSelectedAgentInfo().getStrMac());
    }

    @Test
    public void unansweredHeartbeatFailsAndTheServiceReconnects() throws Exception {
        PcAgent pc = agent("OFFICE-PC");
        signInAndOpen();
        awaitConnected();
        // Once the agent stops answering, the sequence monitor must drop the session within 25
        // seconds. After answering resumes, the service must connect again.
        pc.setAnswering(false);
        await("the sequence monitor drops the session", 25000, new Callable<Boolean>() {
            public Boolean call() {
                return !svc.getSessionInformation().isConnect();
            }
        });
        pc.setAnswering(true);
        awaitConnected();
    }

    @Test
    public void anotherAgentLogsInAndAgentLogoutOrQuitDropsTheSession() throws Exception {
        PcAgent a = agent("PC-A");
        WithAgentActivity act = signInAndOpen();
        awaitConnected();
        final PcAgent b = agent("PC-B");
        // Each pass tests one event. Type 0 means PC-B signs in while PC-A is connected. Types 15
        // and 13 mean PC-B logs out or quits, which must drop the session and clear the selected
        // agent but keep the account, before PC-B signs in again. Every pass then accepts the
        // other-agent dialog and must end connected to PC-B within 20 seconds.
        for (int type : new int[] {0, 15, 13}) { // 0: PC-B logs in while PC-A is connected
            if (type != 0) {
                if (type == 15) b.sendLogout(); else b.sendQuit(); // both sign out of the web server first
                await("session dropped", 10000, new Callable<Boolean>() {
                    public Boolean call() {
                        return !svc.getSessionInformation().isConnect() && svc.getSelectedAgentInfo() == null;
                    }
                });
                assertEquals("the account stays", EMAIL, SharedPreferenceUtil.getInstance().getAccount(app));
                b.signIn(web.getBaseUrl(), EMAIL, PW);
            }
            act.onOtherAgentLogin(b.getUuid()); // nothing in this version calls it (the push that would is not here)
            assertTrue(DialogTwoButton.instance.isShowing());
            DialogTwoButton.instance.findViewById(R.id.Button_Ok).performClick();
            // Only on the first pass must the old agent receive message 60 after the switch;
            // stopping PC-A keeps later passes from falling back to it.
            if (type == 0) {
                assertTrue("the old agent got 60", a.awaitReceived(60, 8000));
                a.stop(); // else the service turns to PC-A when PC-B leaves
            }
            await("connected to PC-B", 20000, new Callable<Boolean>() {
                public Boolean call() {
                    return svc.getSessionInformation().isConnect() && "PC-B".equals(svc.getSessionInformation().getPcName());
                }
            });
        }
    }

    @Test
    public void userLogoutSends60AndClearsTheAccount() throws Exception {
        PcAgent pc = agent("OFFICE-PC");
        WithAgentActivity act = signInAndOpen();
        awaitConnected();
        // Opens the exit menu and picks logout. The agent must receive 60, the account must be
        // cleared within 5 seconds, and IntroActivity must be started with the logout extra set to
        // true.
        act.functionExitMenuDialog();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        menu.findViewById(R.id.logout_and_exit).performClick();
        idle();
        assertTrue("the agent got 60", pc.awaitReceived(60, 8000));
        await("account cleared", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return SharedPreferenceUtil.getInstance().getAccount(app) == null;
            }
        });
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("logout", false));
    }
}
