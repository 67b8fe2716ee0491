/*
 * Holds a peer's private address and port together with its public address and port. The
 * two-argument constructor sets only the private pair, leaving pubAddr null and pubPort 0 until
 * setPubAddr and setPubPort fill them. The five-argument form sets all four at once.
 */
package velvato.jiran.com.flyingfile.pctransfer.rudp.stun;

import java.net.InetAddress;

/**
 *
 * STUN 관련 엔드포인트
 */
public class Endpoint
{
    private InetAddress privAddr;
    private int         privPort;
    private InetAddress pubAddr;
    private int         pubPort;

    public Endpoint ( InetAddress privAddr, int privPort, InetAddress pubAddr, int pubPort, byte[] devUID )
    {
        this.privAddr = privAddr;
        this.privPort = privPort;
        this.pubAddr = pubAddr;
        this.pubPort = pubPort;
    }

    public Endpoint ( InetAddress privAddr, int privPort )
    {
        this.privAddr = privAddr;
        this.privPort = privPort;
    }

    public InetAddress getPrivAddr()
    {
        return privAddr;
    }

    public int getPrivPort()
    {
        return privPort;
    }

    public InetAddress getPubAddr()
    {
        return pubAddr;
    }

    public int getPubPort()
    {
        return pubPort;
    }

    public void setPubAddr(InetAddress pubAddr)
    {
        this.pubAddr = pubAddr;
    }

    public void setPubPort(int pubPort)
    {
        this.pubPort = pubPort;
    }

}
