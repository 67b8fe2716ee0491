/*
 * Sends a mobile received-path message for a given path through the background service. The method
 * binds the service and, once it connects, starts a worker thread that takes a sequence number and
 * the session e-mail, builds the packet with the request factory and hands it to the factory's
 * send job. The service is unbound right after the thread starts, while the thread keeps the
 * service reference it was given.
 */
package velvato.jiran.com.flyingfile.pctransfer.udp;

import android.content.ComponentName;
import android.content.Context;

import java.net.DatagramPacket;

import velvato.jiran.com.flyingfile.pctransfer.service.BackgroundService;
import velvato.jiran.com.flyingfile.pctransfer.service.backgroundservice.BackgroundServiceBinder;
import velvato.jiran.com.flyingfile.pctransfer.service.backgroundservice.BackgroundServiceConnection;

public class UDPCommonUtil {
    private static UDPCommonUtil instance = null;

    /**
     * The single shared instance is created on the first call and reused after that.
     */
    public static UDPCommonUtil getInstance() {
        if (instance == null)
            instance = new UDPCommonUtil();

        return instance;
    }

    public void sendMobileDefuilatUri(final Context context, final String strPath) {
        BackgroundService.bindService(context, UDPCommonUtil.class.getName(), new BackgroundServiceConnection() {
            @Override
            public void onConnected(ComponentName componentName, BackgroundServiceBinder binder) {
                final BackgroundService back = binder.getService();
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The sequence number from the service is used both to build the
                            // packet and to track the send job, so both callbacks receive that
                            // same value.
                            char nSeq = back.getSequence();
                            String strEmail = back.getSessionInformation().getEmail();
                            DatagramPacket packet = UDPMessageRequestFactory.getInstance().buildMobileReceivedPath(back.getSessionInformation().getMessageParam(), nSeq, strEmail, strPath, back);
                            // Both result callbacks are empty, so the caller learns nothing about
                            // success or failure, and exceptions in the thread are only printed.
                            UDPMessageRequestFactory.getInstance().callSendJob(back, packet, nSeq, new UDPMessageRequestFactory.MessageSendJobCallback() {
                                @Override
                                public void onSuccess(char nSeq) {

                                }

                                @Override
                                public void onFailed(char nSeq) {
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();
                // Unbinding does not wait for the worker thread, so the send runs on its own after
                // the connection callback returns.
                BackgroundService.unBindService(context, UDPCommonUtil.class.getName(), this);
            }
        });
    }
}
