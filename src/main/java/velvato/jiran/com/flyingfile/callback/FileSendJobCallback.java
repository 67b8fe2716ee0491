/*
 * Single hook for cancelling a file send job that is in progress.
 */
package velvato.jiran.com.flyingfile.callback;

public interface FileSendJobCallback {
    void cancelFilesend();
}
