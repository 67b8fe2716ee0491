/*
 * Runs one parameterised test three times, once for each account event the PC agent can send, and
 * checks that each run ends the phone's session in the same way. Each run signs in and connects
 * through PcHarness and has the agent send its event. It then waits for the stored account to be
 * cleared, checks that IntroActivity was started with the event number as its flag, and waits for
 * BackgroundService to be stopped.
 */
package velvato.jiran.com.flyingfile.pc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import standin.PcAgent;
import velvato.jiran.com.flyingfile.pctransfer.WithAgentActivity;
import velvato.jiran.com.flyingfile.pctransfer.service.BackgroundService;
import velvato.jiran.com.flyingfile.util.SharedPreferenceUtil;
import velvato.jiran.com.velvato.activity.IntroActivity;

/** The PC says the password changed (17), the email changed (19), the account was dropped (21) -> logout with that flag. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PcAccountEventTest extends PcHarness {
    /**
     * The name pattern puts the event number in each run's name, so a failing run is reported as
     * type 17, 19 or 21.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "type {0}")
    public static List<Object[]> types() {
        return Arrays.asList(new Object[][] {{17}, {19}, {21}});
    }

    private final int type;

    public PcAccountEventTest(int type) {
        this.type = type;
    }

    @Test
    public void accountEventOnThePcLogsThePhoneOut() throws Exception {
        PcAgent pc = agent("OFFICE-PC");
        WithAgentActivity act = signInAndOpen();
        awaitConnected();
        PcAgent.Answer answer = type == 17 ? pc.sendPasswordChange() : type == 19 ? pc.sendEmailChange() : pc.sendDropAccount();
        // The agent's answer carries the event number plus one, so a 19 sent must come back as 20.
        assertEquals(type + 1, answer.type);
        await("logged out", 8000, new Callable<Boolean>() {
            public Boolean call() {
                return SharedPreferenceUtil.getInstance().getAccount(app) == null;
            }
        });
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(type, next.getIntExtra("flag", 0));
        assertTrue(next.getBooleanExtra("logout", false));
        await("service stopped", 8000, new Callable<Boolean>() {
            public Boolean call() {
                Intent stopped = shadowOf(app).getNextStoppedService();
                return stopped != null && BackgroundService.class.getName().equals(stopped.getComponent().getClassName());
            }
        });
    }
}
