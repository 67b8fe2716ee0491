/*
 * Runnable that sends one connection ACK through the given StunSocket and prints any exception
 * instead of letting it escape run().
 */
package velvato.jiran.com.flyingfile.pctransfer.rudp.stun;

/**
 *
 * 연결 ACK 를 전송하는 작업
 */
public class ConnAckSendJob implements Runnable
{
    private StunSocket socket = null;

    public ConnAckSendJob( StunSocket socket )
    {
        this.socket = socket;
    }

    @Override
    public void run()
    {
        try
        {
            socket.sendConnACK();
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }
}
