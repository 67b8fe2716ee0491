/*
 * Checks rules the transfer code relies on. A fresh Crypt must decrypt what another Crypt
 * encrypted, and a shorter input must encrypt to the same prefix. The DocumentUtil flag must
 * choose between appending and overwriting. A rename path, once chosen, must stay fixed. FileList
 * totals must follow addAll and remove(Object). UnitTransfer must honour the byte order it is
 * asked for. The tests use temporary files and fixed random seeds, so they do not depend on each
 * other.
 */
package velvato.jiran.com.flyingfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import velvato.jiran.com.flyingfile.custom.Crypt;
import velvato.jiran.com.flyingfile.model.DomainFileInfo;
import velvato.jiran.com.flyingfile.model.FileList;
import velvato.jiran.com.flyingfile.util.DocumentUtil;
import velvato.jiran.com.flyingfile.util.UnitTransfer;

// 전송 코드가 기대는 공통 규칙들
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class FoundationRulesTest {

    // 덩어리마다 새 Crypt : 받는 쪽도 새 Crypt 로 풀고, 마지막 덩어리는 앞부분만 같다
    @Test
    public void cryptChunkDecryptsWithFreshObjectAndKeepsPrefix() {
        // The fixed seed makes the 1000 bytes the same on every run.
        byte[] data = new byte[1000];
        new Random(7).nextBytes(data);

        byte[] encrypted = new Crypt().encrypt(data);
        assertFalse(Arrays.equals(data, encrypted));
        // Decrypting with a new object proves that no state has to carry over from the encrypting
        // object.
        assertArrayEquals(data, new Crypt().decrypt(encrypted));
        // Encrypting only the first 300 bytes must give exactly the first 300 bytes of the full
        // ciphertext. Output length therefore equals input length, and a short last chunk encrypts
        // like the front of a full one.
        assertArrayEquals(Arrays.copyOf(encrypted, 300), new Crypt().encrypt(Arrays.copyOf(data, 300)));
    }

    // getOutputStream(file, false) 는 이어 쓰고, true 는 처음부터 쓴다
    @Test
    public void outputStreamFlagMeansOverwrite() throws Exception {
        File file = File.createTempFile("doc", ".txt");
        Files.write(file.toPath(), "abc".getBytes());

        // With false the stream appends: "abc" plus "d" gives "abcd".
        OutputStream os = DocumentUtil.getOutputStream(file, false);
        os.write('d');
        os.close();
        assertEquals("abcd", new String(Files.readAllBytes(file.toPath())));

        // With true the file is truncated first, so only "x" remains.
        os = DocumentUtil.getOutputStream(file, true);
        os.write('x');
        os.close();
        assertEquals("x", new String(Files.readAllBytes(file.toPath())));
    }

    // 같은 이름이 있으면 새 이름을 정하고, 그 파일을 만든 뒤에도 같은 경로를 돌려준다
    @Test
    public void renamePathStaysOnceChosen() throws Exception {
        File dir = Files.createTempDirectory("recv").toFile();
        File existing = new File(dir, "a.txt");
        // Writing one byte creates a.txt, so that name is taken before the rename is asked for.
        new FileOutputStream(existing).write(1);

        DomainFileInfo info = new DomainFileInfo();
        info.setStrFileSavePath(existing.getAbsolutePath());
        String strRename = info.getRenameFileSavePath();
        assertNotEquals(existing.getAbsolutePath(), strRename);

        // Creating the renamed file makes that name taken too. The second call must still return
        // the same path and not move on to another free name.
        new FileOutputStream(strRename).write(2);
        assertEquals(strRename, info.getRenameFileSavePath());
    }

    // FileList 의 크기와 개수는 addAll 과 remove(Object) 뒤에도 들어 있는 파일을 따른다
    @Test
    public void fileListTotalsFollowAddAllAndRemove() throws Exception {
        File a = File.createTempFile("one", ".bin");
        Files.write(a.toPath(), new byte[3]);
        File b = File.createTempFile("two", ".bin");
        Files.write(b.toPath(), new byte[5]);

        FileList list = new FileList();
        // The files hold 3 and 5 bytes, so the total is 8.
        list.addAll(Arrays.asList(a, b));
        assertEquals(8, list.getTotalsize());
        // The Object cast picks remove(Object) over remove(int). Removing the 3-byte file leaves a
        // total of 5 and one non-folder entry.
        list.remove((Object) a);
        assertEquals(5, list.getTotalsize());
        assertEquals(1, list.getnTotalCntNotFolder());
    }

    // 요청한 바이트 순서로 쓴다
    @Test
    public void intBytesFollowTheAskedOrder() {
        // In little-endian order the low byte comes first, so 1 becomes 1, 0, 0, 0.
        assertArrayEquals(new byte[] {1, 0, 0, 0}, UnitTransfer.getInstance().intToByteArray(1, ByteOrder.LITTLE_ENDIAN));
    }
}
