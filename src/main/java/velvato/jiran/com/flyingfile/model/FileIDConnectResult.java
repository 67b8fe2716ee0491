package velvato.jiran.com.flyingfile.model;

// touch/<id> 결과: 수신자가 접속하면 중계 호스트
public class FileIDConnectResult {

    private boolean success;
    private String host;

    public boolean isSuccess() {
        return success;
    }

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
