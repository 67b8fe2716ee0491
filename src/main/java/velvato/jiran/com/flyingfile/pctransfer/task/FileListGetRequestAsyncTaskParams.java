/*
 * Holds one file-list request: the folder path to request and the service that sends it.
 */
package velvato.jiran.com.flyingfile.pctransfer.task;

import velvato.jiran.com.flyingfile.pctransfer.service.BackgroundService;

public class FileListGetRequestAsyncTaskParams {
	private String strPath = null;
	/**
	 * May be null; the task then uses the service given to its constructor.
	 */
	private BackgroundService service = null;

	public FileListGetRequestAsyncTaskParams(String strPath, BackgroundService service) {
		this.strPath = strPath;
		this.service = service;
	}

	public String getStrPath() {
		return strPath;
	}

	public BackgroundService getService() {
		return service;
	}
}
