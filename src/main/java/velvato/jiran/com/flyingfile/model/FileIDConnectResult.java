package velvato.jiran.com.flyingfile.model;

// touch/<id> 결과: 수신자가 중계 서버에 접속하면 그 호스트
public class FileIDConnectResult {

    /**
     * success defaults to false and host to null until the response sets them.
     */
    private boolean success;
    private String host;

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

}
