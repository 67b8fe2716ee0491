/*
 * End-to-end send tests. Each one ticks files in MainActivity at a send folder, opens
 * FileIDActivity, and reads the File ID from its FileTransferDialog. A local FileIdServer plays
 * the relay: the test asks it for the file list, and in the relay test downloads the bytes through
 * it. In the direct test, the test connects to the phone's advertised address and port over TCP.
 * Other tests cover cancelling, empty or folder selections, and the picture tab. The static
 * helpers poll with a deadline while idling the Robolectric main looper, and FileIdReceiveTest
 * reuses them.
 */
package velvato.jiran.com.flyingfile.fileid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.FileIdServer;
import velvato.jiran.com.flyingfile.FlyingFileConst;
import velvato.jiran.com.flyingfile.dialog.DialogOneButton;
import velvato.jiran.com.flyingfile.dialog.FileTransferDialog;
import velvato.jiran.com.velvato.MyApplication;
import velvato.jiran.com.velvato.R;
import velvato.jiran.com.velvato.activity.MainActivity;

/** Send the ticked files by File ID, through the relay host or straight over TCP. */
@RunWith(RobolectricTestRunner.class)
public class FileIdSendTest {

    private FileIdServer server;
    private File dir;
    private byte[] big;
    private byte[] small;

    @Before
    public void setUp() throws Exception {
        server = new FileIdServer(0);
        server.start();
        // This static field points the app's requests at this server; each setUp sets it again.
        FlyingFileConst.URL_SSL_DOMAIN = server.getBaseUrl();
        MainActivity.path = null;
        dir = new File(MyApplication.getInstance().getDefaultStorage(), "send");
        dir.mkdirs();
        // 716,817 bytes from a fixed seed, so every run sends the same data.
        big = new byte[700 * 1024 + 17];
        new Random(3).nextBytes(big);
        small = "small file".getBytes("UTF-8");
        write(new File(dir, "a.bin"), big);
        write(new File(dir, "b.txt"), small);
        // A folder in the listing, used by the folder-rejection test.
        new File(dir, "sub").mkdirs();
    }

    @After
    public void tearDown() {
        velvato.jiran.com.flyingfile.receiver.NetworkChangeReceiver.setChangeListener(null);   // static: no stale screen for later tests
        server.stop();
    }

    @Test
    public void tickedFilesGoThroughTheRelayToAReceiverOfTheId() throws Exception {
        openSender("a.bin", "b.txt");
        FileTransferDialog dialog = shownDialog();
        // idOf also checks that the shown ID is the one the server last issued.
        String id = idOf(dialog);
        // filelist/<id> answers what a receiver would see: Success and one info entry per ticked
        // file.
        JSONObject list = post("filelist/" + id, "");
        assertEquals("Success", list.get("Result"));
        assertEquals(2, ((java.util.List<?>) list.get("info")).size());

        // the receiver asks the relay for the bytes; the phone sees it on touch/<id> and uploads
        ExecutorService pool = Executors.newSingleThreadExecutor();
        // The download blocks until the phone uploads, so it runs on another thread while this one
        // keeps idling the main looper in waitFor.
        Future<byte[]> got = pool.submit(new Callable<byte[]>() {
            public byte[] call() throws Exception {
                HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + "multifiledownload/" + server.getLastId()).openConnection();
                c.setDoOutput(true);
                // The request body is a form with an empty myemail value.
                c.getOutputStream().write("myemail=".getBytes());
                return readAll(c.getInputStream());
            }
        });
        waitFor(got);
        // The body is both files back to back, a.bin then b.txt, in the sorted row order they were
        // ticked in.
        assertArrayEquals(concat(big, small), got.get());
        waitUntil(dialog, true);
        assertTrue(dialog.isSuccess());
        // The title shows the relay transfer mode.
        assertEquals(getString(R.string.HomeView_ConnectingMode_Server_TransferMode),
                ((TextView) dialog.findViewById(R.id.TextView_Title)).getText().toString());
        pool.shutdown();
    }

    @Test
    public void aReceiverOnThePhonesPortGetsTheFilesWithNoRelay() throws Exception {
        phoneOnWifiAtLoopback();
        openSender("a.bin", "b.txt");
        FileTransferDialog dialog = shownDialog();
        String id = idOf(dialog);
        final JSONObject list = post("filelist/" + id, "");
        // The address comes from the DHCP info set by phoneOnWifiAtLoopback.
        assertEquals("127.0.0.1", list.get("address"));
        ExecutorService pool = Executors.newSingleThreadExecutor();
        Future<byte[]> got = pool.submit(new Callable<byte[]>() {
            public byte[] call() throws Exception {
                // The port arrives as a JSON string, hence parseInt.
                Socket s = new Socket((String) list.get("address"), Integer.parseInt((String) list.get("port")));
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                out.writeInt(0);        // no skip list
                out.writeByte(1);       // android
                out.flush();
                DataInputStream in = new DataInputStream(s.getInputStream());
                assertEquals(0, in.readByte());     // not encrypted
                // Reading exactly the two sizes and matching concat shows the file bodies follow
                // the flag byte with nothing between them.
                byte[] all = new byte[big.length + small.length];
                in.readFully(all);
                s.close();
                return all;
            }
        });
        waitFor(got);
        assertArrayEquals(concat(big, small), got.get());
        waitUntil(dialog, true);
        assertTrue(dialog.isSuccess());
        // The direct-mode title marks that no relay was used.
        assertEquals(getString(R.string.HomeView_ConnectingMode_Direct_TransferMode),
                ((TextView) dialog.findViewById(R.id.TextView_Title)).getText().toString());
        pool.shutdown();
    }

    @Test
    public void cancelWhileWaitingRemovesTheId() throws Exception {
        openSender("b.txt");
        FileTransferDialog dialog = shownDialog();
        String id = idOf(dialog);
        // The ID stays registered with the server while the sender waits.
        assertTrue(server.hasId(id));
        dialog.findViewById(R.id.Button_Cancel).performClick();
        long end = System.currentTimeMillis() + 10000;
        // Removal happens asynchronously after the cancel click, so the test polls with a 10
        // second limit.
        while (server.hasId(id) && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(50);
        }
        assertFalse(server.hasId(id));
        // A removed ID lists as Fail, which is what a late receiver would get.
        assertEquals("Fail", post("filelist/" + id, "").get("Result"));
    }

    @Test
    public void noFilesOrAFolderShowTheirDialogs() throws Exception {
        // No names means nothing is ticked, so FileIDActivity gets an empty list.
        openSender();
        long end = System.currentTimeMillis() + 10000;
        // The empty-list message arrives through the main looper, so the test polls for it.
        while (DialogOneButton.instance == null && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(50);
        }
        assertEquals("Invalid file list.", contents(DialogOneButton.instance));
        DialogOneButton.instance.dismiss();

        // openSender asserts two items here, so the checked folder does reach FileIDActivity,
        // whose folder message shows at once.
        openSender("sub", "b.txt");
        assertEquals(getString(R.string.Dialog_FileID_NoSupportFolder), contents(DialogOneButton.instance));
        // Neither rejected selection registered an ID with the server.
        assertNull(server.getLastId());
    }

    @Test
    public void thePictureTabFindsPicturesAndOpensOne() throws Exception {
        // p.jpg is the only file with a picture extension in the folder, so the tab should list
        // exactly one row.
        write(new File(dir, "p.jpg"), small);
        Activity act = openSender("b.txt");
        FileTransferDialog sending = shownDialog();
        act.findViewById(1).performClick();     // CategoryTabFragment: tab 1, pictures
        // The tab's ListView is the first child of recycle_upload.
        ListView rows = (ListView) ((android.view.ViewGroup) act.findViewById(R.id.recycle_upload)).getChildAt(0);
        long end = System.currentTimeMillis() + 10000;
        // The picture search fills the adapter later, so the test waits for at least one row.
        while (rows.getAdapter().getCount() == 0 && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(50);
        }
        assertEquals(1, rows.getAdapter().getCount());
        // The path caption switches to the category caption carrying the picture tab's name.
        assertEquals(String.format(getString(R.string.FileView_Category_Caption), getString(R.string.MtoM_Tab_Caption_Picture)),
                ((TextView) act.findViewById(R.id.TextView_Path)).getText().toString());
        ((android.view.ViewGroup) rows.getAdapter().getView(0, null, rows)).getChildAt(0).performClick();
        Intent gallery = shadowOf(act).getNextStartedActivity();
        assertEquals(velvato.jiran.com.flyingfile.fileid.activity.DetailGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        // The position extra indexes DetailGalleryActivity.data, which must hold p.jpg there; -1
        // marks a missing extra.
        assertEquals("p.jpg", velvato.jiran.com.flyingfile.fileid.activity.DetailGalleryActivity.data.get(gallery.getIntExtra("position", -1)).getName());
        sending.findViewById(R.id.Button_Cancel).performClick();    // no one will receive: stop waiting
    }

    // MainActivity with the named files ticked -> "send by File ID" -> FileIDActivity; the newest dialog
    private Activity openSender(String... names) {
        // MainActivity reads this static path when it builds its list.
        MainActivity.path = dir.getAbsolutePath();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView lv = (ListView) main.findViewById(R.id.main_list);
        for (int i = 0; i < lv.getCount(); i++) {
            // Folder rows end in a separator, and stripping it lets sub match its row.
            String row = lv.getItemAtPosition(i).toString().replace(File.separator, "");
            for (String n : names) {
                if (row.equals(n)) lv.setItemChecked(i, true);
            }
        }
        main.findViewById(R.id.main_fileid_send_btn).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(FileIDActivity.class.getName(), next.getComponent().getClassName());
        // Every named row was found and ticked, folders included.
        assertEquals(names.length, FileIDActivity.selectSendFileIDList.size());
        Activity act = Robolectric.buildActivity(FileIDActivity.class, next).setup().get();
        // Runs what FileIDActivity queued on the main looper during setup.
        idle();
        return act;
    }

    static FileTransferDialog shownDialog() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Polls up to 10 seconds, idling the looper every 50 ms, until the most recent dialog is a
        // FileTransferDialog.
        while (!(ShadowDialog.getLatestDialog() instanceof FileTransferDialog) && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(50);
        }
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof FileTransferDialog);
        return (FileTransferDialog) d;
    }

    private String idOf(FileTransferDialog d) {
        String id = ((TextView) d.findViewById(R.id.TextView_FileID)).getText().toString();
        assertEquals(server.getLastId(), id);
        return id;
    }

    private String getString(int id) {
        return MyApplication.getInstance().getString(id);
    }

    static String contents(Dialog d) {
        return ((TextView) d.findViewById(R.id.TextView_Contents)).getText().toString();
    }

    /**
     * Waits up to 20 seconds for the dialog's finish state to equal finished, then asserts it.
     */
    static void waitUntil(FileTransferDialog dialog, boolean finished) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (dialog.isFinish() != finished && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(50);
        }
        assertEquals(finished, dialog.isFinish());
    }

    static void waitFor(Future<?> f) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!f.isDone() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(50);
        }
        // get rethrows what the callable threw, wrapped in ExecutionException, or times out after
        // one second if the task never finished.
        f.get(1, TimeUnit.SECONDS);
    }

    // the phone is on Wi-Fi with this machine's address, so a receiver here can reach its port
    static void phoneOnWifiAtLoopback() {
        android.content.Context ctx = MyApplication.getInstance();
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) ctx.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo wifi = org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED);
        // Wi-Fi is both the active network and the Wi-Fi entry, and mobile is null, so the app
        // reports the DHCP address below as its own.
        shadowOf(cm).setActiveNetworkInfo(wifi);
        shadowOf(cm).setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(android.net.ConnectivityManager.TYPE_MOBILE, null);
        android.net.DhcpInfo dhcp = new android.net.DhcpInfo();
        dhcp.ipAddress = 0x0100007f;    // 127.0.0.1
        shadowOf((android.net.wifi.WifiManager) ctx.getSystemService(android.content.Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    static void idle() {
        // Runs every task queued on the paused main looper; app callbacks posted there only run
        // when a test calls this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
        c.setDoOutput(true);
        OutputStream out = c.getOutputStream();
        out.write(form.getBytes("UTF-8"));
        out.close();
        // Every reply from the server is parsed as one JSON object.
        return (JSONObject) new JSONParser().parse(new String(readAll(c.getInputStream()), "UTF-8"));
    }

    static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        // Reads until end of stream in 64 KiB steps, then closes the stream.
        for (int r; (r = in.read(buf)) >= 0; ) b.write(buf, 0, r);
        in.close();
        return b.toByteArray();
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] all = new byte[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        // b starts right after a, at offset a.length.
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    static void write(File f, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
    }
}
