/*
 * Immutable snapshot of one upload step, carrying the status flag, the total and current counts,
 * the file's index and the File itself. Every field is set once in the constructor and only read
 * through getters afterwards.
 */
package velvato.jiran.com.flyingfile.callback;

import java.io.File;

// FileUploadTask 진행 상태 (111 진행, 222 완료, 333 오류)
public class FileUploadTaskProgress {

    private int flag;
    private long total;
    private long current;
    private int idx;
    private File file;

    public FileUploadTaskProgress(int flag, long total, long current, int idx, File file) {
        this.flag = flag;
        this.total = total;
        this.current = current;
        this.idx = idx;
        this.file = file;
    }

    public int getFlag() {
        return flag;
    }

    public long getTotal() {
        return total;
    }

    public long getCurrent() {
        return current;
    }

    public int getIdx() {
        return idx;
    }

    public File getFile() {
        return file;
    }
}
