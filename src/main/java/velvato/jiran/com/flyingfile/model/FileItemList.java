/*
 * An ArrayList that keeps running totals of non-folder items, folders and the total byte size of
 * files as items pass through add, remove by index, clear and addAll. Every element must be a
 * FileItem, otherwise add and remove throw ClassCastException. The totals are updated only in the
 * methods overridden here.
 */
package velvato.jiran.com.flyingfile.model;

import java.util.ArrayList;
import java.util.Collection;

public class FileItemList<T> extends ArrayList<T>{

	private static final long serialVersionUID = -2758593542624976295L;
	int nTotalCntNotFolder = 0;
	int nTotalFolderCnt = 0;
	long totalsize = 0;
	
	public int getnTotalCntNotFolder(){
		return nTotalCntNotFolder;
	}
	
	public int getFolderCnt(){
		return nTotalFolderCnt;
	}
	
	public long getTotalsize() {
		return totalsize;
	}

	@Override
	public boolean add(T object) {
		FileItem file = (FileItem)object;
		if(!file.isDirectory()){
			totalsize += file.length();
			nTotalCntNotFolder++;
		}else{
			nTotalFolderCnt++;
		}
		return super.add(object);
	}

	@Override
	public void clear() {
		
		totalsize = 0;
		nTotalCntNotFolder = 0;
		nTotalFolderCnt = 0;
		super.clear();
		
	}

	@Override
	public T remove(int index) {
		// The item is read before super.remove so its size and kind can be subtracted.
		FileItem file = (FileItem) this.get(index);
		if(!file.isDirectory()){
			nTotalCntNotFolder--;
			totalsize -= file.length();
		}else{
			nTotalFolderCnt--;
		}
		return super.remove(index);
	}

	@Override
	public boolean addAll(Collection<? extends T> collection) {
		// The argument must itself be a FileItemList. Its precomputed totals are added instead of
		// re-examining each item.
		nTotalCntNotFolder += ((FileItemList)collection).getnTotalCntNotFolder();
		totalsize += ((FileItemList)collection).getTotalsize();
		nTotalFolderCnt += ((FileItemList)collection).getFolderCnt();
		return super.addAll(collection);
	}
	
	@Override
	public boolean addAll(int index, Collection<? extends T> collection) {
		nTotalCntNotFolder += ((FileItemList)collection).getnTotalCntNotFolder();
		totalsize += ((FileItemList)collection).getTotalsize();
		nTotalFolderCnt += ((FileItemList)collection).getFolderCnt();
		return super.addAll(index, collection);
	}
}
