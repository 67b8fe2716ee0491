/*
 * TimerTask that sends the STUN server a connection request naming a target key and this client's
 * own key. Each run builds type byte 4 plus the first 64 UTF-8 bytes of each key, 129 bytes in
 * all, and computes a CRC32 over them. It then sends the CRC bytes followed by those 129 bytes
 * through the client's public socket to the configured STUN host and port.
 */
package velvato.jiran.com.flyingfile.pctransfer.rudp.stun;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.TimerTask;
import java.util.zip.CRC32;

import velvato.jiran.com.flyingfile.pctransfer.rudp.util.Utils;

/**
 *
 * StunServer 에 타겟 고유번호와 내 고유번호를 담은 연결요청을 보낸다.
 */

public class ConnectStunSendTask extends TimerTask
{


    /**
     *
     * STUN
     */
    public static final int       TYPE               = 4;

    private IStunClient client = null;
    private String targetKey = null;

    public ConnectStunSendTask( IStunClient client, String targetKey )
    {
        this.client = client;
        this.targetKey = targetKey;
    }

    @Override
    public void run()
    {
        try
        {
            // TYPE
            byte[] bType = new byte[1];
            // 4 is the same value as IStunClient.TYPE_RECV_STUN.
            bType[0] = TYPE;

            // 접속하고자 하는 타겟의 고유번호
            byte[] bTargetKey = new byte[IStunClient.SIZE_OF_DEVICEUUID];

            // CLIENT의 고유번호
            byte[] bMyUUID = new byte[IStunClient.SIZE_OF_DEVICEUUID];


            byte[] target = targetKey.getBytes( "utf-8" );
            // Copies exactly 64 bytes. A key whose UTF-8 form is longer is cut off; a shorter one
            // makes arraycopy throw, so the catch prints it and nothing is sent. The client key
            // below follows the same rule.
            System.arraycopy( target, 0, bTargetKey, 0, bTargetKey.length );


            byte[] my = client.getKey().getBytes( "utf-8" );
            System.arraycopy( my, 0, bMyUUID, 0, bMyUUID.length );

            byte[] data = new byte[bType.length + bTargetKey.length + bMyUUID.length];

            int offset = 0;

            System.arraycopy( bType, 0, data, offset, bType.length );
            offset += bType.length;

            System.arraycopy( bTargetKey, 0, data, offset, bTargetKey.length );
            offset += bTargetKey.length;

            System.arraycopy( bMyUUID, 0, data, offset, bMyUUID.length );
            offset += bMyUUID.length;


            // The checksum covers the type byte and both keys, exactly the bytes that follow it in
            // the final packet.
            CRC32 crc = new CRC32();
            crc.update(data, 0, data.length);
            long nCRC = crc.getValue();
            byte[] bCRC = Utils.longtoByteArray( nCRC );

            // Rebuilds the buffer so the CRC comes first, then the same type and key bytes in the
            // same order.
            data = new byte[bCRC.length + bType.length + bTargetKey.length + bMyUUID.length];

            offset = 0;

            System.arraycopy( bCRC, 0, data, offset, bCRC.length );
            offset += bCRC.length;

            System.arraycopy( bType, 0, data, offset, bType.length );
            offset += bType.length;

            System.arraycopy( bTargetKey, 0, data, offset, bTargetKey.length );
            offset += bTargetKey.length;

            System.arraycopy( bMyUUID, 0, data, offset, bMyUUID.length );
            offset += bMyUUID.length;


            DatagramPacket packet = new DatagramPacket(
                    data,
                    data.length,
                    InetAddress.getByName( IStunClient.STUNSERVER_HOST ),
                    IStunClient.STUNSERVER_PORT );

            client.getPublicSocket().send( packet );
        }
        catch ( Exception e )
        {
            // Catching every exception, such as an unknown STUN host, keeps a failed run from
            // ending the Timer thread and cancelling later runs.
            e.printStackTrace();
        }
    }
}
