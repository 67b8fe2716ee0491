/*
 * Tests whether paths can be written by actually opening files, not by reading permission flags.
 * Directory probes append to a file "a.txt" inside the directory and delete it only if they
 * created it; because append mode does not truncate, an existing file of that name keeps its
 * contents. Two checks probe only on API level 19 and report true on every other level.
 * isSecondaryStorage compares a path against the secondary storage root obtained from FileManager.
 */
package velvato.jiran.com.flyingfile.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class PermissionUtil {
	private static PermissionUtil instance = null;
	
	public static PermissionUtil getInstance(){
		if(instance == null){
			instance = new PermissionUtil();
		}
		return instance;
	}
	/**
	 * For a directory the a.txt probe is used; for any other path the path itself is opened in
	 * append mode, which creates the file if missing and leaves it there. Any exception returns
	 * false.
	 */
	public boolean isAbleFileWritePath(String strPath){
		boolean isAble = true;
		try{
			File folder = new File(strPath);
			if(folder.isDirectory()){
				File file = new File(strPath+"/a.txt");
				boolean alreadyExist = false;
				if(file.exists()){
					alreadyExist = true;
				}
				FileOutputStream fos = new FileOutputStream(file, true);
				fos.close();
				if(!alreadyExist){
					file.delete();
				}
			}else{
				FileOutputStream fos = new FileOutputStream(folder, true);
				fos.close();
			}
		}catch(Exception e){
			isAble = false;
		}
		return isAble;
	}
	/**
	 * Both strings are lower-cased with an English locale before the prefix test, e.g. root
	 * "/storage/ABCD" and path "/storage/abcd/x" give true; a null root gives false.
	 */
	public boolean isSecondaryStorage(Context context, String strPath) {
		File file = FileManager.getInstance().getSecondaryStorage(context,strPath);
		
		if(file == null){
			return false;
		}else{
			String strSecondaryPath = file.getAbsolutePath();
			strSecondaryPath = strSecondaryPath.toLowerCase(Locale.ENGLISH);
			strPath = strPath.toLowerCase(Locale.ENGLISH);
			return strPath.startsWith(strSecondaryPath);
			}
	}
	//폴더안의 파일을 검사하기 위해 제작하는 boolean
	@SuppressLint("NewApi")
	public boolean isExistPath(String strPath){
		// The probe succeeding gives true; if it throws, the path still counts when it is a
		// directory with at least one entry, so a non-empty folder that cannot be written is
		// reported as existing. A non-directory, an empty folder or an unlistable one gives false.
		boolean isAble = true;
		File file = new File(strPath+"/a.txt");
		try{
			boolean alreadyExist = false;
			if(file.exists()){
			alreadyExist = true;
			}
		FileOutputStream fos = new FileOutputStream(file, true);
		fos.close();
		if(!alreadyExist){
			file.delete();
			}
		}catch(Exception e){
			File folder = new File(strPath);
			if(folder.isDirectory()){
				File[] subFiles = new File(strPath).listFiles();
				if(subFiles == null || subFiles.length ==0){
					isAble = false;
				}
			}else{
				isAble = false;
			}
		}
		return isAble;
		
	}
	
	/**
	 * Probes only when SDK_INT is exactly 19, and only FileNotFoundException and IOException are
	 * turned into false.
	 */
	@SuppressLint({ "NewApi", "DefaultLocale" })
	public boolean isFolderWritePermission(String strPath){
		boolean isAble = true;
		if(Build.VERSION.SDK_INT==19 ){
			File file = new File(strPath+"/a.txt");
			boolean alreadyExist = false;
			if(file.exists()){
				alreadyExist = true;
			}
			try {
			  	FileOutputStream fos = new FileOutputStream(file, true);
			  	fos.close();
			  	if(!alreadyExist){
			  	file.delete();
			  	}
			}catch (FileNotFoundException e) {
				isAble = false;
			}catch (IOException e) {
				isAble = false;				
			}
		}
		return isAble;
	}
	/**
	 * On API 19 createNewFile creates the file and leaves it; its boolean result is ignored, so an
	 * already existing file also yields true and only an IOException yields false.
	 */
	@SuppressLint({ "NewApi", "DefaultLocale" })
	public boolean isFileWritePermission(String strPath) {
		boolean isAble = true;
		if(Build.VERSION.SDK_INT==19 ){
			File file = new File(strPath);
			try {
			 	file.createNewFile();
			}catch (FileNotFoundException e) {
			  isAble = false;
			}catch (IOException e) {
				isAble = false;				
			}
		}
		return isAble;
	}
	
	
}
