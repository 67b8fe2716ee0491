/*
 * Carries the parameters for a skip-list request: a file id, a buffer size and a language. Each
 * field starts at null or 0 until its setter is called.
 */
package velvato.jiran.com.flyingfile.model;

import velvato.jiran.com.flyingfile.util.LanguageUtil;

// skiplist/<id> 요청 파라미터
public class SkipListTaskParams {

    private String fileid;
    private int bufsize;
    private LanguageUtil.Language lang;

    public String getFileid() {
        return fileid;
    }

    public void setFileid(String fileid) {
        this.fileid = fileid;
    }

    public int getBufsize() {
        return bufsize;
    }

    public void setBufsize(int bufsize) {
        this.bufsize = bufsize;
    }

    public LanguageUtil.Language getLang() {
        return lang;
    }

    public void setLang(LanguageUtil.Language lang) {
        this.lang = lang;
    }

}
