/*
 * Single hook for cancelling a file receive job that is in progress.
 */
package velvato.jiran.com.flyingfile.callback;

public interface FileReceiveJobCallback {
    void cancelFileRecv();
}
