/*
 * A DatagramSocket that also runs its own receive loop for the handshake. Each frame is an 8-byte
 * CRC32 value followed by the bytes it covers, and the first of those bytes is the type. run drops
 * frames that are short or fail the check. It reports a STUN response to the listener once, until
 * isReceived is cleared. On a connection ACK it calls onConn under the client's lock and leaves
 * the loop. The send methods address targetAddr and targetPort, which setTarget fills, and pick
 * one of two frame layouts by TAG.
 */
package velvato.jiran.com.flyingfile.pctransfer.rudp.stun;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.zip.CRC32;

import velvato.jiran.com.flyingfile.pctransfer.rudp.util.Utils;
import velvato.jiran.com.flyingfile.util.Log;

public class StunSocket extends DatagramSocket implements Runnable, IStunSocket {

    /**
     * Type values, compared against the byte after the CRC read as 0 to 255.
     */
    public static final int FLAG_RESPONSE_STUN = 45;
    public static final int FLAG_CONN = 111;
    public static final int FLAG_CONN_ACK = 112;

    private StunClient client = null;
    private StunSocketListener listener = null;

    /**
     * Once set, isConnected ends the receive loop. isReceived limits STUN response handling to one
     * per round; the ACK case clears it, and so does StunClient.
     */
    private boolean isConnected = false;
    private InetAddress targetAddr = null;
    private int targetPort = -1;

    private String TAG = "";
    private boolean isReceived = false;


    /**
     * Constructor
     *
     * @param _host   StunClient
     * @param portNum port number
     * @throws java.net.SocketException
     */
    public StunSocket(StunClient _host, int portNum) throws SocketException {
        super(portNum);

        client = _host;
        listener = _host;
    }

    /**
     * The implicit super() binds to any free local port. The tag then picks the frame layout used
     * by the send methods.
     */
    public StunSocket(StunClient _host, String _TAG) throws SocketException {
        client = _host;
        listener = _host;

        TAG = _TAG;
    }

    /**
     * Set a target address and port number
     *
     * @param addr    destination address object
     * @param portNum destination port number
     */
    public void setTarget(InetAddress addr, int portNum) {
        targetAddr = addr;
        targetPort = portNum;
    }

    public InetAddress getTargetAddr() {
        return targetAddr;
    }

    public int getTargetPort() {
        return targetPort;
    }

    public boolean getIsReceived() {
        return this.isReceived;
    }

    public void setIsReceived(boolean _isReceived) {
        this.isReceived = _isReceived;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Runnable implementation
    @Override
    public void run() {
        try {
            // receive packets until a connection is established
            while (!isConnected) {
                // A fresh 1024-byte buffer is used for each packet. Longer datagrams are cut to
                // 1024 bytes, and msg is trimmed to the length actually received.
                byte[] buf = new byte[1024];
                DatagramPacket igramPacket = new DatagramPacket(buf, buf.length);
                receive(igramPacket);

                byte[] msg = new byte[igramPacket.getLength()];
                System.arraycopy(igramPacket.getData(), 0, msg, 0, msg.length);

                int nIndex = 0;

                // Get "nCRC"
                byte[] bCRC = new byte[8];
                // A frame needs the 8 CRC bytes plus at least the type byte, so anything under 9
                // bytes is skipped.
                if (msg.length < bCRC.length + 1) {
                    continue;
                }
                System.arraycopy(msg, nIndex, bCRC, 0, bCRC.length);
                nIndex += bCRC.length;

                // Get CRC value
                CRC32 crc = new CRC32();
                // The CRC32 covers every byte after the CRC field, type included. For example, a
                // 9-byte RUDP connect frame checks only its one type byte.
                crc.update(msg, nIndex, msg.length - nIndex);
                long nCRC = Utils.byteArraytoLong(bCRC);

                Log.d("KHY", "StunSocket nCRC: " + nCRC);

                if (crc.getValue() != nCRC) {
                    continue;
                }

                // Get a Request Type
                byte[] bType = new byte[1];
                System.arraycopy(msg, nIndex, bType, 0, bType.length);
                nIndex += bType.length;

                // Java bytes are signed, so a type byte read as -1 becomes 255 here.
                int nType = bType[0];

                if (nType < 0) {
                    nType += 256;
                }

                Log.d("KHY", TAG + "StunSocket nType: " + nType);

                switch (nType) {
                    case FLAG_RESPONSE_STUN:
                        // Only the first valid response is parsed; repeats are ignored until
                        // isReceived is cleared.
                        if (!isReceived == true) {
                            // parse the public end point and notify the listener once
                            Log.d("KHY", TAG + "FLAG_RESPONSE_STUN: getTargetAddr: ");
                            // Everything after the type byte is the address-and-port body.
                            byte[] bParse = new byte[msg.length - nIndex];
                            System.arraycopy(msg, nIndex, bParse, 0, bParse.length);
                            nIndex += bParse.length;

                            PublicEndPoint endPoint = parseResponseStun(bParse);
                            listener.onStunResponse(endPoint);

                            setIsReceived(true);
                        }
                        break;
                    // This loop accepts connect requests and ignores them.
                    case FLAG_CONN:
                        break;
                    case FLAG_CONN_ACK:
                        // notify the listener of the connection
                        synchronized (client) {
                            if (isConnected == false) {
                                PublicEndPoint endPoint = new PublicEndPoint(igramPacket.getAddress(), igramPacket.getPort());
                                listener.onConn(endPoint);
                                // Setting isConnected ends the loop after this packet, so any
                                // later receive calls belong to whoever uses the socket.
                                isConnected = true;

                                isReceived = false;
                            }
                        }
                        break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * With TAG "RUDPSocket" the frame is the CRC followed by type 111, 9 bytes in all. Otherwise
     * it is the CRC, then 45, then 111, 10 bytes in all, with the CRC covering both type bytes.
     * The dummy flag swaps the frame for a throwaway packet.
     */
    @Override
    public void sendConn(boolean dummy) throws IOException {
        if ("RUDPSocket".equals(TAG)) {
            byte[] bType = {(byte) FLAG_CONN};
            CRC32 crc = new CRC32();
            crc.update(bType, 0, bType.length);
            long nCRC = crc.getValue();

            byte[] bCRC = Utils.longtoByteArray(nCRC);
            byte[] msg = new byte[bCRC.length + bType.length];
            int nIndex = 0;

            // Set a CRC
            System.arraycopy(bCRC, 0, msg, nIndex, bCRC.length);
            nIndex += bCRC.length;

            // Set a Request Type
            System.arraycopy(bType, 0, msg, nIndex, bType.length);
            nIndex += bType.length;

            DatagramPacket req = null;
            // A dummy sends a single zero byte; on receipt it fails the 9-byte minimum and is
            // skipped.
            if (!dummy) {
                req = new DatagramPacket(msg, msg.length, targetAddr, targetPort);
            } else {
                byte[] empty = new byte[1];
                req = new DatagramPacket(empty, empty.length, targetAddr, targetPort);

            }
            this.send(req);
        } else {
            byte[] bType = {(byte) FLAG_CONN};
            byte[] sType = {(byte) FLAG_RESPONSE_STUN};
            // The CRC is fed 45 and then 111, the same order in which the bytes are written below.
            CRC32 crc = new CRC32();
            crc.update(sType, 0, sType.length);
            crc.update(bType, 0, bType.length);
            long nCRC = crc.getValue();

            byte[] bCRC = Utils.longtoByteArray(nCRC);
            byte[] msg = new byte[bCRC.length + bType.length + sType.length];
            int nIndex = 0;

            // Set a CRC
            System.arraycopy(bCRC, 0, msg, nIndex, bCRC.length);
            nIndex += bCRC.length;

            // Set a Response Type
            System.arraycopy(sType, 0, msg, nIndex, sType.length);
            nIndex += sType.length;

            // Set a Request Type
            System.arraycopy(bType, 0, msg, nIndex, bType.length);
            nIndex += bType.length;

            DatagramPacket req = null;
            if (!dummy) {
                req = new DatagramPacket(msg, msg.length, targetAddr, targetPort);
            } else {
                // A length of 0 sends an empty datagram to the target.
                req = new DatagramPacket(msg, 0, targetAddr, targetPort);
            }
            this.send(req);
        }
    }


    /**
     * Uses the same two layouts as sendConn, with type 112. A run loop reading the RUDP layout
     * sees 112 right after the CRC and treats the frame as an ACK; the other layout puts 45 in
     * that position instead.
     */
    @Override
    public void sendConnACK() throws IOException {
        Log.d("KHY", TAG + "\uc5ec\uae30\uc11c 112\ub97c \uc3d8\uc790~~~~~~!!!!");

        DatagramPacket req = null;

        byte[] bType = {(byte) FLAG_CONN_ACK};
        byte[] bCRC;
        byte[] msg;
        int nIndex = 0;
        if ("RUDPSocket".equals(TAG)) {
            CRC32 crc = new CRC32();
            crc.update(bType, 0, bType.length);
            long nCRC = crc.getValue();

            bCRC = Utils.longtoByteArray(nCRC);
            msg = new byte[bCRC.length + bType.length];

            // Set a CRC
            System.arraycopy(bCRC, 0, msg, nIndex, bCRC.length);
            nIndex += bCRC.length;

            // Set a Response Type
            System.arraycopy(bType, 0, msg, nIndex, bType.length);
            nIndex += bType.length;

            Log.d("KHY", TAG + "xxxxxxxxxxx RUDPSocket CRC: " + nCRC + " xxxxxxxxxxx");
        } else {
            byte[] sType = {(byte) FLAG_RESPONSE_STUN};

            CRC32 crc = new CRC32();
            crc.update(sType, 0, sType.length);
            crc.update(bType, 0, bType.length);
            long nCRC = crc.getValue();
            bCRC = Utils.longtoByteArray(nCRC);
            msg = new byte[bCRC.length + sType.length + bType.length];

            // Set a CRC
            System.arraycopy(bCRC, 0, msg, nIndex, bCRC.length);
            nIndex += bCRC.length;

            System.arraycopy(sType, 0, msg, nIndex, sType.length);
            nIndex += sType.length;

            // Set a Response Type
            System.arraycopy(bType, 0, msg, nIndex, bType.length);
            nIndex += bType.length;

            Log.d("KHY", TAG + "xxxxxxxxxxx CRC: " + nCRC + " xxxxxxxxxxx");
        }

        req = new DatagramPacket(msg, msg.length, targetAddr, targetPort);
        this.send(req);
    }


    /**
     * Send an empty packet to the target
     *
     * @throws java.io.IOException
     */
    @Override
    public void sendSYN() throws IOException {
        // A zero-length datagram has no CRC, so a receiving run loop skips it. It only puts
        // traffic toward the target.
        byte[] msg = new byte[0];
        DatagramPacket req = new DatagramPacket(msg, msg.length, targetAddr, targetPort);

        this.send(req);
    }

    /**
     * Parse the response of the stunserver to a public IP address and port
     *
     * @param msg response interpreted as binary data
     * @return <code>PublicEndPoint</code> object, or null if the address is invalid
     */
    public PublicEndPoint parseResponseStun(byte[] msg) {
        // Reads a 4-byte IPv4 address and then a 2-byte port from the start of msg. msg must hold
        // at least 6 bytes, because a shorter array makes the copies throw before the try is
        // reached.
        PublicEndPoint res = null;
        int nIndex = 0;

        byte[] bPubAddress = new byte[4];
        System.arraycopy(msg, nIndex, bPubAddress, 0, bPubAddress.length);
        nIndex += bPubAddress.length;

        byte[] bPubPort = new byte[2];
        System.arraycopy(msg, nIndex, bPubPort, 0, bPubPort.length);
        nIndex += bPubPort.length;


        try {
            InetAddress excetAddr = InetAddress.getByAddress(bPubAddress);
            // A char keeps the port unsigned, from 0 to 65535, where a short would turn negative
            // above 32767.
            char excetPort = Utils.byteArraytoChar(bPubPort);

            res = new PublicEndPoint(excetAddr, excetPort);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return res;
    }

}
