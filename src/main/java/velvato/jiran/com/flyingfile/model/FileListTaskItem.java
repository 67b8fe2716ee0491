/*
 * One file entry of the file list response: name, size, formatted date and file URL. Only name and
 * size have getters; the date and URL can only be set.
 */
package velvato.jiran.com.flyingfile.model;

// filelist/<id> 의 파일 하나
public class FileListTaskItem {

    private String name;
    private long size;
    private String date_fmt;
    private String fileurl;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setDate_fmt(String date_fmt) {
        this.date_fmt = date_fmt;
    }

    public void setFileurl(String fileurl) {
        this.fileurl = fileurl;
    }

}
