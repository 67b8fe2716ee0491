/*
 * Mutable holder for one multi-download progress report, filled through setters and read through
 * getters. Its target, idx, total, currentSize and totalSize fields match, in name and type, the
 * arguments of onMultiDownloadProgress.
 */
package velvato.jiran.com.flyingfile.callback;

// MultidownloadTask 진행 상태
public class MultidownloadTaskProgress {

    /**
     * The kind of report. This class defines no values for it, so the code that fills it and the
     * code that reads it must agree on them.
     */
    private int flag;
    private int idx;
    private int total;
    private String target;
    /**
     * currentSize and totalSize are longs, like the listener's size arguments, so values past
     * Integer.MAX_VALUE fit.
     */
    private long currentSize;
    private long totalSize;
    /**
     * Has no default and stays null until setMsg is called.
     */
    private String msg;

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public int getIdx() {
        return idx;
    }

    public void setIdx(int idx) {
        this.idx = idx;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public long getCurrentSize() {
        return currentSize;
    }

    public void setCurrentSize(long currentSize) {
        this.currentSize = currentSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

}
