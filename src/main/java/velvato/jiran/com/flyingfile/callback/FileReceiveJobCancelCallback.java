/*
 * Declares the one method cancelTimerFileRecv for cancelling a receive job.
 */
package velvato.jiran.com.flyingfile.callback;

public interface FileReceiveJobCancelCallback {
    void cancelTimerFileRecv();
}
