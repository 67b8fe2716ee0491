/*
 * Multi-file download events: the total size at start, per-file progress as an index of total with
 * a done count against a size, each stored path, and then a finish or an error. Both finish and
 * error carry jumpCnt.
 */
package velvato.jiran.com.flyingfile.callback;

public interface MultidownloadTaskListener {
    public void onMultiDownloadStart(long nTotalSize);

    public void onMultiDownloadProgress(String target, int idx, int total, long nCurrentSize, long nTotalSize);

    public void onMultiDownloadFileComplete(String strStoredPath);

    public void onMultiDownloadFinish(String target, int idx, int total, long nCurrentSize, long nTotalSize, int jumpCnt);

    public void onMultiDownloadError(String strMsg, boolean isForceShutdown, String strCurrentSavePath, int jumpCnt);
}
