/*
 * Receives the CancelTaskResult produced by a cancel task.
 */
package velvato.jiran.com.flyingfile.callback;

import velvato.jiran.com.flyingfile.model.CancelTaskResult;

public interface CancelTaskListener {
    public void onCancelTaskResult(CancelTaskResult result);
}
