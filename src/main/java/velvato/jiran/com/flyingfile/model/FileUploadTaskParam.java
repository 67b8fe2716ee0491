/*
 * Holds the upload inputs: URL, file ID, the files to send, the language and a buffer size. These
 * values are fixed at construction and only readable afterwards.
 */
package velvato.jiran.com.flyingfile.model;

import java.io.File;
import java.util.List;
import velvato.jiran.com.flyingfile.util.LanguageUtil;

// 파일 업로드 파라미터
public class FileUploadTaskParam {

    private String url;
    private String fileid;
    private List<File> filelist;
    private LanguageUtil.Language lang;
    private int nBufsize;

    /**
     * The file list is stored by reference, so later changes to the caller's list show through
     * getFilelist.
     */
    public FileUploadTaskParam(String url, String fileid, List<File> filelist, LanguageUtil.Language lang, int nBufsize) {
        this.url = url;
        this.fileid = fileid;
        this.filelist = filelist;
        this.lang = lang;
        this.nBufsize = nBufsize;
    }

    public String getUrl() {
        return url;
    }

    public String getFileid() {
        return fileid;
    }

    public List<File> getFilelist() {
        return filelist;
    }

    public LanguageUtil.Language getLang() {
        return lang;
    }

    public int getnBufsize() {
        return nBufsize;
    }

}
