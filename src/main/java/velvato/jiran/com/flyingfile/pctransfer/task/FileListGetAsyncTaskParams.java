/*
 * Groups the three inputs FileListGetAsyncTask reads from its first parameter: the requested path,
 * the connection parameters and the BackgroundService.
 */
package velvato.jiran.com.flyingfile.pctransfer.task;

import velvato.jiran.com.flyingfile.model.TcpConnectDomain;
import velvato.jiran.com.flyingfile.pctransfer.service.BackgroundService;

public class FileListGetAsyncTaskParams {

	/**
	 * doInBackground compares this with "root" to decide whether the final list is sorted and gets
	 * a ".." entry.
	 */
	private String strPath = null;
	private TcpConnectDomain param = null;
	/**
	 * Supplies socket registration, the shared RUDP socket and closeTCPSocket to the task.
	 */
	private BackgroundService service = null;
	
	public FileListGetAsyncTaskParams(String strPath, TcpConnectDomain param, BackgroundService service){
		this.strPath = strPath;
		this.param = param;
		this.service = service;
	}
	
	public String getStrPath() {
		return strPath;
	}
	public void setStrPath(String strPath) {
		this.strPath = strPath;
	}
	public TcpConnectDomain getParam() {
		return param;
	}
	public void setParam(TcpConnectDomain param) {
		this.param = param;
	}
	public BackgroundService getService() {
		return service;
	}
	public void setService(BackgroundService service) {
		this.service = service;
	}
	
}
