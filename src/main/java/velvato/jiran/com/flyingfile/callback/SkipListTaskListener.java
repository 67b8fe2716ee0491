/*
 * Two-step callback pair: a request notification, then a SkipListTaskResult delivered as the
 * outcome.
 */
package velvato.jiran.com.flyingfile.callback;

import velvato.jiran.com.flyingfile.model.SkipListTaskResult;

public interface SkipListTaskListener {
    public void onSkipListRequest();

    public void onSkipListResult(SkipListTaskResult result);
}
