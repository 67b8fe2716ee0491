/*
 * Holds the addressing for one UDP message: the target and own UUIDs, the host and port, and the
 * route mode. UDP's packet builders read it to choose a layout and destination, and the header
 * parser fills it from a received datagram's source address.
 */
package velvato.jiran.com.flyingfile.pctransfer.udp;

public class UDPMessageDomain {
    private String targetUUID = null;        // 타겟 UUID
    private String myUUID = null;              // 내 UUID
    private String host = null;                    //전송 호스트명
    private int port = 0;                        //전송 포트번호
    /**
     * The route mode defaults to M_SERVER_DIRECT (370), so an object built with the no-argument
     * constructor uses the direct layout unless it is set to M_SERVER_RELAY or M_SERVER_STUN.
     */
    private int serverrelay = UDP.M_SERVER_DIRECT;    //서버경유 여부


    public UDPMessageDomain() {

    }

    public UDPMessageDomain(String targetUUID, String myUUID, String host, int port, int serverrelay) {
        this.targetUUID = targetUUID;
        this.myUUID = myUUID;
        this.host = host;
        this.port = port;
        this.serverrelay = serverrelay;
    }

    public String getTargetUUID() {
        return targetUUID;
    }

    public void setTargetUUID(String targetUUID) {
        this.targetUUID = targetUUID;
    }

    public String getMyUUID() {
        return myUUID;
    }

    public void setMyUUID(String myUUID) {
        this.myUUID = myUUID;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Despite its name, this returns the int route mode, not a boolean, and callers compare it
     * with the M_SERVER_ constants.
     */
    public int isServerrelay() {
        return serverrelay;
    }

    public void setServerrelay(int serverrelay) {
        this.serverrelay = serverrelay;
    }


}
