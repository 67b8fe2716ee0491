/*
 * TimerTask that calls sendConn(true) each time the timer fires. It prints exceptions so the Timer
 * thread keeps running.
 */
package velvato.jiran.com.flyingfile.pctransfer.rudp.stun;

import java.util.TimerTask;

/**
 * 타이머에 의해 연결요청을 보내는 클래스
 */

public class ConnSendTask extends TimerTask
{
    private StunSocket socket = null;

    public ConnSendTask( StunSocket socket )
    {
        this.socket = socket;
    }


    @Override
    public void run()
    {
        try
        {
            socket.sendConn( true );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }
}
