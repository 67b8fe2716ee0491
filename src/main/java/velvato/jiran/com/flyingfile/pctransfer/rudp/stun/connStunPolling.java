package velvato.jiran.com.flyingfile.pctransfer.rudp.stun;

/**
 * STUN 응답으로 상대의 공인 주소를 받은 뒤, 상대에게서 연결이 올 때까지 연결 요청을 보내는 작업
 */
public class connStunPolling implements Runnable {
    private StunSocket socket = null;

    public connStunPolling(StunSocket socket) {
        this.socket = socket;
    }

    @Override
    public void run() {
        try {
            // At most 10 tries 500 ms apart (about 5 s). It stops early once the socket closes or
            // a reply is received.
            for (int i = 0; i < 10 && !socket.isClosed() && !socket.getIsReceived(); i++) {
                socket.sendConn(false);
                Thread.sleep(500);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
