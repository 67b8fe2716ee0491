/*
 * Single callback reporting a monitored sequence's status as a finished-or-not flag.
 */
package velvato.jiran.com.flyingfile.callback;

public interface SequenceMonitorCallback {

    public void onStatus(boolean isFinished);
}
