package velvato.jiran.com.flyingfile.callback;

// 수신자가 송신 폰의 포트로 직접 접속했을 때
public interface FileIDTcpConnectCallback {
    /**
     * Reports whether the receiver's direct TCP connection was made.
     */
    public void onConnectTcp(boolean isConnect);
}
