/*
 * Carries the parameters for a real-time status request. The constructor fills six fields. The
 * append flag and the buffer size are set afterwards, so they stay false and 0 unless the caller
 * sets them. The file name and size are passed as ParamFileInfo objects, not as plain strings or
 * numbers.
 */
package velvato.jiran.com.flyingfile.model;

import velvato.jiran.com.flyingfile.util.LanguageUtil;

// fileid_realtime 요청 파라미터
public class StatusRealtimeParams {

    private LanguageUtil.Language lang;
    private String email;
    private String fileid;
    private boolean secure;
    private ParamFileInfo filename;
    private ParamFileInfo filesize;
    private boolean append;
    /**
     * Defaults to 0 until setnBufsize is called, because the constructor does not take it.
     */
    private int nBufsize;

    public StatusRealtimeParams(LanguageUtil.Language lang, String email, String fileid, boolean secure, ParamFileInfo filename, ParamFileInfo filesize) {
        this.lang = lang;
        this.email = email;
        this.fileid = fileid;
        this.secure = secure;
        this.filename = filename;
        this.filesize = filesize;
    }

    public LanguageUtil.Language getLang() {
        return lang;
    }

    public String getEmail() {
        return email;
    }

    public ParamFileInfo getFilename() {
        return filename;
    }

    public ParamFileInfo getFilesize() {
        return filesize;
    }

    public boolean isAppend() {
        return append;
    }

    public void setAppend(boolean append) {
        this.append = append;
    }

    public int getnBufsize() {
        return nBufsize;
    }

    public void setnBufsize(int nBufsize) {
        this.nBufsize = nBufsize;
    }

}
