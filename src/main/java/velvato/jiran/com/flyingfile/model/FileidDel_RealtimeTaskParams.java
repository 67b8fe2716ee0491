/*
 * Holds the realtime file ID deletion request: file ID and language, plus a buffer size that is
 * set separately.
 */
package velvato.jiran.com.flyingfile.model;

import velvato.jiran.com.flyingfile.util.LanguageUtil;

// fileiddel_realtime/<id> 요청 파라미터
public class FileidDel_RealtimeTaskParams {

    private String fileid;
    private LanguageUtil.Language lang;
    /**
     * Not set by the constructor, so it reads 0 until setnBufsize is called.
     */
    private int nBufsize;

    public FileidDel_RealtimeTaskParams(String fileid, LanguageUtil.Language lang) {
        this.fileid = fileid;
        this.lang = lang;
    }

    public String getFileid() {
        return fileid;
    }

    public LanguageUtil.Language getLang() {
        return lang;
    }

    public int getnBufsize() {
        return nBufsize;
    }

    public void setnBufsize(int nBufsize) {
        this.nBufsize = nBufsize;
    }

}
