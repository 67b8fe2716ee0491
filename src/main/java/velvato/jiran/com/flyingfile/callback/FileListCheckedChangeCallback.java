/*
 * Reports the selected count, the total count and the selected bytes after each selection change.
 */
package velvato.jiran.com.flyingfile.callback;

public interface FileListCheckedChangeCallback {
    public void onCheckedChange(int nSelectedCount, int nTotalCount, long nSelectedFileSize);
}
