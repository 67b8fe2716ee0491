/*
 * Mutable holder for the cancel request's file ID and language. It has no constructor arguments,
 * so both fields start as null until their setters are called.
 */
package velvato.jiran.com.flyingfile.model;

import velvato.jiran.com.flyingfile.util.LanguageUtil;

// cancel/<id> 요청 파라미터
public class CancelTaskParams {

    private String fileid;
    private LanguageUtil.Language lang;

    public String getFileid() {
        return fileid;
    }

    public void setFileid(String fileid) {
        this.fileid = fileid;
    }

    public LanguageUtil.Language getLang() {
        return lang;
    }

    public void setLang(LanguageUtil.Language lang) {
        this.lang = lang;
    }

}
