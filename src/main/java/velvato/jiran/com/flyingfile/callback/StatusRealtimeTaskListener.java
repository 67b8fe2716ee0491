/*
 * Paired callbacks for a realtime status task: one signals the request, the other delivers its
 * StatusRealtimeTaskResult.
 */
package velvato.jiran.com.flyingfile.callback;

import velvato.jiran.com.flyingfile.model.StatusRealtimeTaskResult;

public interface StatusRealtimeTaskListener {
    public void onStatusRealtimeRequest();

    public void onStatusRealtimeResult(StatusRealtimeTaskResult result);
}
