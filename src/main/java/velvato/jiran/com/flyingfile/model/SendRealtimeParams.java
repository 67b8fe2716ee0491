/*
 * Holds the inputs for a realtime send. Language, email, file ID, files, host and total size come
 * through the constructor. A skip map and a buffer size can be set afterwards. Email and buffer
 * size have no getter.
 */
package velvato.jiran.com.flyingfile.model;

import java.util.List;
import java.util.Map;
import velvato.jiran.com.flyingfile.util.LanguageUtil;

// SendTask 파라미터
public class SendRealtimeParams {

    private LanguageUtil.Language lang;
    private String email;
    private String fileid;
    private List<FileItem> filelist;
    private String host;
    private long totalsize;
    /**
     * The map stays null until setSkipList is called, so readers must check for null.
     */
    private Map<Integer, Long> skipList;
    /**
     * This reads 0 until setnBufsize is called.
     */
    private int nBufsize;

    /**
     * The file list is stored by reference. totalsize is taken as given and is not checked against
     * the files.
     */
    public SendRealtimeParams(LanguageUtil.Language lang, String email, String fileid, List<FileItem> filelist, String host, long totalsize) {
        this.lang = lang;
        this.email = email;
        this.fileid = fileid;
        this.filelist = filelist;
        this.host = host;
        this.totalsize = totalsize;
    }

    public LanguageUtil.Language getLang() {
        return lang;
    }

    public String getFileid() {
        return fileid;
    }

    public List<FileItem> getFilelist() {
        return filelist;
    }

    public String getHost() {
        return host;
    }

    public long getTotalsize() {
        return totalsize;
    }

    public Map<Integer, Long> getSkipList() {
        return skipList;
    }

    public void setSkipList(Map<Integer, Long> skipList) {
        this.skipList = skipList;
    }

    public void setnBufsize(int nBufsize) {
        this.nBufsize = nBufsize;
    }

}
