/*
 * Repeats the transfer checks with the agent marked as being on another network, so the phone
 * reaches it through a Relay on port 8080. relayedAgent wires the relay into both the web server
 * and the agent, and stopRelay closes it after each test. One test moves a file each way and
 * checks that the relay carried both. The other sets a small capacity and expects the download to
 * be refused.
 */
package velvato.jiran.com.flyingfile.pc;

import static org.junit.Assert.*;

import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PcAgent;
import standin.Relay;
import velvato.jiran.com.flyingfile.pctransfer.WithAgentActivity;
import velvato.jiran.com.flyingfile.util.FileTransferUtil;
import velvato.jiran.com.velvato.MyApplication;
import velvato.jiran.com.velvato.R;

/** The agent on another network -> everything through the relay (port 8080, as the phone has it). */
@RunWith(RobolectricTestRunner.class)
public class PcRelayTest extends PcHarness {
    private Relay relay;

    PcAgent relayedAgent() throws Exception {
        relay = new Relay(8080);
        relay.start();
        // Both sides learn about the relay before the agent signs in, and the agent is marked as
        // being on another network only after sign-in, by its uuid.
        web.setRelay(relay);
        PcAgent pc = new PcAgent("HOME-PC", new File(tmp, "home"));
        pc.setRelay("127.0.0.1", 8080);
        pc.signIn(web.getBaseUrl(), EMAIL, PW);
        agents.add(pc);
        web.setOtherNetwork(pc.getUuid(), true);
        return pc;
    }

    @After
    public void stopRelay() {
        // JUnit runs this before PcHarness.stopHarness, and the null check covers a test that
        // never built a relay.
        if (relay != null) relay.stop();
    }

    @Test
    public void throughTheRelayBrowseDownloadAndSend() throws Exception {
        final PcAgent pc = relayedAgent();
        Files.write(new File(pc.getFolder(), "pc.bin").toPath(), PcTransferTest.bytes(250000, 7));
        final File recv = new File(MyApplication.getInstance().getReceivedStorage(app));
        Files.write(new File(recv, "phone.bin").toPath(), PcTransferTest.bytes(150000, 8));
        final WithAgentActivity act = signInAndOpen();
        awaitConnected();
        // A relayed session reports 372, where a direct one reports 370.
        assertEquals(372, svc.getSessionInformation().getMessageParam().isServerrelay());
        await("home tab in server mode with the data use", 10000, new Callable<Boolean>() {
            public Boolean call() {
                String mode = ((TextView) act.findViewById(R.id.TextView_ConnectionInfo)).getText().toString();
                String data = ((TextView) act.findViewById(R.id.TextView_DataInfo)).getText().toString();
                // Server mode also shows data use, so the tab must mention MB.
                return mode.contains(act.getString(R.string.HomeView_ConnectingMode_ServerMode)) && data.contains("MB");
            }
        });

        PcTransferTest.awaitList(act, "pc.bin");
        PcTransferTest.tap(act, "pc.bin", R.id.ImageButton_FileCheck);
        act.findViewById(R.id.Button_Download).performClick();
        await("downloaded through the relay", 20000, new Callable<Boolean>() {
            public Boolean call() {
                return new File(recv, "pc.bin").length() == 250000;
            }
        });
        Thread.sleep(300);
        assertArrayEquals(PcTransferTest.bytes(250000, 7), Files.readAllBytes(new File(recv, "pc.bin").toPath()));

        PcTransferTest.tickOnPhoneTab(act, "phone.bin");
        act.findViewById(R.id.Button_Send).performClick();
        await("sent through the relay", 20000, new Callable<Boolean>() {
            public Boolean call() {
                return new File(pc.getFolder(), "phone.bin").length() == 150000;
            }
        });
        Thread.sleep(300);
        assertArrayEquals(PcTransferTest.bytes(150000, 8), Files.readAllBytes(new File(pc.getFolder(), "phone.bin").toPath()));
        // Both files crossed the relay, and 250000 bytes down plus 150000 bytes up gives the
        // 400000 lower bound.
        assertTrue(relay.getRelayedBytes() >= 400000);
    }

    @Test
    public void aTransferPastTheCapacityIsRefused() throws Exception {
        PcAgent pc = relayedAgent();
        // A capacity of 100000 bytes is less than the 250000-byte file, so the download must stop
        // at the capacity dialog.
        web.setCapacity(EMAIL, 100000);
        Files.write(new File(pc.getFolder(), "pc.bin").toPath(), PcTransferTest.bytes(250000, 7));
        WithAgentActivity act = signInAndOpen();
        awaitConnected();
        PcTransferTest.awaitList(act, "pc.bin");
        PcTransferTest.tap(act, "pc.bin", R.id.ImageButton_FileCheck);
        act.findViewById(R.id.Button_Download).performClick();
        await("capacity dialog", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return FileTransferUtil.getInstance().getDlg_Custom() != null && FileTransferUtil.getInstance().getDlg_Custom().isShowing();
            }
        });
        // The agent must not get the 105 that downloadTwoFiles sees after a download.
        assertFalse(pc.getReceivedTypes().contains(105));
    }
}
