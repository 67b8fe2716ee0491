package velvato.jiran.com.flyingfile.pctransfer.rudp.stun;

import java.io.IOException;

/**
 *
 * StunSocket 관련 인터페이스
 */

public interface IStunSocket
{

    /**
     * 연결요청 전송
     * @throws IOException
     */
    public void sendConn( boolean force ) throws IOException;

    /**
     *
     * SYN 전송
     * @throws IOException
     */
    public void sendSYN() throws IOException;

    /**
     *
     * 연결 ACK 전송
     *
     * @throws IOException
     */
    public void sendConnACK() throws IOException;


}
