/*
 * Runs a whole File ID transfer inside Robolectric. The sending side, FileIDActivity, uploads two
 * files to a local FileIdServer, and the receiving side, FileIDOriActivity, is opened from
 * MainActivity and downloads them by the shown ID. Cases cover the relay path, the direct path and
 * resuming a partial file. They also cover an empty or unknown ID, keeping the typed ID across
 * recreation, and an https server URL that must be reached over TLS. Helper methods build the
 * screens and poll dialogs against fixed deadlines, using polling helpers statically imported from
 * FileIdSendTest.
 */
package velvato.jiran.com.flyingfile.fileid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static velvato.jiran.com.flyingfile.fileid.FileIdSendTest.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.FileIdServer;
import velvato.jiran.com.flyingfile.FlyingFileConst;
import velvato.jiran.com.flyingfile.dialog.DialogOneButton;
import velvato.jiran.com.flyingfile.dialog.DialogTwoButton;
import velvato.jiran.com.flyingfile.dialog.FileTransferDialog;
import velvato.jiran.com.velvato.MyApplication;
import velvato.jiran.com.velvato.R;
import velvato.jiran.com.velvato.activity.MainActivity;
import velvato.jiran.com.velvato.data.FileItem;

/** Receive by File ID in FileIDOriActivity, what the send job's code sends. */
@RunWith(RobolectricTestRunner.class)
public class FileIdReceiveTest {

    private FileIdServer server;
    private File dir;
    private File received;
    private byte[] big;
    private byte[] small;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port. URL_SSL_DOMAIN is then pointed at that server
        // so the app's requests reach it.
        server = new FileIdServer(0);
        server.start();
        FlyingFileConst.URL_SSL_DOMAIN = server.getBaseUrl();
        // The one- and two-button dialog singletons and MainActivity.path are static. Clearing
        // them keeps one test's dialogs from satisfying another test's null checks.
        DialogOneButton.instance = null;
        DialogTwoButton.instance = null;
        MainActivity.path = null;
        dir = new File(MyApplication.getInstance().getDefaultStorage(), "send");
        dir.mkdirs();
        // 600 KiB plus 5 bytes, so the file does not end on a 1024-byte boundary. The second file
        // is a short UTF-8 text.
        big = new byte[600 * 1024 + 5];
        new Random(7).nextBytes(big);
        small = "second file".getBytes("UTF-8");
        write(new File(dir, "a.bin"), big);
        write(new File(dir, "b.txt"), small);
        // The same folder the download fragment lists by default, so the assertions read exactly
        // what the receiver wrote.
        received = new File(MyApplication.getInstance().getReceivedStorage(MyApplication.getInstance()));
    }

    @After
    public void tearDown() {
        velvato.jiran.com.flyingfile.receiver.NetworkChangeReceiver.setChangeListener(null);   // static: no stale screen for later tests
        server.stop();
    }

    @Test
    public void filesSentByIdArriveThroughTheRelay() throws Exception {
        noReachableAddress();
        FileTransferDialog receiving = receive(send());
        waitUntil(receiving, true);
        assertTrue(receiving.isSuccess());
        assertEquals(MyApplication.getInstance().getString(R.string.HomeView_ConnectingMode_Server_TransferMode), title(receiving));
        assertReceivedWhole();
    }

    @Test
    public void filesSentByIdArriveStraightFromTheSendingPhone() throws Exception {
        phoneOnWifiAtLoopback();
        FileTransferDialog receiving = receive(send());
        waitUntil(receiving, true);
        assertTrue(receiving.isSuccess());
        assertEquals(MyApplication.getInstance().getString(R.string.HomeView_ConnectingMode_Direct_TransferMode), title(receiving));
        assertReceivedWhole();
    }

    @Test
    public void aResumedDownloadStartsFromTheExistingPart() throws Exception {
        noReachableAddress();
        // The first 300 KiB of a.bin are placed in the received folder first. This makes the
        // receiver ask whether to resume, through the two-button dialog.
        write(new File(received, "a.bin"), Arrays.copyOf(big, 300 * 1024));
        FileTransferDialog receiving = receive(send());
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 seconds, running the main looper every 50 ms so posted work can show
        // the dialog.
        while (DialogTwoButton.instance == null && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(50);
        }
        DialogTwoButton.instance.findViewById(R.id.Button_Ok).performClick();   // resume
        waitUntil(receiving, true);
        assertTrue(receiving.isSuccess());
        assertReceivedWhole();
    }

    @Test
    public void anEmptyOrUnknownIdShowsItsMessageAndWritesNothing() throws Exception {
        Activity act = openReceiver();
        // With the field empty, the check in onClick shows the FileID_null message at once, before
        // any network request.
        act.findViewById(R.id.Button_Download).performClick();
        assertEquals(MyApplication.getInstance().getString(R.string.Cloud_Caption_FileID_null), contents(DialogOneButton.instance));
        DialogOneButton.instance.dismiss();

        ((EditText) act.findViewById(R.id.EditText_FileID)).setText("12345678");
        act.findViewById(R.id.Button_Download).performClick();
        long end = System.currentTimeMillis() + 10000;
        while (DialogOneButton.instance == null && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(50);
        }
        assertEquals(MyApplication.getInstance().getString(R.string.Cloud_Caption_FileID_not_exist), contents(DialogOneButton.instance));
        assertEquals(0, received.list().length);
    }

    @Test
    public void theTypedIdStaysWhenTheScreenIsRecreated() throws Exception {
        Activity act = openReceiver();
        ((EditText) act.findViewById(R.id.EditText_FileID)).setText("12345678");
        // Recreating the activity must bring back the text typed into the File ID field.
        receiverScreen.recreate();
        idle();
        assertEquals("12345678", ((EditText) receiverScreen.get().findViewById(R.id.EditText_FileID)).getText().toString());
    }

    @Test
    public void anHttpsFileIdServerIsAskedOverTls() throws Exception {
        // A plain socket bound to loopback with a backlog of 1. The 10 second accept timeout makes
        // the test fail instead of hanging when no connection comes.
        ServerSocket tls = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        tls.setSoTimeout(10000);
        FlyingFileConst.URL_SSL_DOMAIN = "https://127.0.0.1:" + tls.getLocalPort() + "/";
        Activity act = openReceiver();
        ((EditText) act.findViewById(R.id.EditText_FileID)).setText("12345678");
        act.findViewById(R.id.Button_Download).performClick();
        // Only the first byte of the client's connection is read, which shows that an https URL
        // starts a TLS connection rather than a plain HTTP request.
        Socket s = tls.accept();
        assertEquals(0x16, s.getInputStream().read());   // a TLS handshake record
        s.close();
        tls.close();
    }

    /**
     * Remembered so receive can skip the sender's FileTransferDialog while it searches the shown
     * dialogs for the receiver's one.
     */
    private FileTransferDialog sending;
    private ActivityController<FileIDOriActivity> receiverScreen;

    // the send job's code: FileIDActivity with both files; returns the File ID it shows
    private String send() throws Exception {
        // The selection is put into the static list before FileIDActivity is built, because the
        // activity sends whatever the list holds when it starts.
        FileIDActivity.selectSendFileIDList = new ArrayList<FileItem>(Arrays.asList(
                new FileItem(new File(dir, "a.bin").getAbsolutePath()), new FileItem(new File(dir, "b.txt").getAbsolutePath())));
        Robolectric.buildActivity(FileIDActivity.class).setup();
        sending = shownDialog();
        return ((TextView) sending.findViewById(R.id.TextView_FileID)).getText().toString();
    }

    // MainActivity -> "receive by File ID" -> FileIDOriActivity
    private Activity openReceiver() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_fileid_receive_btn).performClick();
        // The started intent is checked, then reused to build FileIDOriActivity, so the receiver
        // opens exactly as MainActivity asked.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(FileIDOriActivity.class.getName(), next.getComponent().getClassName());
        receiverScreen = Robolectric.buildActivity(FileIDOriActivity.class, next).setup();
        idle();
        return receiverScreen.get();
    }

    // types the ID, taps receive; the receiving dialog
    private FileTransferDialog receive(String id) throws Exception {
        Activity act = openReceiver();
        ((EditText) act.findViewById(R.id.EditText_FileID)).setText(id);
        act.findViewById(R.id.Button_Download).performClick();
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            // Both sides show a FileTransferDialog, so the receiver's dialog is the first one that
            // is not the sender's.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d instanceof FileTransferDialog && d != sending) return (FileTransferDialog) d;
            }
            Thread.sleep(50);
        }
        fail("no receiving dialog");
        return null;
    }

    // the phone's own address is not to be had (not mobile, not Wi-Fi): the receiver must use the relay
    private void noReachableAddress() {
        ConnectivityManager cm = (ConnectivityManager) MyApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is Ethernet, and both mobile and Wi-Fi info are null.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
    }

    private void assertReceivedWhole() throws Exception {
        // The sender's dialog must also finish successfully before the received bytes are
        // compared.
        waitUntil(sending, true);
        assertTrue(sending.isSuccess());
        assertArrayEquals(big, Files.readAllBytes(new File(received, "a.bin").toPath()));
        assertArrayEquals(small, Files.readAllBytes(new File(received, "b.txt").toPath()));
        // Exactly two entries means no renamed copy was made; in the resume case a.bin was
        // completed in place.
        assertEquals(2, received.list().length);
    }

    private static String title(Dialog d) {
        return ((TextView) d.findViewById(R.id.TextView_Title)).getText().toString();
    }
}
