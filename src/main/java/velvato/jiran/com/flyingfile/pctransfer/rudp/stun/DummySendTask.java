/*
 * TimerTask that sends one keep-alive packet to the STUN server each time it runs. The packet is
 * the dummy type byte 0x02 and the first 64 UTF-8 bytes of the client's key, preceded by their
 * CRC32. It uses the same path as the connection request: the client's public socket to the
 * configured STUN host and port.
 */
package velvato.jiran.com.flyingfile.pctransfer.rudp.stun;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.TimerTask;
import java.util.zip.CRC32;

import velvato.jiran.com.flyingfile.pctransfer.rudp.util.Utils;

/**
 * STUN 서버로 keep-alive(Dummy) 패킷을 보내는 용도
 * 패킷형식은 - CRC( 8 ) + TYPE( 1 ) + DATA(64)
 */
public class DummySendTask extends TimerTask
{
    private IStunClient client = null;

    public DummySendTask( IStunClient client )
    {
        this.client = client;
    }

    @Override
    public void run()
    {
        try
        {
            // TYPE
            byte[] bType = new byte[1];
            bType[0] = IStunClient.TYPE_RECV_DUMMYPACKET;


            byte[] bKey = new byte[IStunClient.SIZE_OF_DEVICEUUID];

            byte[] uuid = client.getKey().getBytes("utf-8");
            // Copies exactly 64 bytes. A longer key is cut off, and a shorter one throws, so the
            // packet is not sent.
            System.arraycopy( uuid, 0, bKey, 0, bKey.length );


            byte[] data = new byte[bType.length + bKey.length];

            int offset = 0;

            System.arraycopy( bType, 0, data, offset, bType.length );
            offset += bType.length;

            System.arraycopy( bKey, 0, data, offset, bKey.length );
            offset += bKey.length;



            /*********************************
             *
             * CRC32 encoding
             *
             *********************************/
            CRC32 crc = new CRC32();
            // The CRC is taken over the 65 bytes of type and key before it is placed in front of
            // them.
            crc.update(data, 0, data.length);
            long nCRC = crc.getValue();
            byte[] bCRC = Utils.longtoByteArray( nCRC );

            // CRC + TYPE + DATA 를 합쳐서 진짜 최종 데이터 만들어주기
            data = new byte[bCRC.length + bType.length + bKey.length];

            offset = 0;

            System.arraycopy( bCRC, 0, data, offset, bCRC.length );
            offset += bCRC.length;

            System.arraycopy( bType, 0, data, offset, bType.length );
            offset += bType.length;

            System.arraycopy( bKey, 0, data, offset, bKey.length );
            offset += bKey.length;


            DatagramPacket packet = new DatagramPacket(
                    data,
                    data.length,
                    InetAddress.getByName( IStunClient.STUNSERVER_HOST ),
                    IStunClient.STUNSERVER_PORT );

            client.getPublicSocket().send( packet );
        }
        catch ( Exception e )
        {
            // Swallowing the exception keeps the Timer thread alive, so keep-alives continue on
            // later runs.
            e.printStackTrace();
        }
    }
}
