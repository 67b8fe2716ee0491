/*
 * Holds all inputs for a multi-file download: URL, buffer size, email, the entries to fetch,
 * receive path, offset, file ID, language, host, realtime flag and existing-file information. All
 * are fixed at construction. Every field except host has a getter.
 */
package velvato.jiran.com.flyingfile.model;

import java.util.List;
import velvato.jiran.com.flyingfile.util.LanguageUtil;

// multifiledownload 파라미터
public class MultidownloadTaskParams {

    private String url;
    private int bufsize;
    private String myemail;
    private List<FileListTaskItem> itemlist;
    private String recvpath;
    /**
     * A long, so offsets past 2 GB fit without overflow.
     */
    private long offset;
    private String fileid;
    private LanguageUtil.Language lang;
    private String host;
    private boolean realtime;
    private ExistFileItemParam existFiles;

    /**
     * Eleven positional arguments, four of them Strings that sit next to each other in places
     * (recvpath, fileid; then host after lang). Swapping two of them compiles without error, so
     * callers must keep this exact order.
     */
    public MultidownloadTaskParams(String url, int bufsize, String myemail, List<FileListTaskItem> itemlist, String recvpath, long offset, String fileid, LanguageUtil.Language lang, String host, boolean realtime, ExistFileItemParam existFiles) {
        this.url = url;
        this.bufsize = bufsize;
        this.myemail = myemail;
        // The entry list is stored by reference, not copied.
        this.itemlist = itemlist;
        this.recvpath = recvpath;
        this.offset = offset;
        this.fileid = fileid;
        this.lang = lang;
        this.host = host;
        this.realtime = realtime;
        this.existFiles = existFiles;
    }

    public String getUrl() {
        return url;
    }

    public int getBufsize() {
        return bufsize;
    }

    public String getMyemail() {
        return myemail;
    }

    public List<FileListTaskItem> getItemlist() {
        return itemlist;
    }

    public String getRecvpath() {
        return recvpath;
    }

    public long getOffset() {
        return offset;
    }

    public String getFileid() {
        return fileid;
    }

    public LanguageUtil.Language getLang() {
        return lang;
    }

    public boolean isRealtime() {
        return realtime;
    }

    public ExistFileItemParam getExistFiles() {
        return existFiles;
    }

}
