/*
 * Reports upload progress, completion and errors for file number idx, with the bytes done so far
 * against the total.
 */
package velvato.jiran.com.flyingfile.callback;

public interface FileUploadTaskListener {
    public void onTotalProgress(String target, int idx, long nCurrentSize, long nTotalSize);

    public void onTotalFinish(int idx, long nTotalSize);

    public void onTotalError(String target, int idx, long nCurrentSize, long nTotalSize);
}
