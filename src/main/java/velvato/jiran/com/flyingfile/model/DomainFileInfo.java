package velvato.jiran.com.flyingfile.model;

import java.io.File;

import velvato.jiran.com.flyingfile.util.FileManager;

/**
 * PC 에서 받는 파일의 정보
 */
public class DomainFileInfo {

	private File file = null;				// 실제로 쓰는 파일
	private String strFileSavePath = null;	// 저장할 경로
	private String strRenameFileSavePath = null;
	private long nFileSize = 0;
	private long nFilePointer = 0;			// 이어받기 위치
	private boolean isDirectory = false;

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public String getStrFileSavePath() {
		return strFileSavePath;
	}

	public void setStrFileSavePath(String strFileSavePath) {
		this.strFileSavePath = strFileSavePath;
		// Clearing the cached rename path makes the next getRenameFileSavePath compute it again
		// for the new save path.
		this.strRenameFileSavePath = null;
	}

	/**
	 * 같은 이름의 파일이 있으면 "(n)" 을 붙인 저장 경로. 한번 정하면 같은 값을 돌려준다.
	 */
	public String getRenameFileSavePath() {
		// While no save path is set, this returns null and caches nothing, so a call after setting
		// a path still computes the rename.
		if (strRenameFileSavePath == null && strFileSavePath != null) {
			strRenameFileSavePath = FileManager.getRenameFileSavePath(strFileSavePath);
		}
		return strRenameFileSavePath;
	}

	public long getnFileSize() {
		return nFileSize;
	}

	public void setnFileSize(long nFileSize) {
		this.nFileSize = nFileSize;
	}

	public void setnFilePointer(long nFilePointer) {
		this.nFilePointer = nFilePointer;
	}

	public boolean isDirectory() {
		return isDirectory;
	}

	public void setDirectory(boolean isDirectory) {
		this.isDirectory = isDirectory;
	}
}
