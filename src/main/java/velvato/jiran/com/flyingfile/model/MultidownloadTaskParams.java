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
    private long offset;
    private String fileid;
    private LanguageUtil.Language lang;
    private String host;
    private boolean realtime;
    private ExistFileItemParam existFiles;

    public MultidownloadTaskParams(String url, int bufsize, String myemail, List<FileListTaskItem> itemlist, String recvpath, long offset, String fileid, LanguageUtil.Language lang, String host, boolean realtime, ExistFileItemParam existFiles) {
        this.url = url;
        this.bufsize = bufsize;
        this.myemail = myemail;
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

    public void setUrl(String url) {
        this.url = url;
    }

    public int getBufsize() {
        return bufsize;
    }

    public void setBufsize(int bufsize) {
        this.bufsize = bufsize;
    }

    public String getMyemail() {
        return myemail;
    }

    public void setMyemail(String myemail) {
        this.myemail = myemail;
    }

    public List<FileListTaskItem> getItemlist() {
        return itemlist;
    }

    public void setItemlist(List<FileListTaskItem> itemlist) {
        this.itemlist = itemlist;
    }

    public String getRecvpath() {
        return recvpath;
    }

    public void setRecvpath(String recvpath) {
        this.recvpath = recvpath;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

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

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public boolean isRealtime() {
        return realtime;
    }

    public void setRealtime(boolean realtime) {
        this.realtime = realtime;
    }

    public ExistFileItemParam getExistFiles() {
        return existFiles;
    }

    public void setExistFiles(ExistFileItemParam existFiles) {
        this.existFiles = existFiles;
    }

}
