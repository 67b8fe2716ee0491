/*
 * Told when a realtime File ID delete request is sent, and again with its
 * FileidDel_RealtimeTaskResult.
 */
package velvato.jiran.com.flyingfile.callback;

import velvato.jiran.com.flyingfile.model.FileidDel_RealtimeTaskResult;

public interface FileidDel_RealtimeTaskListener {
    public void onFileidDelRealtimeRequest();

    public void onFileidDelRealtimeResponse(FileidDel_RealtimeTaskResult result);
}
