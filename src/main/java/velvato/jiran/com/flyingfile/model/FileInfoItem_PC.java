/*
 * Describes one file or folder on the PC side, using backslash-separated absolute paths. It is
 * Serializable so it can be passed whole. Directory status is decided by the type string equalling
 * "Folder", not by the stored isDirectory flag. The file name and parent folder are derived from
 * the path whenever no explicit name is set.
 */
package velvato.jiran.com.flyingfile.model;

import java.io.Serializable;

import velvato.jiran.com.flyingfile.util.FileTypeUtil;

public class FileInfoItem_PC implements Serializable{
	
	/**
	 * Must stay fixed so that instances serialized earlier still deserialize.
	 */
	private static final long serialVersionUID = -2508478104936714824L;
	private String str_FileAbsolutePath = null;
	private String str_FileDate = null;
	private String str_FileSize = null;
	private String str_FileType = null;
	private String FileName = null;
	private boolean isDirectory = false;
	private boolean isCheck = false;
	private boolean isDot;
	private String relativePath;
	
	public String getRelativePath() {
		return relativePath;
	}

	public void setRelativePath(String relativePath) {
		this.relativePath = relativePath;
	}

	public boolean isDot() {
		return isDot;
	}

	public void setDot(boolean isDot) {
		this.isDot = isDot;
	}

	public FileInfoItem_PC(String str_FileAbsolutePath, String str_FileDate,
			String str_FileSize, String str_FileType,boolean isDirectory) {
		super();
		this.str_FileAbsolutePath = str_FileAbsolutePath;
		this.str_FileDate = str_FileDate;
		this.str_FileSize = str_FileSize;
		this.str_FileType = str_FileType;
		this.isDirectory = isDirectory;
		this.isCheck = false;
	}

	public FileInfoItem_PC() {
		super();
	}

	public String getStr_FileAbsolutePath() {
		return str_FileAbsolutePath;
	}

	public void setStr_FileAbsolutePath(String str_FileAbsolutePath) {
		this.str_FileAbsolutePath = str_FileAbsolutePath;
	}

	public String getStr_FileDate() {
		return str_FileDate;
	}

	public void setStr_FileDate(String str_FileDate) {
		this.str_FileDate = str_FileDate;
	}

	public String getStr_FileSize() {
		return str_FileSize;
	}

	public void setStr_FileSize(String str_FileSize) {
		this.str_FileSize = str_FileSize;
	}

	public String getStr_FileType() {
		return str_FileType;
	}

	public void setStr_FileType(String str_FileType) {
		this.str_FileType = str_FileType;
	}

	public boolean isDirectory() {
		new FileTypeUtil();
		
		// Only the type string decides the answer. The isDirectory field set by the constructor or
		// setter is never read here, and a null type yields false.
		if(this.getStr_FileType()!=null){
			if (this.getStr_FileType().equals("Folder")) {
				return true;
			}
		}
		

		return false;
	}

	public void setDirectory(boolean isDirectory) {
		this.isDirectory = isDirectory;
	}

	public String getFileName() {

		// An explicit name set by setFileName takes precedence over the path-derived one. If both
		// the name and the path are null, the split below throws NullPointerException.
		if (FileName == null) {

			// The regex "\\\\" matches a single backslash. For example, "C:\Users\a.txt" splits
			// into three parts, and the last part, "a.txt", is returned.
			String[] result = str_FileAbsolutePath.split("\\\\");
			String strName = result[result.length - 1];

			return strName;
		} else {
			return FileName;
		}

	}

	public void setFileName(String fileName) {
		this.FileName = fileName;

	}

	public long get_Integer_FileSize() {

		String str = getStr_FileSize();
		// Throws NumberFormatException when the size string is null or not a whole number.
		long i = Long.parseLong(str);

		return i;

	}
	
	public boolean isCheck() {
		return isCheck;
	}

	public void setCheck(boolean isCheck) {
		this.isCheck = isCheck;
	}
	
	public String getParent(){
		
		String strCurrentPath = this.getStr_FileAbsolutePath();
		// For "C:\Users\a.txt", the parent is "C:\Users". A path with no backslash returns "root",
		// the same marker the session model uses for an unset current path.
		int index = strCurrentPath.lastIndexOf("\\");
		if(index<0){
			strCurrentPath = "root";
		}else{
			strCurrentPath = strCurrentPath.substring(0, index);
		}
		return strCurrentPath;
	}
}
