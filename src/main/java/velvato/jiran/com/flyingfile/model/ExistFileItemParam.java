/*
 * Gathers resume points for a file as index-to-file-pointer pairs and keeps them in two forms. One
 * is a pipe-separated "idx:pointer" string for a request parameter, and the other is a map for
 * lookups. A separate flag records whether the download is a resume.
 */
package velvato.jiran.com.flyingfile.model;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

public class ExistFileItemParam {

	private StringBuffer buffer = null;
	private Map<Integer, Long> skipList = null;
	private boolean isResumDownload = false;
	
	@SuppressLint("UseSparseArrays")
	public ExistFileItemParam() {
		buffer = new StringBuffer();
		skipList = new HashMap<Integer, Long>();
	}
	
	public boolean isResumDownload() {
		return isResumDownload;
	}

	public void setResumDownload(boolean resumDownload) {
		isResumDownload = resumDownload;
	}
	
	/**
	 * Only the first pair is written without a leading pipe. For example, adding (3,100) then
	 * (5,200) gives "3:100|5:200". A repeated idx overwrites the map entry but is appended to the
	 * string again.
	 */
	public void addFilePointer(String strFilename, int idx, long filepointer){
		String strFormat = null;
		
		if(buffer.length()>0){
			strFormat = "|%d:%d";
			strFormat = String.format(strFormat, idx, filepointer);
			buffer.append(strFormat);
		}else{
			strFormat = "%d:%d";
			strFormat = String.format(strFormat, idx, filepointer);
			buffer.append(strFormat);
		}
		skipList.put(idx, filepointer);
	}
	
	public String getParam(){
		return buffer.toString();
	}
	
	public Map<Integer, Long> getSkipList() {
		return skipList;
	}

	/**
	 * Becomes true once at least one pointer has been added.
	 */
	public boolean isAbleFileAppend(){
		if(skipList.size()>0){
			return true;
		}
		return false;
	}
	
	public int getLengthSkipListSize(){
		return skipList.size();
	}
}
