/*
 * Holds the details of one connected peer session in one mutable object: its UDP message, account
 * email, PC name, IP address, received and current paths, network and connection flags, explorer
 * and UDP version numbers, and sending modes. Nearly every member is a plain getter or setter. Two
 * accessors differ: the auto-sending mode is stored as an int but read as a boolean, and the
 * current path reads as "root" until one is set.
 */
package velvato.jiran.com.flyingfile.model;

import velvato.jiran.com.flyingfile.pctransfer.udp.UDPMessageDomain;

public class BackgroundServiceSessionInfoDomain {

	private UDPMessageDomain messageParam = null;
	private String email;
	private String pcName = null;
	private String ipAddress = null;
	private String receivedPath = null;
	private String currentPath = null;
	private boolean sameNetwork = false;
	private boolean connect = false;
	private int explorer = 0;
	private int udpVersion = 0;
	/**
	 * Stored as an int as received; isAutoSending treats 0 as off and any other value as on.
	 */
	private int isAutoSending = 0;
	private boolean isSyncSending = false;
	
	public boolean isSyncSending() {
		return isSyncSending;
	}
	public void setSyncSending(boolean isSyncSending) {
		this.isSyncSending = isSyncSending;
	}
	public boolean isAutoSending() {
		// Any nonzero value counts as on. For example, 1 or 2 gives true and 0 gives false.
		if(isAutoSending == 0){
			return false;
		}
		return true;
	}
	public void setAutoSending(int isAutoSending) {
		this.isAutoSending = isAutoSending;
	}
	public int getUdpVersion() {
		return udpVersion;
	}
	public void setUdpVersion(int udpVersion) {
		this.udpVersion = udpVersion;
	}
	public int getExplorer() {
		return explorer;
	}
	public void setExplorer(int explorer) {
		this.explorer = explorer;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public UDPMessageDomain getMessageParam() {
		return messageParam;
	}
	public void setMessageParam(UDPMessageDomain messageParam) {
		this.messageParam = messageParam;
	}
	public String getPcName() {
		return pcName;
	}
	public void setPcName(String pcName) {
		this.pcName = pcName;
	}
	public String getIpAddress() {
		return ipAddress;
	}
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	public String getReceivedPath() {
		return receivedPath;
	}
	public void setReceivedPath(String receivedPath) {
		this.receivedPath = receivedPath;
	}
	public boolean isSameNetwork() {
		return sameNetwork;
	}
	public void setSameNetwork(boolean sameNetwork) {
		this.sameNetwork = sameNetwork;
	}
	public boolean isConnect() {
		return connect;
	}
	public void setConnect(boolean connect) {
		this.connect = connect;
	}
	public String getCurrentPath() {
		// A null path reads as "root", so callers never get null, and setting null resets the
		// reading to "root".
		if(currentPath==null){
			return "root";
		}
		return currentPath;
	}
	public void setCurrentPath(String currentPath) {
		this.currentPath = currentPath;
	}
}
