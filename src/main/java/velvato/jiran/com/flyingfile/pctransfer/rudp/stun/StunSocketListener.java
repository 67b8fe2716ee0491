package velvato.jiran.com.flyingfile.pctransfer.rudp.stun;

/**
 * This is the interface that provides the method for notifying STUN events to a registered user
 */
public interface StunSocketListener {

    public void onStunResponse(PublicEndPoint endPoint);

    /**
     * StunSocket calls this on its receive thread while holding the client's monitor.
     */
    public void onConn(PublicEndPoint endPoint);

    public void onConnACK(PublicEndPoint endPoint);

}
