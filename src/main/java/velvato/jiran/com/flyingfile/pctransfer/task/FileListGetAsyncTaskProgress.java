/*
 * Progress value sent from FileListGetAsyncTask to its UI-thread update: an event code plus a
 * per-chunk count or the final combined list, depending on the event.
 */
package velvato.jiran.com.flyingfile.pctransfer.task;

import java.util.List;

import velvato.jiran.com.flyingfile.model.FileInfoItem_PC;

public class FileListGetAsyncTaskProgress {

	private int event;
	/**
	 * Set only for the file-count event, where it holds the entries added from one chunk.
	 */
	private int nAddCnt;
	/**
	 * Set only for the set-adapter event; for any other event it stays null.
	 */
	private List<FileInfoItem_PC> list = null;

	public int getnAddCnt() {
		return nAddCnt;
	}

	public int getEvent() {
		return event;
	}

	public void setEvent(int event) {
		this.event = event;
	}

	public void setnAddCnt(int nAddCnt) {
		this.nAddCnt = nAddCnt;
	}

	public List<FileInfoItem_PC> getList() {
		return list;
	}

	public void setList(List<FileInfoItem_PC> list) {
		this.list = list;
	}

}
