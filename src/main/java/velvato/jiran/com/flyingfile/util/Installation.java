/*
 * Gives the app a per-install UUID string. On first call it writes a random UUID into a file under
 * the app's files directory. It then reads the file back and caches the text in a static field, so
 * later calls and later launches return the same value. Read or write failures surface as
 * RuntimeException.
 */
package velvato.jiran.com.flyingfile.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * 설치 고유 ID : 처음 부를 때 만들어 앱 폴더에 저장하고, 이후에는 같은 값을 돌려준다.
 */
public class Installation {

	private static String sID = null;
	private static final String INSTALLATION = "INSTALLATION";

	/**
	 * synchronized so two concurrent first calls cannot each write a different UUID.
	 */
	public synchronized static String id(Context context) {
		if (sID == null) {
			File installation = new File(context.getFilesDir(), INSTALLATION);
			try {
				if (!installation.exists())
					writeInstallationFile(installation);
				sID = readInstallationFile(installation);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return sID;
	}

	private static String readInstallationFile(File installation) throws IOException {
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		// The file length sizes the buffer, and the whole file content becomes the ID.
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		return new String(bytes);
	}

	private static void writeInstallationFile(File installation) throws IOException {
		FileOutputStream out = new FileOutputStream(installation);
		String id = UUID.randomUUID().toString();
		out.write(id.getBytes());
		out.close();
	}
}
