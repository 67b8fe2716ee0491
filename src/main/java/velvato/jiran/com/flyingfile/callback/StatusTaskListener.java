/*
 * Request-then-response callback pair; the response delivers a StatusResult.
 */
package velvato.jiran.com.flyingfile.callback;

import velvato.jiran.com.flyingfile.model.StatusResult;

public interface StatusTaskListener {
    public void onRequest();

    public void onResponse(StatusResult result);
}
