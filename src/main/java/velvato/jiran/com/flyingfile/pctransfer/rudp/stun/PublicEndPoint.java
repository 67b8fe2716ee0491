/*
 * Pair of a public address and port, set only in the constructor and read afterwards through the
 * getters.
 */
package velvato.jiran.com.flyingfile.pctransfer.rudp.stun;

import java.net.InetAddress;

/**
 *
 * Public IP/Port Info
 */
public class PublicEndPoint
{
    private InetAddress pubAddr;
    private int         pubPort;

    public PublicEndPoint ( InetAddress pubAddr, int pubPort )
    {
        this.pubAddr = pubAddr;
        this.pubPort = pubPort;
    }

    public InetAddress getPubAddr()
    {
        return pubAddr;
    }

    public int getPubPort()
    {
        return pubPort;
    }

}
