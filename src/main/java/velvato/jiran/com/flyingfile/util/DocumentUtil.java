package velvato.jiran.com.flyingfile.util;

import android.content.Context;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

import velvato.jiran.com.flyingfile.model.FileItem;

/**
 * 외장 SD 카드 쓰기 (Storage Access Framework).
 * 사용자가 허용한 SD 카드의 트리 Uri(SharedPreferenceUtil.getMobileDefaultUri) 아래에서 경로를 찾아 쓴다.
 */
public class DocumentUtil {

	/**
	 * 폴더 생성. 파일로 만들 수 없는 SD 카드 경로는 트리 Uri 로 만든다.
	 */
	public static boolean mkdirs(Context context, File file) {
		if (file == null) {
			return false;
		}
		// An existing regular file at this path counts as failure.
		if (file.exists()) {
			return file.isDirectory();
		}
		// A plain mkdirs is tried first. The tree Uri is used only when that fails.
		if (file.mkdirs()) {
			return true;
		}

		DocumentFile document = getDocumentFile(context, file.getAbsolutePath(), true);
		return document != null && document.exists();
	}

	/**
	 * 파일 출력 스트림
	 * @param isOverwrite true : 처음부터 쓴다, false : 이어 쓴다
	 */
	public static OutputStream getOutputStream(File file, boolean isOverwrite) throws FileNotFoundException {
		// The append flag is the inverse of isOverwrite.
		return new FileOutputStream(file, !isOverwrite);
	}

	/**
	 * SD 카드 파일의 출력 스트림 (트리 Uri 로 연다)
	 * @param isOverwrite true : 처음부터 쓴다, false : 이어 쓴다
	 */
	public static OutputStream getOutputStream(Context context, File file, boolean isOverwrite) throws IOException {
		DocumentFile document = getDocumentFile(context, file.getAbsolutePath());
		if (document == null) {
			throw new FileNotFoundException(file.getAbsolutePath());
		}

		if (isOverwrite) {
			// "wt" truncates the file, and "wa" appends to it.
			return context.getContentResolver().openOutputStream(document.getUri(), "wt");
		} else {
			return context.getContentResolver().openOutputStream(document.getUri(), "wa");
		}
	}

	/**
	 * 경로의 DocumentFile. 없는 폴더와 파일은 만든다.
	 * @return SD 카드 경로가 아니거나 권한이 없으면 null
	 */
	public static DocumentFile getDocumentFile(Context context, String strPath) {
		return getDocumentFile(context, strPath, false);
	}

	private static DocumentFile getDocumentFile(Context context, String strPath, boolean isDirectory) {
		String strTreeUri = SharedPreferenceUtil.getInstance().getMobileDefaultUri(context);
		String strBaseFolder = getExtSdCardFolder(context, strPath);
		// Returns null when no tree Uri has been granted or the path is not on the SD card.
		if (strTreeUri == null || strBaseFolder == null) {
			return null;
		}

		// This assumes the granted tree is the SD card root. For example,
		// /storage/45F3-3515/a/b.txt becomes /a/b.txt and splits into "", "a", "b.txt".
		String strRelativePath = strPath.substring(strBaseFolder.length());
		DocumentFile document = DocumentFile.fromTreeUri(context, Uri.parse(strTreeUri));

		String[] parts = strRelativePath.split("/");
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].length() == 0) {
				continue;
			}

			DocumentFile next = document.findFile(parts[i]);
			if (next == null) {
				// Every part but the last is created as a folder. The last part is a folder only
				// when isDirectory is set.
				if (i < parts.length - 1 || isDirectory) {
					next = document.createDirectory(parts[i]);
				} else {
					next = document.createFile("*/*", parts[i]);
				}
			}
			if (next == null) {
				return null;
			}
			document = next;
		}
		// For the SD card root itself, no part is walked, and the tree root is returned.
		return document;
	}

	/**
	 * 경로가 들어 있는 SD 카드의 최상위 폴더 (예 : /storage/45F3-3515)
	 * @return SD 카드 경로가 아니면 null
	 */
	public static String getExtSdCardFolder(Context context, String strPath) {
		File sdcard = FileManager.getSecondaryStorage(context, "");
		if (sdcard == null || strPath == null) {
			return null;
		}

		String strSDPath = sdcard.getAbsolutePath();
		// Matching with a trailing slash keeps /storage/45F3-35150 from counting as inside
		// /storage/45F3-3515.
		if (strPath.equals(strSDPath) || strPath.startsWith(strSDPath + "/")) {
			return strSDPath;
		}
		return null;
	}

	/**
	 * 지울 폴더 안 파일들을 지우고, 지우지 못해 남은 파일들의 전체 크기 (0 이면 폴더를 지울 수 있다)
	 */
	public static long getDeleteFolderSize(File folder) {
		// Deletes as it walks and returns the size of what is left. An unreadable folder counts as
		// 0 even if it is not empty.
		long nSize = 0;
		File[] files = folder.listFiles();
		if (files == null) {
			return 0;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				nSize += getDeleteFolderSize(file);
				// The subfolder delete result is ignored. Its leftover file sizes were already
				// added above.
				file.delete();
			} else if (!file.delete()) {
				nSize += file.length();
			}
		}
		return nSize;
	}

	/**
	 * SD 카드 폴더(최상위 폴더 기준 상대 경로)의 하위 항목들을 이름 -> Uri 로 모은다.
	 */
	public static void getChildAllUri(Context context, String strRelativePath, HashMap<String, Uri> map) {
		String strTreeUri = SharedPreferenceUtil.getInstance().getMobileDefaultUri(context);
		if (strTreeUri == null) {
			return;
		}

		DocumentFile document = DocumentFile.fromTreeUri(context, Uri.parse(strTreeUri));
		String[] parts = strRelativePath.split("/");
		// Stops walking as soon as a path part is not found.
		for (int i = 0; i < parts.length && document != null; i++) {
			if (parts[i].length() == 0) {
				continue;
			}
			document = document.findFile(parts[i]);
		}
		if (document == null) {
			return;
		}

		for (DocumentFile child : document.listFiles()) {
			String strName = child.getName();
			if (strName != null) {
				map.put(strName, child.getUri());
			}
		}
	}

	/**
	 * 모아 둔 Uri 로 SD 카드 파일을 지운다.
	 * @return 권한(Uri)이 없으면 null
	 */
	public static FileItem.DELETE documentDelete(Context context, File file, HashMap<String, Uri> map) {
		// Looked up by name only, so the map must come from this file's own parent folder.
		Uri uri = map.get(file.getName());
		if (uri == null) {
			return null;
		}

		DocumentFile document = DocumentFile.fromTreeUri(context, uri);
		// A non-empty folder is never deleted here.
		if (document.isDirectory() && document.listFiles().length > 0) {
			return FileItem.DELETE.NONEMPTY;
		}
		if (document.delete()) {
			return FileItem.DELETE.SUCCESS;
		}
		return FileItem.DELETE.FAIL;
	}
}
