/*
 * Runs one UDP hole-punching handshake and returns the punched socket, either as is or wrapped in
 * an RUDPSocket. A connect call creates a StunSocket whose own thread receives packets. It then
 * schedules repeating send tasks on timer and blocks in wait on this object. The socket thread
 * reports events back through the listener methods. A STUN response points the socket at the
 * parsed endpoint and starts a polling job, while a connection event stores resultSocket and calls
 * notifyAll, which wakes the blocked call. After the wait, a non-null resultSocket means success;
 * otherwise both timers are cancelled and the socket is closed.
 */
package velvato.jiran.com.flyingfile.pctransfer.rudp.stun;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Timer;

import velvato.jiran.com.flyingfile.pctransfer.rudp.RUDPSocket;
import velvato.jiran.com.flyingfile.util.Log;

public class StunClient implements IStunClient,StunSocketListener {

    /**
     * Values for connectMode. The connect calls set MODE_HOLEPUNCHING on success; otherwise the
     * field keeps MODE_UNCONNECTED.
     */
    public static final int MODE_UNCONNECTED = 0;
    public static final int MODE_DIRECT = 1;
    public static final int MODE_HOLEPUNCHING = 2;

    private String key = null;
    private StunSocket publicSocket = null;
    private StunSocket resultSocket = null;
    /**
     * timer carries the handshake sends (the polling and connect tasks) and is cancelled once a
     * connection event arrives. pollingTime carries only the keep-alive task scheduled in onConn.
     */
    private Timer timer = null;
    private Timer pollingTime = null;
    private ConnSendTask connPubTask = null;
    private int timeout = 0;
    private PublicEndPoint endPoint = null;
    private int connectMode = MODE_UNCONNECTED;
    /**
     * Passed to the StunSocket, where it picks the frame layout. Only connectRUDP sets it to
     * "RUDPSocket", so connectUDP uses whatever value is current.
     */
    private String TAG = "";

    /**
     * Creates a client that waits without a timeout.
     *
     * @param pairKey character string by which a pair is specified
     * @throws java.net.SocketException
     */
    public StunClient(String pairKey) throws SocketException {
        timer = new Timer();
        pollingTime = new Timer();

        key = pairKey;
    }

    /**
     * Creates a client that waits at most the given time for a connection.
     *
     * @param pairKey character string by which a pair is specified
     * @param timeout wait timeout, in milliseconds; 0 waits without limit
     * @throws java.net.SocketException
     */
    public StunClient(String pairKey, int timeout) throws SocketException {
        timer = new Timer();
        pollingTime = new Timer();

        key = pairKey;
        this.timeout = timeout;
    }

    public PublicEndPoint getEndPoint() {
        return endPoint;
    }

    public int getConnectMode() {
        return connectMode;
    }

    /**
     * Sends a polling packet every 3 seconds.
     */
    public void sendPolling() {
        DummySendTask pollingTask = new DummySendTask(this);
        timer.schedule(pollingTask, 0, 3000);
    }

    /**
     * Repeats the connect task every 2 s on the same timer as polling, so a single cancelTimer
     * call stops both.
     */
    private void connect(String targetKey) {
        ConnectStunSendTask task = new ConnectStunSendTask(this, targetKey);
        timer.schedule(task, 0, 2000);
    }

    /**
     * Builds the socket with the current TAG, so TAG must be set first. Starts its receive loop on
     * a new thread, which is the thread that later calls the listener methods.
     */
    private void initSocket() throws SocketException {
        publicSocket = new StunSocket(this, TAG);
        new Thread(publicSocket).start();
    }

    public RUDPSocket connectRUDP() throws IOException {
        return connectRUDP(null);
    }

    public DatagramSocket connectUDP() throws IOException {
        return connectUDP(null);
    }

    @Override
    public synchronized RUDPSocket connectRUDP(String targetKey) throws IOException {
        // Set before initSocket so the socket sends the shorter RUDP frames.
        TAG = "RUDPSocket";
        initSocket();
        sendPolling();

        // With a null key no connect task is scheduled, and only polling runs during the wait.
        if (targetKey != null) {
            connect(targetKey);
        }

        // wait releases this monitor, which lets the socket thread enter synchronized(client) and
        // call onConn. A timeout of 0 or below waits without limit; for example, 5000 gives up
        // after 5 s.
        try {
            if (timeout > 0) {
                wait(timeout);
            } else {
                wait();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        RUDPSocket rudpSocket = null;

        // resultSocket is set only by onConn or onConnACK, so null here means no connection event
        // arrived before the wait ended.
        if (resultSocket != null) {
            InetAddress addr = resultSocket.getTargetAddr();
            int port = resultSocket.getTargetPort();

            rudpSocket = new RUDPSocket(addr.getHostAddress(), port, resultSocket, true);
            connectMode = MODE_HOLEPUNCHING;
        } else {
            // A cancelled Timer accepts no new tasks, so this client cannot start another connect
            // after taking this path.
            cancelTimer();
            cancelPollingTimer();
            try {
                Log.d("KHY", "publicSocket.close(): ");
                publicSocket.close();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        return rudpSocket;
    }

    @Override
    public synchronized DatagramSocket connectUDP(String targetKey) throws SocketException {
        Log.d("KHY", "connectUDP()");
        initSocket();
        sendPolling();

        if (targetKey != null) {
            connect(targetKey);
        }

        try {
            if (timeout > 0) {
                wait(timeout);
            } else {
                wait();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The StunSocket itself is returned as the UDP socket. Its receive loop has already exited
        // after the ACK, so it no longer competes for packets.
        if (resultSocket != null) {
            connectMode = MODE_HOLEPUNCHING;
            publicSocket.setIsReceived(false);
            return resultSocket;
        } else {
            cancelTimer();
            cancelPollingTimer();
            try {
                Log.d("KHY", "publicSocket.close(2): ");
                publicSocket.close();
            } catch(Exception e) {
                e.printStackTrace();
            }

        }
        publicSocket.setIsReceived(false);
        return null;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public DatagramSocket getPublicSocket() {
        return publicSocket;
    }

    @Override
    public int getTimeout() {
        return timeout;
    }

    /**
     * Timer.cancel can be called more than once; later calls do nothing.
     */
    private void cancelTimer() {
        try {
            timer.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void cancelPollingTimer() {
        try {
            pollingTime.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cancelStunPoiiing(){
        cancelPollingTimer();
        cancelTimer();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // StunSocketListener implementation
    @Override
    public void onStunResponse(PublicEndPoint endPoint) {
        // Runs on the socket thread. Points the socket's target at the address and port parsed
        // from the STUN response, then starts connStunPolling on its own thread so the receive
        // loop is not blocked.
        this.endPoint = endPoint;

        Log.d("KHY", TAG + "onStunResponse endPoint getPubAddr: " + endPoint.getPubAddr().toString() + " endPoint getPubPort" + endPoint.getPubPort());

        publicSocket.setTarget(endPoint.getPubAddr(), endPoint.getPubPort());

        connStunPolling job = new connStunPolling(publicSocket);

        Thread thread = new Thread(job);
        thread.start();
    }

    @Override
    public void onConn(PublicEndPoint endPoint) {
        // StunSocket calls this while holding this object's lock, which notifyAll requires. Stops
        // the handshake sends, starts the ACK job, keeps the mapping alive on pollingTime and
        // wakes the waiting connect call.
        cancelTimer();

        // start ACK thread
        ConnAckSendJob ackSendJob = new ConnAckSendJob(publicSocket);
        (new Thread(ackSendJob)).start();

        resultSocket = publicSocket;
        connPubTask = new ConnSendTask(resultSocket);
        pollingTime.schedule(connPubTask, 0, 3000);//keeps the connection port open, every 3sec
        notifyAll();
    }

    @Override
    public void onConnACK(PublicEndPoint endPoint) {
        // stop the timer sending the request
        cancelTimer();

        // Like onConn but without the ACK job or the keep-alive; notifyAll needs the caller to
        // hold this object's monitor.
        resultSocket = publicSocket;

        notifyAll();
    }


    @Override
    public synchronized void close() {
        Log.d("KHY", "publicSocket.close(): ");
        publicSocket.close();
        notifyAll();
    }
}
