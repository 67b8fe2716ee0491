/*
 * Sends one prepared UDP datagram on a given socket up to three times, sleeping two seconds after
 * each attempt. It stops at the start of any attempt once setSuccess(true) has been called from
 * elsewhere. The constructor and each attempt log the long read from the first eight payload bytes
 * through getPacketCrc. sendsuccess turns true after the first send that does not throw.
 */
package velvato.jiran.com.flyingfile.pctransfer.job;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.zip.CRC32;

import velvato.jiran.com.flyingfile.pctransfer.rudp.util.Utils;
import velvato.jiran.com.flyingfile.util.Log;

public class ConnectRequestJob implements Runnable{
    private boolean success = false;     //데이터를 받았는지에 대한 결과 여부
    private volatile boolean sendsuccess = false; //데이터를 보냈는지에 대한 여부

    private DatagramSocket socket;
    private DatagramPacket packet;
    private String TAG = "";
    public ConnectRequestJob(DatagramSocket r_socket,DatagramPacket r_packet,String r_TAG) {
        socket = r_socket;
        packet = r_packet;
        TAG = r_TAG;
        // The packet's length must be at least eight bytes, or the eight-byte copy in getPacketCrc
        // throws here in the constructor.
        getPacketCrc("Construct",r_packet);
    }
    public boolean isSuccess() {
        return success;
    }
    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isSendsuccess() {
        return sendsuccess;
    }

    public void setSendsuccess(boolean sendsuccess) {
        this.sendsuccess = sendsuccess;
    }

    @Override
    public void run() {
        // Without success the job runs about 6 s: three sends, each followed by a 2000 ms sleep. A
        // failed send is only printed, and the next attempt still follows.
        for(int i = 0;i < 3;i ++) {
            Log.d("KHY", TAG + "여기서 11을 쏘자~~~~~!!!!");
            if(!isSuccess()) {
                try {
                    Log.d("KHY", TAG + "send Before");
                    getPacketCrc(TAG, packet);
                    Log.d("KHY", TAG + "send Before1");
                    socket.send(packet);
                    setSendsuccess(true);
                    Log.d("KHY", TAG + "send End");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            else {
                return;
            }
        }
    }

    public void getPacketCrc(String string, DatagramPacket packet) {
        DatagramPacket temppacket = packet;
        byte[] data = new byte[temppacket.getLength()];
        System.arraycopy(temppacket.getData(), 0, data, 0, data.length);

        int offset = 0;
        byte[] bCRC = new byte[8];

        System.arraycopy(data, offset, bCRC, 0, bCRC.length);
        offset += bCRC.length;

        CRC32 crc = new CRC32();
        crc.update(data, offset, data.length - offset);

        // Converts the first eight payload bytes with Utils.byteArraytoLong; only this value and
        // the label are logged.
        long nCRC = Utils.byteArraytoLong(bCRC);

        Log.d("KHY", string + " !!!!!!!!!!!커넥트 요청함  nCRC: " + nCRC);
    }
}
