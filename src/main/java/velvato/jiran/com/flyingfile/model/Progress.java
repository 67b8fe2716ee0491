/*
 * Mutable progress snapshot carrying a flag, an index, a progress count, a total and a target
 * string. Each field has a getter and a setter.
 */
package velvato.jiran.com.flyingfile.model;

// SendTask 진행 상태
public class Progress {

    private int flag;
    private int idx;
    /**
     * Both progress and total are longs, so counts above the int range do not overflow.
     */
    private long progress;
    private long total;
    private String target;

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

    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

}
