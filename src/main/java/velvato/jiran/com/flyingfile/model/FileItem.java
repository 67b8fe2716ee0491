package velvato.jiran.com.flyingfile.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.io.Serializable;

import velvato.jiran.com.flyingfile.util.FileManager;

/**
 * 단말 파일 목록의 항목 (선택 여부, 썸네일, 촬영일 ...)
 */
public class FileItem extends File implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized items readable. Changing it makes earlier
	 * serialized FileItems fail to deserialize.
	 */
	private static final long serialVersionUID = 3150624470328311387L;

	// 삭제 결과
	public enum DELETE {
		/**
		 * delete(Context) returns the ordinal of these, so reordering the constants changes the
		 * returned ints.
		 */
		SUCCESS, FAIL, NONEMPTY, RESTRICTION
	}

	private String strThumbnailPath = null;
	private String strFileType = null;
	private long dateTaken = 0;
	private boolean isForceDirectory = false;
	/**
	 * This is transient, so it is null again after deserialization.
	 */
	private transient ApplicationInfo applicationInfo = null;
	private boolean isCheck = false;
	private boolean isAutoSkip = false;

	public FileItem(String path) {
		super(path);
	}

	// 상위 폴더로 가는 항목 ("..")
	public boolean isDot() {
		// The match is by name only, so any entry whose last name part is ".." counts.
		return "..".equals(getName());
	}

	@Override
	public boolean isDirectory() {
		// The forced flag can only add directory status. setDirectory(false) does not hide a real
		// directory.
		return isForceDirectory || super.isDirectory();
	}

	// 목록에 폴더로 보이게 한다 (접근할 수 없는 폴더)
	public void setDirectory(boolean isDirectory) {
		this.isForceDirectory = isDirectory;
	}

	public String getStrThumbnailPath() {
		return strThumbnailPath;
	}

	public void setStrThumbnailPath(String strThumbnailPath) {
		this.strThumbnailPath = strThumbnailPath;
	}

	public String getStrFileType() {
		return strFileType;
	}

	public void setStrFileType(String strFileType) {
		this.strFileType = strFileType;
	}

	// 사진/동영상 촬영 시간 (ms, 없으면 0)
	public long getDateTaken() {
		return dateTaken;
	}

	public void setDateTaken(long dateTaken) {
		this.dateTaken = dateTaken;
	}

	// 앱(apk) 항목의 앱 정보
	public ApplicationInfo getApplicationInfo() {
		return applicationInfo;
	}

	public void setApplicationInfo(ApplicationInfo applicationInfo) {
		this.applicationInfo = applicationInfo;
	}

	public boolean isCheck() {
		return isCheck;
	}

	public void setCheck(boolean isCheck) {
		this.isCheck = isCheck;
	}

	// 이어보내기에서 건너뛸 파일
	public boolean isAutoSkip() {
		return isAutoSkip;
	}

	public void setAutoSkip(boolean isAutoSkip) {
		this.isAutoSkip = isAutoSkip;
	}

	/**
	 * 삭제
	 * @return DELETE 의 ordinal (SD 카드라서 지울 수 없으면 RESTRICTION : 트리 Uri 로 다시 지운다)
	 */
	public int delete(Context context) {
		// A file that no longer exists counts as deleted.
		if (!exists()) {
			return DELETE.SUCCESS.ordinal();
		}

		// super.isDirectory is used so a forced directory flag does not change this check. If
		// list() returns null, deletion is still tried.
		if (super.isDirectory()) {
			String[] children = list();
			if (children != null && children.length > 0) {
				return DELETE.NONEMPTY.ordinal();
			}
		}

		if (super.delete()) {
			return DELETE.SUCCESS.ordinal();
		}

		// RESTRICTION is returned only after the plain delete has failed.
		if (FileManager.isExternelURI(context, this)) {
			return DELETE.RESTRICTION.ordinal();
		}
		return DELETE.FAIL.ordinal();
	}
}
