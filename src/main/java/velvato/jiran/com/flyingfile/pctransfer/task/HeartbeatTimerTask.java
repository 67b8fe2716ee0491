/*
 * Runs on a Timer thread and sends one heartbeat per run over the shared send-job path. The task
 * stops itself when the session is gone. It also stops when a heartbeat send fails, and then asks
 * the service to reconnect.
 */
package velvato.jiran.com.flyingfile.pctransfer.task;

import java.net.DatagramPacket;
import java.util.TimerTask;

import velvato.jiran.com.flyingfile.pctransfer.service.BackgroundService;
import velvato.jiran.com.flyingfile.pctransfer.udp.UDPMessageRequestFactory;

/**
 * 연결된 에이전트에 주기적으로 Heartbeat(23)를 보낸다. 응답(24)이 없으면 재접속한다.
 */
public class HeartbeatTimerTask extends TimerTask {
    private BackgroundService service;

    public HeartbeatTimerTask(BackgroundService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // Without a session or a message parameter there is nothing to address, so the task
        // cancels its future runs and returns.
        if (service.getSessionInformation() == null || service.getSessionInformation().getMessageParam() == null) {
            cancel();
            return;
        }
        // Each heartbeat takes a fresh sequence from the service, which pairs the packet with its
        // own callback.
        char sequence = service.getSequence();
        DatagramPacket packet = UDPMessageRequestFactory.getInstance().buildSendHeartbeat(service.getSessionInformation().getMessageParam(), sequence, service);
        UDPMessageRequestFactory.getInstance().callSendJob(service, packet, sequence, new UDPMessageRequestFactory.MessageSendJobCallback() {
            @Override
            public void onSuccess(char sequence) {
            }

            @Override
            public void onFailed(char sequence) {
                // Cancels first so that this task sends no further heartbeats. reConnect then
                // takes over recovery.
                HeartbeatTimerTask.this.cancel();
                service.reConnect();
            }
        });
    }
}
