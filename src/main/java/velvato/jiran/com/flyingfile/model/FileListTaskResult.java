/*
 * Mutable result of the file list request. It carries the success flag and message, the sender's
 * device type and address, the append, realtime and secure flags, the file entries and a host.
 * Every field except secure has a getter.
 */
package velvato.jiran.com.flyingfile.model;

import java.util.List;

// filelist/<id> 결과
public class FileListTaskResult {

    private boolean success;
    private String msg;
    private int senderdevicetype;
    private String ip;
    /**
     * The port is kept as a String, unlike the int port in RealtimeResult, so readers must parse
     * it themselves.
     */
    private String port;
    private boolean append;
    private boolean realtime;
    private boolean secure;
    /**
     * Stays null until setInfo is called. getInfo returns the stored list itself, so changes
     * through it are visible here.
     */
    private List<FileListTaskItem> info;
    private String host;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getSenderdevicetype() {
        return senderdevicetype;
    }

    public void setSenderdevicetype(int senderdevicetype) {
        this.senderdevicetype = senderdevicetype;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public boolean isAppend() {
        return append;
    }

    public void setAppend(boolean append) {
        this.append = append;
    }

    public boolean isRealtime() {
        return realtime;
    }

    public void setRealtime(boolean realtime) {
        this.realtime = realtime;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public List<FileListTaskItem> getInfo() {
        return info;
    }

    public void setInfo(List<FileListTaskItem> info) {
        this.info = info;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

}
