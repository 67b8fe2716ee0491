/*
 * Listener for a send task: progress, per-file completion, error and finish are each reported with
 * an integer id, while the request callback gets only the total size.
 */
package velvato.jiran.com.flyingfile.callback;

public interface SendTaskListener {
    public void onSendProgress(int id, long total, long sent, String fileName);

    public void onSendError(int id);

    public void onSendFinish(int id);

    public void onSendRequest(long totalSize);

    public void onOneFileComplete(int id, long count, long total, String filePath);

    public void onServerLog(boolean bLog, long position);
}
