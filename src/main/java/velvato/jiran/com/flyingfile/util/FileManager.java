package velvato.jiran.com.flyingfile.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.io.UnsupportedEncodingException;
import java.text.Normalizer;

import velvato.jiran.com.flyingfile.custom.FileItemStringList;
import velvato.jiran.com.flyingfile.model.FileItem;
import velvato.jiran.com.flyingfile.model.FileItemList;
import velvato.jiran.com.flyingfile.model.FileList;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Lint checks are suppressed for the whole class, so API-level guards such as the SDK_INT checks
 * below must be kept by hand.
 */
@SuppressLint("NewApi")
@TargetApi(9)

public class FileManager {
	
	/**
	 * Created lazily on first call. The class has no other fields, so all callers share one
	 * stateless instance.
	 */
	private static FileManager instance = null;
	/**
	 * singleton instance
	 * @return FileManager Class
	 * */
	public static FileManager getInstance(){
		if(instance==null)
			instance = new FileManager();
		
		return instance;
	}	
	
	/**
	 * Get Actual Secondary storage Path (SD Card) 
	 * 
	 * e.g.
	 * 
	 * case : external sdcard 
	 * 
	 * secondary storage path is /storage/45F3-3515 (parent path)
	 * @param Context 
	 * @return File (/storage/45F3-3515)
	 */
	public File getSecondaryPackagePath(Context context){
		int SDK_INT = android.os.Build.VERSION.SDK_INT;
		
		// getExternalFilesDirs exists only from API 19; on older devices this method always
		// returns null.
		if(SDK_INT >=19 ){
			File [] fileList =  context.getExternalFilesDirs(null);
			
			// Index 0 is primary storage and index 1 is the first secondary volume. An entry is
			// null while its volume is unmounted.
			if(fileList.length>1){
				if(fileList[1]!=null){
					File file = fileList[1];
					// Returns the parent of the app's files directory on that volume, not the
					// volume root.
					return file.getParentFile();
				}
					
			}
		}
		return null;
	}
	/**
	 * Get Actual Secondary storage Path (SD Card) 
	 * 
	 * e.g.
	 * 
	 * case : external sdcard 
	 * 
	 * secondary storage path is /storage/45F3-3515 (parent path)
	 * @param Context 
	 * @return File (/storage/45F3-3515)
	 */
	public static File getSecondaryStorage(Context context,String strPath){
		File file = new File(strPath);
		return getSecondaryStorage(context, file);
	}
	/**
	 * Get Actual Secondary storage Path (SD Card) 
	 * 
	 * e.g.
	 * 
	 * case :  external sdcard 
	 * 
	 * secondary stoage path is /storage/45F3-3515
	 * @param Context 
	 * @return File (/storage/45F3-3515)
	 */
	public static File getSecondaryStorage(Context context,File file){
		int SDK_INT = android.os.Build.VERSION.SDK_INT;
		
		if(SDK_INT >=19 ){
			File [] fileList =  context.getExternalFilesDirs(null);
			File secondFile = null;
			if(fileList.length>1){
				if(fileList[1]!=null){
					
					secondFile = fileList[1];
					// Climbs up until the path splits into at most 3 parts. For example,
					// "/storage/ABCD-1234/Android/data/pkg/files" ends at "/storage/ABCD-1234",
					// which splits into ["", "storage", "ABCD-1234"].
					while(true){
						int size = secondFile.getAbsolutePath().split("/").length;
						if(size<=3) break;
						else
							secondFile = secondFile.getParentFile();
					}
					
					return secondFile;
				}
					
			}
		}
		return null;
	}
	/**
	 * returns the valid file name, shortened to fit the length limit and with the suffix appended
	 * @param String strFileName
	 * @param String strSuffix
	 * @return String file name (null if the encoding is not supported)
	 * */
	public String getAbleFileName(String strFileName,String strSuffix){
		
		// Lengths are counted in UTF-8 bytes. Name plus suffix must fit in 255 minus the "~"
		// marker, so 254 bytes; a 3-byte Korean character costs 3.
		String strResult = null;
		try {
			// UTF-8 is always supported, so the null return from the catch is not expected in
			// practice.
			byte [] bytesFileName = strFileName.getBytes("utf-8");
			byte [] bytesSuffix = null;
			if(strSuffix!=null)
				bytesSuffix = strSuffix.getBytes("utf-8");
			String strTempFileName;
			int nLen = bytesFileName.length;
			if(bytesSuffix!=null)
				nLen = nLen + bytesSuffix.length;
			byte [] bytesWave = "~".getBytes("utf-8");
			boolean isCut = false;
			while(true){
				if(nLen<=255-bytesWave.length)
					break;
			
			else{
				if(!isCut)
					isCut = true;
				
				strTempFileName = "";
				String strExec = null;
				if(strFileName.contains(".")){
					String [] strSplit = strFileName.split("\\.");
					for(int i = 0;i<strSplit.length-1;i++){
						strTempFileName += strSplit[i];
						if(i!=strSplit.length-2)
							strTempFileName +=".";
					}
					strExec = strSplit[strSplit.length-1];
				}
				else{
					strTempFileName = strFileName;
				}
				
				// Drops one character from the base name per pass and keeps the last extension.
				// The byte length is then measured again.
				strTempFileName = strTempFileName.substring(0, strTempFileName.length()-1);
				if(strExec!=null)
					strFileName = strTempFileName + "." + strExec;
				else
					strFileName = strTempFileName;
				
				nLen = strFileName.getBytes("utf-8").length;
				if(bytesSuffix!=null)
					nLen = nLen + bytesSuffix.length;
			}
		}
			
			// A shortened name gets "~" and then the suffix before the extension, e.g.
			// "longnam~(0).txt". An unshortened name gets only the suffix, e.g. "a(0).txt".
			if(isCut){
				if(strFileName.contains(".")){
					String [] strSplit =strFileName.split("\\.");
					String strTempFilename = "";
					for(int i = 0; i<strSplit.length-1;i++){
						strTempFilename+=strSplit[i];
						if(i!=strSplit.length-2)
							strTempFilename +=".";
					}
					strTempFilename = strTempFilename + "~";
					if(strSuffix!=null)
						strTempFilename = strTempFilename +strSuffix;
					strFileName = strTempFilename+"."+strSplit[strSplit.length-1];
				}
				else{
					strFileName = strFileName+"~";
					if(strSuffix!=null)
						strFileName = strFileName +strSuffix;
				}
			}
			else{
				if(strFileName.contains(".")){
					if(strSuffix!=null){
						String [] strSplit =strFileName.split("\\.");
						String strTempFilename = "";
						for(int i = 0; i<strSplit.length-1;i++){
							strTempFilename+=strSplit[i];
							
							if(i!=strSplit.length-2)
								strTempFilename +=".";
						}
						strTempFilename = strTempFilename +strSuffix;
						strFileName = strTempFilename+"."+strSplit[strSplit.length-1];
					}
				}
				else{
					if(strSuffix!=null)
						strFileName = strFileName +strSuffix;
				}
			}
			strResult = strFileName;
		} catch (UnsupportedEncodingException e) {
		}
		
		return strResult;
	}
	
	
	/***
	 * @param String strPath (filename)
	 * @return String strPath on dup checked file name
	 * it includes suffix
	 * */
	public static String getRenameFileSavePath(String strPath){
		
		String result = strPath;
		// Decomposed (NFD) names are composed to NFC so that the existence check and the saved
		// name use one form. ASCII names are unchanged.
		boolean isNeedNormalize = java.text.Normalizer.isNormalized(strPath, java.text.Normalizer.Form.NFD);
		if(isNeedNormalize)
			strPath = java.text.Normalizer.normalize(strPath, java.text.Normalizer.Form.NFC);
		File tempObj;
		
		int i = 0;
		String strDupCount = null;
		String strParentPath;
		
		do{
			tempObj = new File(strPath);
			strParentPath = tempObj.getParent();
			result = strParentPath+"/"+FileManager.getInstance().getAbleFileName(tempObj.getName(),strDupCount);
			File file = new File(result);
			// A zero-byte file at the candidate path is deleted and its name reused.
			if(file.exists()&&file.length() == 0)
				file.delete();
			
			if(!file.exists())
				break;
			else{
			
			int nLastIndex = strPath.lastIndexOf('.');
			String strTempBeforePath;
			String strTempAfterPath;
			
			if(nLastIndex == -1){
				strTempBeforePath = strPath;
				strTempAfterPath = "";
			}
			else{
				strTempBeforePath = strPath.substring(0,nLastIndex);
				strTempAfterPath = strPath.substring(nLastIndex);
			}
			String strDupPath = strTempBeforePath + "(" + i + ")" + strTempAfterPath;
			
			// Candidates run name, name(0), name(1) and so on. getAbleFileName inserts the count
			// before the extension.
			strDupCount = "("+i+")";
			i++;
			}

		}while(true);
		
		try {
		  tempObj = new File(strPath);
		  strParentPath = tempObj.getParent();
		  result = strParentPath+"/"+FileManager.getInstance().getAbleFileName(tempObj.getName(), strDupCount);
		}
		catch (Exception e) {
		}
		return result;
		
	}
	
	
	/***
	 * @param String path
	 * launch the file with external app if any matched app exists 
	 * */
	@SuppressLint("DefaultLocale")
	public void executeFile(Context context, String path,String strToast){
		String selectFilePath = path;
	    File file = new File(selectFilePath);
	    MimeTypeMap mtm = MimeTypeMap.getSingleton();
	    
	    String fileName = file.getName();
	  
	    // With no dot, lastIndexOf gives -1, so the whole lowercased name is used as the
	    // extension. For example, "README" becomes "readme".
	    String extension = fileName.substring(fileName.lastIndexOf(".")+1, fileName.length()).toLowerCase();
	    String mimeType = mtm.getMimeTypeFromExtension(extension);
	    
	    if (mimeType != null ) {
	    		Intent intent = new Intent();
	    		intent.setAction(Intent.ACTION_VIEW);
	    		Uri uri;
	    		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N&&!isExternelURI(context, file)){
	    			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    			try {
					String packageName = context.getPackageName() + ".provider";
					uri = FileProvider.getUriForFile(context, packageName, file);
				} catch (Exception e) {
					e.printStackTrace();
					// getUriForFile throws for paths outside the provider's configured roots, so
					// the plain file URI is used instead.
					uri = Uri.fromFile(file);

				}
	    		}

	    		else
	    			uri = Uri.fromFile(file);
	    		
	    		intent.setDataAndType(uri, mimeType);
	    		
	    		
	    		try{
	    			context.startActivity(intent);
		    	} 
		    	catch(ActivityNotFoundException e){
		    		  Toast.makeText(context, strToast, Toast.LENGTH_SHORT).show();
		    		  
		    	}
		    	
		    	return;
	    	
	    }	
	    
	    	// This is also shown when the extension has no known MIME type.
	    	Toast.makeText(context, strToast, Toast.LENGTH_SHORT).show();
	    	return;
		
	}
	

	/**
	 * check current path is root or not 
	 * @param String strCurrentPath
	 * @return boolean (true: is root or false)
	 * */
	public static boolean isRootDirectory(String strCurrentPath){
		
		if(strCurrentPath==null){
			return false;
		}
		
		int idx = -1,cnt = 0;
		do{
			idx = strCurrentPath.indexOf("/", idx+1);
			if(idx != -1){
				cnt++;
			}
		}while(idx != -1);
		// True only for exactly one "/". For example, "/" and "/sdcard" give true, while
		// "/storage/emulated" gives false.
		if(cnt == 1){//count for "/" symbol
			return true;
		}
		
		return false;
	}
	
	
	/*****pref*****/
	
	/**
	 * get fileid header(Folder or selected header hash map)
	 * @return json file header object (empty means that did not have any data setted before)
	 * 
	 * */
	public JSONObject getPrefFileidHeader(Context context,String strFileid){
		
		String strObj =  SharedPreferenceUtil.getInstance().getCache(context, strFileid);
		
		try{
			JSONObject obj=null;
			// No cached value yields an empty object. Unparseable or non-object JSON yields null,
			// so callers must tell the two apart.
			if(strObj==null){
				obj = new JSONObject();
			}
			else{
				JSONParser parser = new JSONParser();
				obj = (JSONObject)parser.parse(strObj);
			}
			
			return obj;
		}
		catch(Exception e){
			
		}
		
		return null;
	}
	
	/**
	 * set fileid header(Folder or selected header hash map)
	 * @return success or not
	 * 
	 * */
	public boolean setPrefFileidHeader(Context context,String strFileid,String strJSON){
		SharedPreferenceUtil.getInstance().setCache(context, strFileid, strJSON);

		return true;
	}
	
	/**
	 * remove fileid header(Folder or selected header hash map)
	 * @return success or not 
	 * 
	 * */
	public boolean removePrefFileidHeader(Context context,String strFileid){
		
		SharedPreferenceUtil.getInstance().removeCache(context, strFileid);
		
		return true;
	}


	
	// 폴더의 하위 파일을 Recursive 검색, 파일만 추출
	/***
	 * @param FileItemList arr in strRoot
	 * @return single kind of files list (no directories)
	 * */
	public void searchRecursiveAllPath(FileItemList arr, File root) throws Exception {
	    if(arr == null){
	        throw new Exception("arr is null");
	    }

	    if(!root.exists()){
	    	throw new Exception("file or path is not exist");
	    }

	    // Zero-length files are skipped; directories are always kept for descent.
	    File[] innerFiles = root.listFiles(new FileFilter() {
			
			@Override
			public boolean accept(File pathname) {
				if(pathname.isDirectory()||pathname.length()!=0){
					return true;
				}
				return false;
			}
		});
	    
	    // listFiles returns null when root is a regular file or cannot be read. Such a root is
	    // then added itself.
	    if(innerFiles == null){
	    	innerFiles = new File[0];
	    }
	    
	    // A directory with nothing accepted (empty, or only empty files) is added itself, so empty
	    // folders stay in the list.
	    if(innerFiles.length == 0){
	    	FileItem item = new FileItem(root.getAbsolutePath());
	    	arr.add(item);
	    }
	    
	    for (int i = 0; i < innerFiles.length; i++) { 
	        if (innerFiles[i].isDirectory()) { 
	            searchRecursiveAllPath(arr, innerFiles[i]);
	        } else { 
	        	if(innerFiles[i].length() != 0){
	        		FileItem item = new FileItem(innerFiles[i].getAbsolutePath());
	        		arr.add(item);
	        	}
	        }
	    }
	    
	    Log.d("aa", "aa");
	}
	
	
	/***
	 * @param FileList arr in strRoot
	 * @return single kind of files list (no directories)
	 * */
	public void searchRecursiveAllPath(FileList arr, File root) throws Exception {
	    if(arr == null){
	        throw new Exception("arr is null");
	    }

	    if(!root.exists()){
	    	throw new Exception("file or path is not exist");
	    }

	    File[] innerFiles = root.listFiles(new FileFilter() {
			
			@Override
			public boolean accept(File pathname) {
				if(pathname.isDirectory()||pathname.length()!=0){
					return true;
				}
				return false;
			}
		});
	    
	    if(innerFiles == null){
	    	innerFiles = new File[0];
	    }
	    
	    if(innerFiles.length == 0){
	    	arr.add(root);
	    }
	    
	    for (int i = 0; i < innerFiles.length; i++) { 
	        if (innerFiles[i].isDirectory()) { 
	            searchRecursiveAllPath(arr, innerFiles[i]);
	        } else { 
	        	if(innerFiles[i].length() != 0)
	        		arr.add(innerFiles[i]);
	        }
	    }
	}
	
	
	/**
	 * @param FileItemStringList arr in strRoot
	 * @return single kind of files list (no directories)
	 * */
	public void searchRecursiveAllPath(FileItemStringList arr ,String strRoot) throws Exception {
	    if(arr == null){
	        throw new Exception("arr is null");
	    }

	    File dir = new File(strRoot);
	    if(!dir.exists()){
	    	throw new Exception("file or path is not exist");
	    }

	    File[] innerFiles = dir.listFiles(new FileFilter() {
			
			@Override
			public boolean accept(File pathname) {
				if(pathname.isDirectory()||pathname.length()!=0){
					return true;
				}
				return false;
			}
		});
	    
	    if(innerFiles == null){
	    	innerFiles = new File[0];
	    }
	    
	    if(innerFiles.length == 0){
	    	arr.add(strRoot);
	    }
	    
	    for (int i = 0; i < innerFiles.length; i++) { 
	        if (innerFiles[i].isDirectory()) { 
	            searchRecursiveAllPath(arr, innerFiles[i].getAbsolutePath());
	        } else { 
	            arr.add(innerFiles[i].getAbsolutePath());
	        }
	    }
	    
	}
	
	/**
	 * returns true if current storage path is external 
	 * @param Context context 
	 * @return boolean 
	 * */
	public boolean isExternelURI(Context context){
		
		String savePath = SharedPreferenceUtil.getInstance().getMobileDefaultPath(context);
		File secondryFile = FileManager.getSecondaryStorage(context, "");
		// The save path counts as external when it contains the secondary root path as a
		// substring, and only from API 21.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP&&savePath!=null&&secondryFile!=null&&savePath.contains(secondryFile.getAbsolutePath()))
			return true;
		return false;
	}

	
	/**
	 * returns true if file path is external 
	 * @param Context context 
	 * @param File file
	 * @return boolean 
	 * */
	public static boolean isExternelURI(Context context, File file){
		

		File secondryFile = FileManager.getSecondaryStorage(context, "");
		if(android.os.Build.VERSION.SDK_INT >= 21&&file!=null&&secondryFile!=null&&file.getAbsolutePath().contains(secondryFile.getAbsolutePath()))
			return true;
		return false;
	}
	
}
