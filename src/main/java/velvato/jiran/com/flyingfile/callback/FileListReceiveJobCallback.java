/*
 * Single hook for cancelling a file list receive that is in progress.
 */
package velvato.jiran.com.flyingfile.callback;

public interface FileListReceiveJobCallback {
    void cancelFileListRecv();
}
