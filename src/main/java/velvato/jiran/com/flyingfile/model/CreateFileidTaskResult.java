/*
 * Mutable result of the file ID creation request, filled field by field through setters. Only the
 * success flag and nothing else can be read back through a getter here.
 */
package velvato.jiran.com.flyingfile.model;

// 파일 ID 생성 결과
public class CreateFileidTaskResult {

    private boolean success;
    private String fileid;
    private String date_fmt;
    private boolean secure;
    private String email;
    private String host;
    /**
     * Set alongside the other fields. There is no getter for it in this class.
     */
    private String msg;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setFileid(String fileid) {
        this.fileid = fileid;
    }

    public void setDate_fmt(String date_fmt) {
        this.date_fmt = date_fmt;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

}
