/*
 * Drives the PC-transfer screen against a local agent that serves a real folder: each test creates
 * files, signs in, waits for the connection, works the PC list or the phone tab, and compares
 * sizes and bytes on both sides. The helpers build on one another: names reads the PC list's
 * adapter, awaitList waits on names, and tap finds a row by name and clicks a view inside a holder
 * it binds itself. File contents come from bytes, which gives the same array for the same seed, so
 * the expected data is made again rather than stored. Refusal tests use sparse files larger than
 * the phone's usable space, and the throttled send keeps a transfer running long enough to cancel
 * it or break its link.
 */
package velvato.jiran.com.flyingfile.pc;

import static org.junit.Assert.*;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.PcAgent;
import velvato.jiran.com.flyingfile.dialog.DialogTwoButton;
import velvato.jiran.com.flyingfile.dialog.FileProgressDialog;
import velvato.jiran.com.flyingfile.dialog.WifiChangeDialog;
import velvato.jiran.com.flyingfile.util.AutoSendingUtil;
import velvato.jiran.com.flyingfile.util.FileTransferUtil;
import velvato.jiran.com.flyingfile.util.SharedPreferenceUtil;
import velvato.jiran.com.flyingfile.pctransfer.WithAgentActivity;
import velvato.jiran.com.flyingfile.pctransfer.adapter.PCFilelistAdapter;
import velvato.jiran.com.velvato.MyApplication;
import velvato.jiran.com.velvato.R;

/** Browse the PC, download from the PC, send from the phone tab, resume. */
@RunWith(RobolectricTestRunner.class)
public class PcTransferTest extends PcHarness {

    /**
     * Reads the PC pane in adapter order. The parent entry is reported as ".." so tests can find
     * and tap it by that name.
     */
    static List<String> names(WithAgentActivity act) {
        PCFilelistAdapter a = (PCFilelistAdapter) ((RecyclerView) act.findViewById(R.id.recycle_upload)).getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.getSize(); i++) out.add(a.getItem(i).isDot() ? ".." : a.getItem(i).getFileName());
        return out;
    }

    /**
     * Passes once every expected name is present; other entries may still be listed. The condition
     * rereads the adapter each time it is checked, so it sees a list the app replaces later.
     */
    static void awaitList(final WithAgentActivity act, final String... expected) throws Exception {
        await("PC list " + java.util.Arrays.toString(expected), 15000, new Callable<Boolean>() {
            public Boolean call() {
                return names(act).containsAll(java.util.Arrays.asList(expected));
            }
        });
    }

    /** Taps a row (or its check box) of the PC list through a bound view holder. */
    static void tap(WithAgentActivity act, String name, int viewId) {
        RecyclerView rv = (RecyclerView) act.findViewById(R.id.recycle_upload);
        PCFilelistAdapter a = (PCFilelistAdapter) rv.getAdapter();
        // The first row with this name is used, so names must be unique within the shown list.
        int pos = names(act).indexOf(name);
        assertTrue(name + " in " + names(act), pos >= 0);
        // A holder is created and bound by hand for this position instead of being taken from the
        // RecyclerView, which may have no laid-out rows in this environment. Binding is what
        // attaches the row's click handlers.
        PCFilelistAdapter.ViewHolder h = a.onCreateViewHolder(rv, 0);
        a.onBindViewHolder(h, pos);
        h.itemView.findViewById(viewId).performClick();
        idle();
    }

    @Test
    public void browseTwoFoldersDeepAndBack() throws Exception {
        PcAgent pc = agent("OFFICE-PC");
        // Two nested folders, so the test can go two levels down and come back up.
        File deep = new File(pc.getFolder(), "docs/2024");
        deep.mkdirs();
        Files.write(new File(deep, "report.txt").toPath(), "hello".getBytes());
        Files.write(new File(pc.getFolder(), "top.txt").toPath(), "top".getBytes());
        WithAgentActivity act = signInAndOpen();
        awaitConnected();
        awaitList(act, "docs", "top.txt"); // the agent's received path (C:) first
        // A tick in the root folder, used later to show that ticks do not follow the user into
        // subfolders.
        tap(act, "top.txt", R.id.ImageButton_FileCheck);
        tap(act, "docs", R.id.fl_view_filelist_content);
        awaitList(act, "..", "2024");
        tap(act, "2024", R.id.fl_view_filelist_content);
        awaitList(act, "report.txt");
        // Ticking report.txt twice leaves it unticked, so the only tick left is top.txt in the
        // root.
        tap(act, "report.txt", R.id.ImageButton_FileCheck);
        tap(act, "report.txt", R.id.ImageButton_FileCheck);
        assertEquals(View.GONE, act.findViewById(R.id.Button_Download).getVisibility()); // the tick in C: left with its folder
        // Going up through ".." must list 2024 again and drop the inner folder's file.
        tap(act, "..", R.id.fl_view_filelist_content);
        awaitList(act, "2024");
        assertFalse(names(act).contains("report.txt"));
        // My Computer leaves the folders for the drive list, shown by the drive entry.
        act.findViewById(R.id.Button_MyComputer).performClick();
        awaitList(act, "Local Disk (C:)");
    }

    /**
     * java.util.Random with a fixed seed always yields the same sequence, so bytes(300000, 1) here
     * and in an assertion are equal arrays; different seeds keep the files' contents apart.
     */
    static byte[] bytes(int n, int seed) {
        byte[] b = new byte[n];
        new java.util.Random(seed).nextBytes(b);
        return b;
    }

    @Test
    public void downloadTwoFiles() throws Exception {
        PcAgent pc = agent("OFFICE-PC");
        // Sizes 300000 and 5000 are what the wait condition below compares against.
        Files.write(new File(pc.getFolder(), "a.bin").toPath(), bytes(300000, 1));
        Files.write(new File(pc.getFolder(), "b.jpg").toPath(), bytes(5000, 2));
        WithAgentActivity act = signInAndOpen();
        awaitConnected();
        awaitList(act, "a.bin", "b.jpg");
        tap(act, "a.bin", R.id.ImageButton_FileCheck);
        tap(act, "b.jpg", R.id.ImageButton_FileCheck);
        act.findViewById(R.id.Button_Download).performClick();
        final File recv = new File(MyApplication.getInstance().getReceivedStorage(app));
        // Both lengths must reach their targets at once; a file that is still growing does not
        // satisfy it.
        await("downloaded", 20000, new Callable<Boolean>() {
            public Boolean call() {
                return new File(recv, "a.bin").length() == 300000 && new File(recv, "b.jpg").length() == 5000;
            }
        });
        // After the lengths match, a short pause comes before the contents are read and compared.
        Thread.sleep(300);
        assertArrayEquals(bytes(300000, 1), Files.readAllBytes(new File(recv, "a.bin").toPath()));
        assertArrayEquals(bytes(5000, 2), Files.readAllBytes(new File(recv, "b.jpg").toPath()));
        // The agent must have recorded type 105; the refusal tests assert that it is absent.
        assertTrue(pc.getReceivedTypes().contains(105));
    }

    @Test
    public void sendTwoFilesFromThePhoneTab() throws Exception {
        final PcAgent pc = agent("OFFICE-PC");
        File recv = new File(MyApplication.getInstance().getReceivedStorage(app));
        // The files go into the phone's received storage, where the phone tab lists them.
        Files.write(new File(recv, "p1.bin").toPath(), bytes(200000, 3));
        Files.write(new File(recv, "p2.txt").toPath(), bytes(100, 4));
        WithAgentActivity act = signInAndOpen();
        awaitConnected();
        act.setMobileFileViewTab();
        idle();
        android.widget.ListView lv = (android.widget.ListView) act.findViewById(R.id.ListView_MobileFiles);
        // The list's items are file names as Strings; only the two written files are clicked, and
        // the position is passed as the id too.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            String n = (String) lv.getAdapter().getItem(i);
            if (n.equals("p1.bin") || n.equals("p2.txt")) lv.performItemClick(null, i, i);
        }
        act.findViewById(R.id.Button_Send).performClick();
        // Done when both files exist in the PC's folder with their full sizes.
        await("sent", 20000, new Callable<Boolean>() {
            public Boolean call() {
                return new File(pc.getFolder(), "p1.bin").length() == 200000 && new File(pc.getFolder(), "p2.txt").length() == 100;
            }
        });
        Thread.sleep(300);
        assertArrayEquals(bytes(200000, 3), Files.readAllBytes(new File(pc.getFolder(), "p1.bin").toPath()));
        assertArrayEquals(bytes(100, 4), Files.readAllBytes(new File(pc.getFolder(), "p2.txt").toPath()));
    }

    /**
     * Same ticking as the send test, switching to the phone tab first; items are matched with
     * equals against the given names.
     */
    static void tickOnPhoneTab(WithAgentActivity act, String... names) {
        act.setMobileFileViewTab();
        idle();
        android.widget.ListView lv = (android.widget.ListView) act.findViewById(R.id.ListView_MobileFiles);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (java.util.Arrays.asList(names).contains(lv.getAdapter().getItem(i))) lv.performItemClick(null, i, i);
        }
    }

    @Test
    public void wifiOnlySettingOnMobileDataRefusesWithItsDialog() throws Exception {
        PcAgent pc = agent("OFFICE-PC");
        Files.write(new File(pc.getFolder(), "a.bin").toPath(), bytes(1000, 1));
        WithAgentActivity act = signInAndOpen();
        awaitConnected();
        awaitList(act, "a.bin");
        // The Wi-Fi-only setting and the mobile network are set after the list loaded, so they act
        // on the download step only.
        SharedPreferenceUtil.getInstance().setFileTransferInWifi(app, true, null);
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // The active network becomes a connected mobile network.
        org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_MOBILE, 0, true, android.net.NetworkInfo.State.CONNECTED));
        tap(act, "a.bin", R.id.ImageButton_FileCheck);
        act.findViewById(R.id.Button_Download).performClick();
        idle();
        assertTrue(DialogTwoButton.instance.isShowing());
        // One second gives any request time to reach the agent before checking that type 105 never
        // arrived.
        Thread.sleep(1000);
        assertFalse(pc.getReceivedTypes().contains(105));
    }

    @Test
    public void downloadLargerThanTheFreeSpaceRefuses() throws Exception {
        PcAgent pc = agent("OFFICE-PC");
        // The phone's usable space, read at run time so the file below always exceeds it.
        long free = android.os.Environment.getExternalStorageDirectory().getUsableSpace();
        try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(new File(pc.getFolder(), "huge.iso"), "rw")) {
            // 1L << 30 is 1073741824, one GiB past the free space; the long shift keeps the sum
            // from overflowing int.
            f.setLength(free + (1L << 30)); // sparse: takes no room
        }
        WithAgentActivity act = signInAndOpen();
        awaitConnected();
        awaitList(act, "huge.iso");
        tap(act, "huge.iso", R.id.ImageButton_FileCheck);
        act.findViewById(R.id.Button_Download).performClick();
        // getDlg_Custom is checked for null first, since it may not exist until the size check has
        // run.
        await("no-space dialog", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return FileTransferUtil.getInstance().getDlg_Custom() != null && FileTransferUtil.getInstance().getDlg_Custom().isShowing();
            }
        });
        assertFalse(pc.getReceivedTypes().contains(105));
    }

    @Test
    public void fileLargerThanTheFreeSpaceInAFolderFailsAloneAndTheNextArrives() throws Exception {
        // A folder holding the oversized file, plus a 5000-byte file that must still arrive.
        File pack = packLargerThanTheFreeSpace(agent("OFFICE-PC"));
        Files.write(new File(pack, "b.jpg").toPath(), bytes(5000, 2));
        downloadPack();
        final File recv = new File(MyApplication.getInstance().getReceivedStorage(app), "pack");
        // The second file arriving first, then exactly one failure counted on the progress dialog,
        // shows the oversized file failed alone and the download went on.
        await("the second file", 20000, new Callable<Boolean>() {
            public Boolean call() {
                return new File(recv, "b.jpg").length() == 5000;
            }
        });
        await("the first counted failed", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return FileProgressDialog.instance != null && FileProgressDialog.instance.getnFailedFileNumber() == 1;
            }
        });
        Thread.sleep(300);
        assertArrayEquals(bytes(5000, 2), Files.readAllBytes(new File(recv, "b.jpg").toPath()));
        // File.length() returns 0 for a missing file as well, so this holds whether the huge file
        // was never created or left empty.
        assertEquals(0, new File(recv, "a_huge.iso").length());
    }

    @Test
    public void resumingAPartialCopyLargerThanTheFreeSpaceEndsPromptly() throws Exception {
        packLargerThanTheFreeSpace(agent("OFFICE-PC"));
        File part = new File(MyApplication.getInstance().getReceivedStorage(app), "pack/a_huge.iso");
        part.getParentFile().mkdirs();
        // Ten seeded bytes under the same relative path, so the download finds an existing partial
        // copy.
        Files.write(part.toPath(), bytes(10, 7)); // a partial copy: the PC screen asks resume or overwrite
        downloadPack();
        await("the resume dialog", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return DialogTwoButton.instance != null && DialogTwoButton.instance.isShowing();
            }
        });
        // Ok on the resume-or-overwrite dialog.
        DialogTwoButton.instance.findViewById(R.id.Button_Ok).performClick();
        await("the download ended", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return !FileTransferUtil.getInstance().isRunning();
            }
        });
        // The partial copy must stay exactly 10 bytes: nothing appended and nothing truncated.
        assertEquals(10, part.length());
    }

    /** The PC's folder "pack" with a_huge.iso, sparse and larger than the phone's free space: a folder's size is not checked up front, the file's is (status 2). */
    private static File packLargerThanTheFreeSpace(PcAgent pc) throws Exception {
        File pack = new File(pc.getFolder(), "pack");
        pack.mkdirs();
        long free = android.os.Environment.getExternalStorageDirectory().getUsableSpace();
        try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(new File(pack, "a_huge.iso"), "rw")) {
            // Same sizing as the single-file refusal: one GiB past the usable space.
            f.setLength(free + (1L << 30));
        }
        return pack;
    }

    /**
     * Ticks the "pack" folder itself, not its files, and starts the download; callers wait for the
     * outcome.
     */
    private void downloadPack() throws Exception {
        WithAgentActivity act = signInAndOpen();
        awaitConnected();
        awaitList(act, "pack");
        tap(act, "pack", R.id.ImageButton_FileCheck);
        act.findViewById(R.id.Button_Download).performClick();
    }

    /**
     * 16000000 bytes at the agent's throttle keeps the send under way well after its first bytes
     * land.
     */
    static final int BIG = 16000000; // more than loopback's socket buffers take, so the phone's writes block

    /** Sends BIG bytes from the phone tab to a throttled agent; returns the agent's file once a part arrived. */
    File startThrottledSend(PcAgent pc, int seed) throws Exception {
        // The throttle is set before the send starts, so the whole transfer runs slowed.
        pc.setThrottle(1000000);
        File recv = new File(MyApplication.getInstance().getReceivedStorage(app));
        // The caller's seed gives each test its own content to check at the end.
        Files.write(new File(recv, "big.bin").toPath(), bytes(BIG, seed));
        WithAgentActivity act = signInAndOpen();
        awaitConnected();
        tickOnPhoneTab(act, "big.bin");
        act.findViewById(R.id.Button_Send).performClick();
        final File part = new File(pc.getFolder(), "big.bin");
        // Returns once the PC's copy has any length, while most of BIG is normally still to come.
        await("part sent", 20000, new Callable<Boolean>() {
            public Boolean call() {
                return part.length() > 0;
            }
        });
        return part;
    }

    @Test
    public void cancelMidSendToThePc() throws Exception {
        PcAgent pc = agent("OFFICE-PC");
        File part = startThrottledSend(pc, 5);
        assertFalse(FileProgressDialog.instance.isCanceled()); // still sending: Cancel is not yet "Close"
        // Opens the exit menu and chooses exit while the send is running.
        withAgent.get().functionExitMenuDialog();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.exit).performClick();
        // With a send running, exit must ask first rather than finish the activity, which the next
        // check confirms.
        await("exit while sending asks first", 5000, new Callable<Boolean>() {
            public Boolean call() {
                return DialogTwoButton.instance != null && DialogTwoButton.instance.isShowing();
            }
        });
        assertFalse(withAgent.get().isFinishing());
        DialogTwoButton.instance.dismiss();
        // Cancel in the progress dialog; the agent must then receive type 131 within 5000.
        FileProgressDialog.instance.getCancelButton().performClick();
        idle();
        assertTrue(pc.awaitReceived(131, 5000));
        Thread.sleep(1500);
        // After a pause the transfer must have stopped and left a partial copy.
        assertFalse(FileTransferUtil.getInstance().isRunning());
        assertTrue("partial " + part.length(), part.length() > 0 && part.length() < BIG);
        assertFalse(AutoSendingUtil.getInstance().isSendList(app, svc.getSelectedAgentInfo().getStrMac())); // nothing kept to resume
    }

    @Test
    public void halfSentFileResumedAfterAReconnectEndsWhole() throws Exception {
        PcAgent pc = agent("OFFICE-PC");
        final File part = startThrottledSend(pc, 6);
        pc.cancelTransfers(); // the link breaks mid-file; AutoSendingUtil keeps the list
        // The broken link must end the send job before the reconnect.
        await("send job ended", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return !FileTransferUtil.getInstance().isRunning();
            }
        });
        assertTrue(part.length() < BIG);
        // Throttle off so the resumed part completes quickly.
        pc.setThrottle(0);
        // Reconnects, pauses a second, then waits for the connection again.
        svc.reConnect();
        Thread.sleep(1000);
        awaitConnected();
        pc.listPhoneFiles(50); // the PC's explorer asks the phone's list -> onFinishFilelistSend -> forceSending
        // This dialog appears when sending is resumed while the active network is mobile data.
        await("the Wi-Fi change dialog (on mobile data)", 10000, new Callable<Boolean>() {
            public Boolean call() {
                return WifiChangeDialog.instance != null && WifiChangeDialog.instance.isShowing();
            }
        });
        WifiChangeDialog.instance.findViewById(R.id.dialog_wifi_btn1).performClick(); // keep sending -> reSendFile
        // Resumed means the PC's copy reaches full length; the byte comparison then shows the
        // resumed part joined the first part at the right offset.
        await("resumed", 20000, new Callable<Boolean>() {
            public Boolean call() {
                return part.length() == BIG;
            }
        });
        Thread.sleep(300);
        assertArrayEquals(bytes(BIG, 6), Files.readAllBytes(part.toPath()));
    }
}
