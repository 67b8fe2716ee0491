/*
 * Mutable result of the realtime file ID request: success flag, file ID, port and message.
 */
package velvato.jiran.com.flyingfile.model;

// fileid_realtime 결과
public class RealtimeResult {

    private boolean success;
    private String fileid;
    /**
     * An int here, while FileListTaskResult keeps its port as a String.
     */
    private int port;
    private String msg;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getFileid() {
        return fileid;
    }

    public void setFileid(String fileid) {
        this.fileid = fileid;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

}
