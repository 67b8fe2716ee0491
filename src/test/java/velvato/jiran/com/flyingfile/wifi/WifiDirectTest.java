package velvato.jiran.com.flyingfile.wifi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

import velvato.jiran.com.flyingfile.dialog.FakeDialogActivity;
import velvato.jiran.com.flyingfile.dialog.WifiDirectOneButtonDialog;
import velvato.jiran.com.flyingfile.dialog.FileStorageTransfer;
import velvato.jiran.com.flyingfile.util.SharedPreferenceUtil;
import velvato.jiran.com.flyingfile.wifidirect.WifiDirectServiceManager;
import velvato.jiran.com.flyingfile.wifidirect.activity.WifiDirectActivity;
import velvato.jiran.com.flyingfile.wifidirect.model.WifiDirect;
import velvato.jiran.com.flyingfile.wifidirect.model.WifiDirectSocket;
import velvato.jiran.com.flyingfile.wifidirect.task.SocketClientService;
import velvato.jiran.com.flyingfile.wifidirect.task.SocketServerService;
import velvato.jiran.com.flyingfile.wifidirect.task.WifiDirectFileSender;
import velvato.jiran.com.velvato.R;
import velvato.jiran.com.velvato.activity.MainActivity;

// Wi-Fi Direct: peers, connect, and the two phones' handshake on TCP 10101 (127.0.0.1)
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiDirectTest.P2p.class)
public class WifiDirectTest {

    // the device's Wi-Fi P2P: discovery succeeds (or fails when asked), peers are the ones set here, connect is recorded
    @Implements(WifiP2pManager.class)
    public static class P2p extends ShadowWifiP2pManager {
        /**
         * Returned by requestPeers; tests add devices with update and tearDown replaces it with an
         * empty list.
         */
        static WifiP2pDeviceList peers = new WifiP2pDeviceList();
        /**
         * Address of the last connect call; null means nothing was connected since tearDown.
         */
        static String connectedTo;
        /**
         * Counts discoverPeers calls. tearDown does not reset it, so tests compare counts before
         * and after rather than absolute values.
         */
        static int discoveries;
        static boolean discoveryFails;

        /**
         * Counts the call, then answers the listener at once on the caller's thread, with ERROR
         * when discoveryFails is set.
         */
        @Implementation
        protected void discoverPeers(Channel c, ActionListener l) {
            discoveries++;
            if (discoveryFails) l.onFailure(WifiP2pManager.ERROR); else l.onSuccess();
        }
        @Implementation
        protected void requestPeers(Channel c, PeerListListener l) { l.onPeersAvailable(peers); }
        /**
         * Records the target address and reports success immediately; no connection-changed
         * broadcast follows.
         */
        @Implementation
        protected void connect(Channel c, WifiP2pConfig config, ActionListener l) { connectedTo = config.deviceAddress; l.onSuccess(); }
        /**
         * Both do nothing and never call their listener back.
         */
        @Implementation
        protected void cancelConnect(Channel c, ActionListener l) { }
        @Implementation
        protected void stopPeerDiscovery(Channel c, ActionListener l) { }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        // Cleared because the busy-peer test sets it and the flag would change the next test's
        // hello.
        FileStorageTransfer.getInstance().setUseFileTransfer(false);
        servicesEnded();
        P2p.peers = new WifiP2pDeviceList();
        P2p.connectedTo = null;
        P2p.discoveryFails = false;
    }

    @Test
    public void aFailingDiscoveryStopsRetryingOnceTheScreenCloses() throws Exception {
        // Every discovery fails, so the screen keeps trying while it is open.
        P2p.discoveryFails = true;
        WifiDirectActivity activity = Robolectric.buildActivity(WifiDirectActivity.class).setup().get();
        waitUntil(new Cond() { public boolean ok() { return P2p.discoveries > 0; } });
        // After closing and a short settle, the count is taken; 3.5 seconds later it must be
        // unchanged, so no retry outlives the screen.
        activity.onBackPressed();
        Thread.sleep(100);
        int tries = P2p.discoveries;
        Thread.sleep(3500);
        assertEquals(tries, P2p.discoveries);
    }

    @Test
    public void theOneButtonDialogTellsItsListenerWhenOkClosesIt() {
        // A one-element array lets the anonymous listener count calls.
        final int[] closed = {0};
        WifiDirectOneButtonDialog dialog = new WifiDirectOneButtonDialog(Robolectric.buildActivity(MainActivity.class).setup().get(),
                "Wi-Fi Direct", "done", new WifiDirectOneButtonDialog.WifiDirectOneButtonDialogListner() {
                    public void onOneClose() { closed[0]++; }
                });
        dialog.show();
        assertEquals(0, closed[0]);
        dialog.findViewById(R.id.Button_Ok).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, closed[0]);
    }

    @Test
    public void peersShowWithTheirStateAndATapConnects() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main screen's button must start WifiDirectActivity; the recorded intent is then used
        // to build that activity.
        main.findViewById(R.id.main_wifidirect_btn).performClick();
        Intent route = shadowOf(main).getNextStartedActivity();
        assertEquals(WifiDirectActivity.class.getName(), route.getComponent().getClassName());
        WifiDirectActivity activity = Robolectric.buildActivity(WifiDirectActivity.class, route).setup().get();
        waitUntil(new Cond() { public boolean ok() { return P2p.discoveries > 0; } });

        // One peer AVAILABLE and one INVITED, to check both row layouts.
        P2p.peers.update(device("Galaxy", "02:00:00:00:00:01", WifiP2pDevice.AVAILABLE));
        P2p.peers.update(device("Pixel", "02:00:00:00:00:02", WifiP2pDevice.INVITED));
        // Sending the peers-changed broadcast must make the activity ask for peers, which the
        // shadow answers with the two devices above.
        activity.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        idle();

        ListView list = (ListView) activity.findViewById(R.id.ListView_Available_Device);
        assertEquals(View.GONE, activity.findViewById(R.id.LinearLayout_WaitDevice).getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        // Adapter order is not assumed: the available peer's index is found by name and the other
        // one is 1 - galaxy.
        int galaxy = ((WifiP2pDevice) list.getAdapter().getItem(0)).deviceName.equals("Galaxy") ? 0 : 1;
        View row = list.getAdapter().getView(galaxy, null, list);
        assertEquals("Galaxy", ((TextView) row.findViewById(R.id.TextView_Peer)).getText().toString());
        assertEquals("Available", ((TextView) row.findViewById(R.id.TextView_Status)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.Button_CancelConnect).getVisibility());
        row = list.getAdapter().getView(1 - galaxy, null, list);
        assertEquals("Please wait…", ((TextView) row.findViewById(R.id.TextView_Status)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.Button_CancelConnect).getVisibility());

        // a peer already invited is not connected again; the available one is
        list.performItemClick(null, 1 - galaxy, 0);
        // Clicking the invited peer must not reach connect, so connectedTo stays null.
        assertNull(P2p.connectedTo);
        list.performItemClick(null, galaxy, 0);
        assertEquals("02:00:00:00:00:01", P2p.connectedTo);
        // The disconnect preference must be false after a connect.
        assertFalse(SharedPreferenceUtil.getInstance().getWiFiDirectDisConnect(activity));
    }

    @Test
    public void groupOwnerAndClientShakeHandsAndOpenTheFileScreen() throws Exception {
        // This phone's own device, whose name and address the services send in their messages.
        WifiDirect.setP2pDev(device("Phone", "02:00:00:00:00:0a", WifiP2pDevice.CONNECTED));
        connectBothWays();
        // the file screen opens on either side
        waitUntil(new Cond() { public boolean ok() { return count(startedActivities(), MainActivity.class, -1) == 2; } });
        // Each side also starts FakeDialogActivity with flag 2.
        assertEquals(2, count(started, FakeDialogActivity.class, 2));
        assertTrue(WifiDirectSocket.getInstance().isConnecting());
        assertEquals("Phone", WifiDirect.getStrOtherDeviceName());
        assertEquals("02:00:00:00:00:0a", WifiDirect.getStrOtherDeviceAddress());

        // each side holds the other's name and address: the group owner against a client "Tab"
        servicesEnded();
        // The test now plays a client named "Tab" that is not sending files ('F').
        startService(groupOwnerIntent());
        Socket client = connectTo10101();
        hello(client, "Tab", "02:00:00:00:00:0b", 'F');
        DataInputStream in = new DataInputStream(client.getInputStream());
        // The group owner replies 'h', then its name and address each as an int length and bytes,
        // then 'F', the version byte and the encryption flag.
        assertEquals('h', in.read());
        // hello sends the char count as the length, which matches the byte count only for
        // single-byte names such as these.
        assertEquals("Phone", new String(readBytes(in, in.readInt())));
        assertEquals("02:00:00:00:00:0a", new String(readBytes(in, in.readInt())));
        assertEquals('F', in.read());
        assertEquals(1, in.read());   // the manifest's versionCode
        assertEquals('F', in.read());  // no encryption set
        assertEquals("Tab", WifiDirect.getStrOtherDeviceName());
        assertEquals("02:00:00:00:00:0b", WifiDirect.getStrOtherDeviceAddress());
        client.close();

        // ... and the client against a group owner "Host" answering through WifiDirectFileSender
        servicesEnded();
        // The test plays the group owner: it listens before the client starts, so the client's
        // connect finds it, and the 20-second accept timeout fails the test instead of hanging.
        ServerSocket host = new ServerSocket(SocketServerService.SOCKET_PORT);
        host.setSoTimeout(20000);
        startService(clientIntent());
        Socket peer = host.accept();
        in = new DataInputStream(peer.getInputStream());
        // The client's message has the same layout that hello writes, opening with 'n'.
        assertEquals('n', in.read());
        assertEquals("Phone", new String(readBytes(in, in.readInt())));
        assertEquals("02:00:00:00:00:0a", new String(readBytes(in, in.readInt())));
        assertEquals('F', in.read());
        assertEquals(1, in.read());
        // Answers through the app's own sender with the name "Host" and its address.
        WifiDirectFileSender.getInstance().sendTypeIsHost(peer, "Host", "02:00:00:00:00:0c", false, 1, true);
        // The client service ends once the handshake is done; the checks after it read the peer it
        // stored.
        waitUntil(new Cond() { public boolean ok() { return !SocketClientService.isRunning; } });
        assertEquals("Host", WifiDirect.getStrOtherDeviceName());
        assertEquals("02:00:00:00:00:0c", WifiDirect.getStrOtherDeviceAddress());
        assertTrue(WifiDirectSocket.getInstance().isConnecting());
        peer.close();
        host.close();
    }

    @Test
    public void aBusyPeerEndsWithTheMessageAndNoSocket() throws Exception {
        WifiDirect.setP2pDev(device("Phone", "02:00:00:00:00:0a", WifiP2pDevice.CONNECTED));
        // the client phone is sending files: its hello says 'T' and it ends
        FileStorageTransfer.getInstance().setUseFileTransfer(true);
        // Acts as group owner to read the busy client's message.
        ServerSocket host = new ServerSocket(SocketServerService.SOCKET_PORT);
        host.setSoTimeout(20000);
        startService(clientIntent());
        DataInputStream in = new DataInputStream(host.accept().getInputStream());
        // Skips 'n' and the length-prefixed name and address to reach the flag.
        in.read();
        readBytes(in, in.readInt());
        readBytes(in, in.readInt());
        assertEquals('T', in.read());
        in.read();
        assertEquals(-1, in.read());   // no answer awaited: the client closed
        host.close();
        // The client service must end without waiting for an answer.
        waitUntil(new Cond() { public boolean ok() { return !SocketClientService.isRunning; } });

        // the group owner told by a busy client: the message, and the server ends
        startService(groupOwnerIntent());
        Socket client = connectTo10101();
        hello(client, "Tab", "02:00:00:00:00:0b", 'T');
        // The server must end after a busy client's message.
        waitUntil(new Cond() { public boolean ok() { return !SocketServerService.isRunning; } });
        client.close();
        startedActivities();
        assertEquals(2, count(started, FakeDialogActivity.class, 1));   // the message, on either side
        assertEquals(0, count(started, MainActivity.class, -1));
        assertFalse(WifiDirectSocket.getInstance().isConnecting());
    }

    @Test
    public void aTakenPortEndsTheServerAndALaterStartServes() throws Exception {
        WifiDirect.setP2pDev(device("Phone", "02:00:00:00:00:0a", WifiP2pDevice.CONNECTED));
        // Holds the port so the first server start cannot listen.
        ServerSocket taken = new ServerSocket(SocketServerService.SOCKET_PORT);
        startService(groupOwnerIntent());
        Thread.sleep(1000); // the server fails to listen
        // Once the port is free, a new start must listen and answer 'h'.
        taken.close();
        startService(groupOwnerIntent());
        Socket client = connectTo10101();
        hello(client, "Tab", "02:00:00:00:00:0b", 'F');
        assertEquals('h', client.getInputStream().read());
        client.close();
    }

    /**
     * Writes a client's message: 'n', name length and bytes, address length and bytes, the flag as
     * one byte, then the version 1.
     */
    private static void hello(Socket socket, String name, String address, char flag) throws Exception {
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        out.write('n');
        out.writeInt(name.length());
        out.write(name.getBytes());
        out.writeInt(address.length());
        out.write(address.getBytes());
        out.write(flag);
        out.write(1);
    }

    /**
     * Stops every service through the manager and waits until neither service reports running, so
     * the next step starts from a free port.
     */
    private void servicesEnded() throws Exception {
        WifiDirectServiceManager.getInstance().finishAllService(app);
        waitUntil(new Cond() { public boolean ok() { return !SocketServerService.isRunning && !SocketClientService.isRunning; } });
    }

    // WifiDirectActivity gets the connection info of the group owner, then of the client, and starts their services
    private void connectBothWays() throws Exception {
        WifiDirectActivity activity = Robolectric.buildActivity(WifiDirectActivity.class).setup().get();
        // The group owner's info comes first and must start SocketServerService; it is started by
        // hand and waited for before the client info, so the client has a listener to reach.
        activity.onConnectionInfoAvailable(info(true));
        Intent server = shadowOf(app).getNextStartedService();
        assertEquals(SocketServerService.class.getName(), server.getComponent().getClassName());
        startService(server);
        waitUntil(new Cond() { public boolean ok() { return SocketServerService.isRunning; } });
        activity.onConnectionInfoAvailable(info(false));   // waits 1 s, as on the phone
        Intent client = shadowOf(app).getNextStartedService();
        assertEquals(SocketClientService.class.getName(), client.getComponent().getClassName());
        // The client must receive the group owner's address from the info, here 127.0.0.1.
        assertEquals("127.0.0.1", client.getStringExtra(SocketClientService.EXTRAS_GROUP_OWNER_ADDRESS));
        startService(client);
    }

    /**
     * Builds the intent the activity would send, so the services can be started without it.
     */
    private Intent groupOwnerIntent() {
        return new Intent(app, SocketServerService.class).setAction(SocketServerService.ACTION_SERVER);
    }

    private Intent clientIntent() {
        return new Intent(app, SocketClientService.class).setAction(SocketClientService.ACTION_CLIENT).putExtra(SocketClientService.EXTRAS_GROUP_OWNER_ADDRESS, "127.0.0.1");
    }

    @SuppressWarnings("unchecked")
    private static void startService(Intent intent) throws Exception {
        // The cast assumes the intent names a Service class; create then startCommand(0, 1) runs
        // onCreate and onStartCommand with flags 0 and start id 1.
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        Robolectric.buildService(cls, intent).create().startCommand(0, 1);
    }

    /**
     * Retries on refusal, since the service may not be listening yet right after it starts: up to
     * 102 tries 50 ms apart, about five seconds, before rethrowing.
     */
    private static Socket connectTo10101() throws Exception {
        for (int i = 0; ; i++) {
            try {
                return new Socket("127.0.0.1", SocketServerService.SOCKET_PORT);
            } catch (java.net.ConnectException e) {
                if (i > 100) throw e;
                Thread.sleep(50);
            }
        }
    }

    /**
     * Gathers activity starts across drains; JUnit makes a new test instance for each test, so it
     * starts empty in each one.
     */
    private final List<Intent> started = new ArrayList<Intent>();

    /**
     * Idles first so starts posted to the main looper are recorded, then moves every recorded
     * start into started.
     */
    private List<Intent> startedActivities() {
        idle();
        Intent i;
        while ((i = shadowOf(app).getNextStartedActivity()) != null) started.add(i);
        return started;
    }

    /**
     * A negative flag ignores the extra; otherwise an intent without "flag" counts as 0.
     */
    private static int count(List<Intent> intents, Class<?> cls, int flag) {
        int n = 0;
        for (Intent i : intents)
            if (i.getComponent().getClassName().equals(cls.getName()) && (flag < 0 || i.getIntExtra("flag", 0) == flag)) n++;
        return n;
    }

    /**
     * A formed group whose owner address is loopback, so the client service connects to a local
     * socket.
     */
    private static WifiP2pInfo info(boolean isGroupOwner) throws Exception {
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = isGroupOwner;
        info.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
        return info;
    }

    private static WifiP2pDevice device(String name, String address, int status) {
        WifiP2pDevice d = new WifiP2pDevice();
        d.deviceName = name;
        d.deviceAddress = address;
        d.status = status;
        return d;
    }

    /**
     * readFully blocks until len bytes arrive or throws EOFException if the stream ends first.
     */
    private static byte[] readBytes(DataInputStream in, int len) throws Exception {
        byte[] b = new byte[len];
        in.readFully(b);
        return b;
    }

    interface Cond { boolean ok() throws Exception; }

    /**
     * Fails with "timed out" after 20 seconds. Each round idles the main looper so work posted by
     * the services runs, and a last idle runs whatever the final check posted.
     */
    private static void waitUntil(Cond c) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!c.ok()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
