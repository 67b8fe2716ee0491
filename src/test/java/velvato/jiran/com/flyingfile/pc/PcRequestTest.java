package velvato.jiran.com.flyingfile.pc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.content.Intent;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import standin.PcAgent;
import velvato.jiran.com.flyingfile.pctransfer.AuthActivity;
import velvato.jiran.com.flyingfile.pctransfer.service.backgroundservice.BroadcastReceiverBindActivity;
import velvato.jiran.com.velvato.MyApplication;

/** What the PC asks of the phone, with a session up against the agent stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PcRequestTest extends PcHarness {
    private PcAgent pc;
    private File sd;

    /** The phone's media index (MediaStore) that Robolectric has not: the pictures made for the test. */
    public static class Media extends ContentProvider {
        static String[] pictures = new String[0];

        @Override
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] {"_id", "_data", "image_id", "date_modified", "datetaken"});
            if (uri.getPath().contains("images/media")) {
                // Ids start at 1; image_id and both dates are 0.
                for (int i = 0; i < pictures.length; i++) c.addRow(new Object[] {i + 1, pictures[i], 0, 0, 0});
            }
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Sign in -> BroadcastReceiverBindActivity -> the service connects to the agent (no PC screen: the PC drives). */
    private void session() throws Exception {
        pc = agent("OFFICE-PC");
        sd = Environment.getExternalStorageDirectory();
        AuthActivity auth = submitSignIn(EMAIL, PW);
        // The most recent start, WithAgentActivity, is discarded; the next one is the bind
        // activity.
        shadowOf(auth).getNextStartedActivity();
        Robolectric.buildActivity(BroadcastReceiverBindActivity.class, shadowOf(auth).getNextStartedActivity()).setup();
        idle();
        Intent start = shadowOf(app).getNextStartedService();
        while (start != null && start.getStringExtra("email") == null) start = shadowOf(app).getNextStartedService();
        svc.onStartCommand(start, 0, 1);
        awaitConnected();
    }

    private File make(String path, int size) throws Exception {
        File f = new File(sd, path);
        f.getParentFile().mkdirs();
        byte[] b = new byte[size];
        // Bytes depend on the index and the path length, so same-size files at paths of different
        // length differ; the cast wraps past 255.
        for (int i = 0; i < size; i++) b[i] = (byte) (i * 31 + path.length());
        Files.write(f.toPath(), b);
        return f;
    }

    private static boolean has(List<PcAgent.PhoneFile> list, File f) {
        for (PcAgent.PhoneFile p : list) if (p.path.equals(f.getAbsolutePath()) && p.size == f.length()) return true;
        return false;
    }

    @Test
    public void pcListsPicturesAndDocumentsAndGetsAThumbnail() throws Exception {
        session();
        File jpg = make("DCIM/Camera/a.jpg", 3000), doc = make("Documents/report.pdf", 1234), other = make("Music/b.bin", 10);
        Media.pictures = new String[] {jpg.getAbsolutePath()};
        // Registered after the session is up but before the first listing asks for pictures.
        ShadowContentResolver.registerProviderInternal("media", new Media());

        // With argument 20 only the picture comes back; argument 50 returns the document but not
        // the file under Music.
        List<PcAgent.PhoneFile> pics = pc.listPhoneFiles(20);
        assertEquals(1, pics.size());
        assertTrue(has(pics, jpg));
        List<PcAgent.PhoneFile> docs = pc.listPhoneFiles(50);
        assertTrue(has(docs, doc));
        assertFalse(has(docs, other));
        assertTrue(pc.awaitReceived(122, 3000));
        assertEquals(134, pc.cancelPhoneFileList().type);

        Map<String, byte[]> thumbs = pc.getThumbnails(Arrays.asList(jpg.getAbsolutePath(), doc.getAbsolutePath()));
        // The document was asked for too, but only the picture gets a thumbnail.
        assertEquals("pictures and movies only", Collections.singleton(jpg.getAbsolutePath()), thumbs.keySet());
        byte[] t = thumbs.get(jpg.getAbsolutePath());
        // A JPEG starts with the bytes FF D8.
        assertTrue("a JPEG", t.length > 2 && (t[0] & 0xff) == 0xFF && (t[1] & 0xff) == 0xD8);
        assertTrue(pc.awaitReceived(142, 3000));
    }

    @Test
    public void pcPushesTwoFilesAndPullsTwo() throws Exception {
        session();
        File a = new File(tmp, "a.bin"), b = new File(tmp, "b.txt");
        Files.write(a.toPath(), new byte[300000]);
        Files.write(b.toPath(), "hello phone".getBytes("UTF-8"));
        List<String> got = pc.pushToPhone(a, b);
        assertEquals(2, got.size());
        final String recv = MyApplication.getInstance().getReceivedStorage(app);
        await("the phone wrote the last bytes", 5000, new Callable<Boolean>() {
            // The file length alone is not enough; an empty socket map also means the phone's
            // transfer sockets are closed. 11 is the length of "hello phone".
            public Boolean call() { return svc.getSocketMap().isEmpty() && new File(recv, "b.txt").length() == 11; }
        });
        assertArrayEquals(Files.readAllBytes(a.toPath()), Files.readAllBytes(new File(recv, "a.bin").toPath()));
        assertArrayEquals(Files.readAllBytes(b.toPath()), Files.readAllBytes(new File(recv, "b.txt").toPath()));

        File x = make("Download/x.bin", 600000), y = make("Download/y.txt", 5);
        File dest = new File(tmp, "pulled");
        // Pulled files land in dest under their own names.
        assertEquals(2, pc.pullFromPhone(dest, x.getAbsolutePath(), y.getAbsolutePath()).size());
        assertArrayEquals(Files.readAllBytes(x.toPath()), Files.readAllBytes(new File(dest, "x.bin").toPath()));
        assertArrayEquals(Files.readAllBytes(y.toPath()), Files.readAllBytes(new File(dest, "y.txt").toPath()));
        assertTrue(pc.getReceivedTypes().containsAll(Arrays.asList(104, 102)));
        // a file the phone cannot open is answered with the error, and the next one still comes
        assertEquals(Arrays.asList(new File(dest, "y.txt")), pc.pullFromPhone(dest, new File(sd, "Download/gone.bin").getAbsolutePath(), y.getAbsolutePath()));
    }

    @Test
    public void pcDeletesCreatesRenamesAndAsksStorage() throws Exception {
        session();
        File f = make("Work/del.txt", 10), folder = new File(sd, "Work/full");
        make("Work/full/in/deep.txt", 20);
        // The folder goes together with its nested subfolder and file.
        PcAgent.DeleteResult d = pc.deleteOnPhone(f.getAbsolutePath(), folder.getAbsolutePath());
        assertEquals(1, d.status);
        assertFalse(f.exists());
        assertFalse(folder.exists());
        assertTrue(pc.getReceivedTypes().contains(152));

        File made = new File(sd, "Work/new");
        PcAgent.Answer a = pc.createFolderOnPhone(made.getAbsolutePath());
        assertEquals(26, a.type);
        assertEquals(1, a.result());
        assertTrue(made.isDirectory());
        assertTrue(a.text().startsWith(made.getAbsolutePath() + "|0|Folder|"));
        // Creating the same folder again gives result 2 and leaves the folder in place.
        assertEquals(2, pc.createFolderOnPhone(made.getAbsolutePath()).result());

        File from = make("Work/old.txt", 7), to = new File(sd, "Work/renamed.txt"), taken = make("Work/taken.txt", 3);
        a = pc.renameOnPhone(from.getAbsolutePath(), to.getAbsolutePath());
        assertEquals(28, a.type);
        assertEquals(1, a.result());
        assertTrue(to.exists() && !from.exists());
        assertTrue(a.text().startsWith(from.getAbsolutePath() + "|" + to.getAbsolutePath() + "|7|"));
        // Renaming onto an existing file gives result 2 and no text, and leaves both files
        // unchanged; taken keeps its 3 bytes.
        a = pc.renameOnPhone(to.getAbsolutePath(), taken.getAbsolutePath());
        assertEquals(2, a.result());
        assertNull(a.text());
        assertTrue(to.exists());
        assertEquals(3, taken.length());

        a = pc.requestStorageInfo();
        assertEquals(40, a.type);
        assertEquals(1, a.result()); // no SD card
        assertTrue(a.longAt(1) > 0);
        assertTrue(a.longAt(9) < 0);

        assertEquals(34, pc.sendReceivedPathChange("C:\\in").type);
        // The path the PC sends is kept in the session.
        assertEquals("C:\\in", svc.getSessionInformation().getReceivedPath());
    }

    @Test
    public void pcCancelsAPushMidway() throws Exception {
        session();
        final File big = new File(tmp, "big.bin");
        Files.write(big.toPath(), new byte[3 * 1024 * 1024]);
        // 3 MiB against a throttle of 512 * 1024 keeps the push running long enough to cancel it
        // partway.
        pc.setThrottle(512 * 1024);
        // An array holder lets the thread hand back its result; a push that throws counts as no
        // files.
        final List<String>[] res = new List[1];
        Thread push = new Thread() {
            public void run() {
                try { res[0] = pc.pushToPhone(big); } catch (Exception e) { res[0] = Collections.emptyList(); }
            }
        };
        push.start();
        final File landing = new File(MyApplication.getInstance().getReceivedStorage(app), "big.bin");
        // Waits for the first bytes, so the cancel lands mid-transfer.
        await("bytes landing", 10000, new Callable<Boolean>() {
            public Boolean call() { return landing.length() > 0; }
        });
        PcAgent.Answer a = pc.cancelTransfer();
        assertEquals(132, a.type);
        push.join(10000);
        // A cancelled push reports no finished file.
        assertEquals(0, res[0].size());
        assertTrue(landing.length() < big.length());
        await("the phone's transfer socket closed", 5000, new Callable<Boolean>() {
            public Boolean call() { return svc.getSocketMap().isEmpty(); }
        });
    }
}
