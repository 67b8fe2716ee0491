/*
 * Told when a realtime create request is sent, then given its RealtimeResult.
 */
package velvato.jiran.com.flyingfile.callback;

import velvato.jiran.com.flyingfile.model.RealtimeResult;

public interface FileidRealtimeTaskListener {
    public void onCreateRequest();

    public void onCreateResponse(RealtimeResult result);
}
