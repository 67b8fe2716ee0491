/*
 * Holds files while keeping a running byte total and a count of non-directory entries, which add,
 * remove and clear adjust as entries change.
 */
package velvato.jiran.com.flyingfile.model;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class FileList extends ArrayList<File>{

	private static final long serialVersionUID = -2758593542624976295L;
	long totalsize = 0;
	int nTotalCntNotFolder = 0;
	
	public int getnTotalCntNotFolder(){
		return nTotalCntNotFolder;
	}
	
	public long getTotalsize() {
		return totalsize;
	}

	@Override
	public boolean add(File object) {
		// Directories add nothing; a file's length is read at the moment it is added.
		if (!object.isDirectory()) {
			totalsize += object.length();
			nTotalCntNotFolder++;
		}
		return super.add(object);
	}

	@Override
	public void clear() {
		totalsize = 0;
		nTotalCntNotFolder = 0;
		super.clear();
	}

	@Override
	public File remove(int index) {
		// Fetching first means a bad index throws before the counters change.
		File file = this.get(index);
		if (!file.isDirectory()) {
			totalsize -= file.length();
			nTotalCntNotFolder--;
		}
		return super.remove(index);
	}

	@Override
	public boolean remove(Object object) {
		int index = indexOf(object);
		if (index < 0) {
			return false;
		}
		// Goes through remove(int) so the counters drop too.
		remove(index);
		return true;
	}

	@Override
	public boolean addAll(Collection<? extends File> collection) {
		for (File file : collection) {
			add(file);
		}
		// Reports a change whenever the collection had any element.
		return !collection.isEmpty();
	}
}
