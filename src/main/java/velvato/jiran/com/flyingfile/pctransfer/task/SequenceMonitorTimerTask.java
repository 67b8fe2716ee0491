package velvato.jiran.com.flyingfile.pctransfer.task;

import java.util.TimerTask;
import java.util.concurrent.ConcurrentMap;

import velvato.jiran.com.flyingfile.callback.SequenceMonitorCallback;
import velvato.jiran.com.flyingfile.util.Log;

/**
 * 요청 후 정해진 시간이 지나도 응답(같은 시퀀스)이 오지 않으면 실패를 알린다.
 * 응답이 오면 BackgroundService.responseSequenceFilter 가 콜백을 먼저 꺼내 간다.
 */
public class SequenceMonitorTimerTask extends TimerTask {
    private int sequence;
    private ConcurrentMap<Integer, SequenceMonitorCallback> map;

    public SequenceMonitorTimerTask(int sequence, ConcurrentMap<Integer, SequenceMonitorCallback> map) {
        this.sequence = sequence;
        this.map = map;
    }

    @Override
    public void run() {
        // remove is atomic. Whichever of the response filter or this timer takes the callback
        // first handles it, so onStatus(false) runs at most once and never after a reply.
        SequenceMonitorCallback callback = map.remove(sequence);
        if (callback != null) {
            Log.d("SequenceMonitor", "응답 없음 " + sequence);
            callback.onStatus(false);
        }
    }
}
