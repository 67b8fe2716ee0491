/*
 * Holds the file list request inputs: the caller's email, the file ID, the language and a buffer
 * size. These values are fixed at construction and can only be read back.
 */
package velvato.jiran.com.flyingfile.model;

import velvato.jiran.com.flyingfile.util.LanguageUtil;

// filelist/<id> 요청 파라미터
public class FileListTaskParams {

    private String myemail;
    private String fileid;
    private LanguageUtil.Language lang;
    private int nBufsize;

    /**
     * No argument is checked, so a null email or file ID is stored as given.
     */
    public FileListTaskParams(String myemail, String fileid, LanguageUtil.Language lang, int nBufsize) {
        this.myemail = myemail;
        this.fileid = fileid;
        this.lang = lang;
        this.nBufsize = nBufsize;
    }

    public String getMyemail() {
        return myemail;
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

}
