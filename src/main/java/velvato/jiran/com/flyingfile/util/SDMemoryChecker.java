/*
 * Reports free and total space for the primary storage and for the secondary storage that
 * FileManager.getSecondaryStorage locates. It also checks whether a path lies on that secondary
 * storage. Like the other helpers, it hands out one lazily created instance.
 */
package velvato.jiran.com.flyingfile.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

/**
 * 저장 공간 확인.
 * 내장 : 기본 저장소(Environment.getExternalStorageDirectory), 외장 : SD 카드(FileManager.getSecondaryStorage)
 */
public class SDMemoryChecker {

	private static SDMemoryChecker instance = null;

	public static SDMemoryChecker getInstance() {
		if (instance == null) {
			instance = new SDMemoryChecker();
		}
		return instance;
	}

	// 경로가 SD 카드에 있는지
	public boolean isExternalStorage(Context context, String strPath) {
		if (strPath == null) {
			return false;
		}
		File sdcard = FileManager.getSecondaryStorage(context, strPath);
		if (sdcard == null) {
			return false;
		}
		String strSDPath = sdcard.getAbsolutePath().toLowerCase(Locale.ENGLISH);
		// A case-insensitive prefix test using English rules, so a path under "/storage/ABCD-1234"
		// matches a card reported as "/storage/abcd-1234".
		return strPath.toLowerCase(Locale.ENGLISH).startsWith(strSDPath);
	}

	public long getInternalFreeMemory(Context context) {
		try {
			// Exceptions from the storage query are reported as 0 bytes free.
			return Environment.getExternalStorageDirectory().getUsableSpace();
		} catch (Exception e) {
			return 0;
		}
	}

	public long getExternalFreeMemory(Context context) {
		File sdcard = FileManager.getSecondaryStorage(context, "");
		if (sdcard == null) {
			return -1; // SD 카드 없음 (DefaultMessageReceiver 가 음수를 flag 1 로 보냄)
		}
		return sdcard.getUsableSpace();
	}

	public long getExternalTotalMemory(Context context) {
		File sdcard = FileManager.getSecondaryStorage(context, "");
		// A missing card gives 0 here but -1 from getExternalFreeMemory.
		if (sdcard == null) {
			return 0;
		}
		return sdcard.getTotalSpace();
	}
}
