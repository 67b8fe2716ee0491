/*
 * Checks and unpacks received UDP datagrams. Each of the three methods copies the datagram's valid
 * bytes into a new buffer, reads an 8-byte checksum header, computes CRC32 over every byte after
 * it and rejects the packet on a mismatch. Only then does it read the fields whose layout depends
 * on the route mode. The first parse passes type, sequence, sender address and payload to a
 * callback, the second returns just the payload, and keyParse returns the UUID field. The class
 * extends UDP to use SIZE_OF_UUID (64) and the route-mode constants.
 */
package velvato.jiran.com.flyingfile.pctransfer.udp;

import java.net.DatagramPacket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import velvato.jiran.com.flyingfile.util.Log;
import velvato.jiran.com.flyingfile.util.UnitTransfer;

/**
 * UDP패킷 헤더 파서
 */
public class UDPMessageHeaderParser extends UDP {

    private static UDPMessageHeaderParser instance = null;

    /**
     * The single shared instance is created on the first call.
     */
    public static UDPMessageHeaderParser getInstance() {
        if (instance == null)
            instance = new UDPMessageHeaderParser();

        return instance;
    }

    // 전송된 패킷 처리
    public boolean parse(int serverrelay, DatagramPacket packet, UDPMessageHeaderParserCallback callback) throws Exception {
        // A null packet returns false and never reaches the callback.
        if (packet == null) {
            return false;
        }

        Log.d("KHY", "parse(), port " + packet.getPort());

        // The sender's address and port go into params, so a handler can reply to where the packet
        // came from.
        UDPMessageDomain params = new UDPMessageDomain();
        params.setHost(packet.getAddress().getHostAddress());
        params.setServerrelay(serverrelay);
        params.setPort(packet.getPort());


        Log.d("KHY", "packet.getLength(): " + packet.getLength());
        // Only getLength() bytes are copied, because getData() returns the whole receive buffer,
        // which can be longer than the datagram.
        ByteBuffer bPacket = ByteBuffer.allocate(packet.getLength());
        bPacket.put(packet.getData(), 0, packet.getLength());
        ((Buffer) bPacket).position(0);

        int nPos = 0;                        // 데이터 분석시 분석 위치 저장

        // A datagram shorter than 8 bytes makes this get throw BufferUnderflowException, which
        // leaves the method as an exception.
        byte[] bCRC = new byte[8];    // 데이터 연결 여부
        bPacket.get(bCRC, 0, bCRC.length);
        nPos += bCRC.length;

        long nCRC = UnitTransfer.getInstance().byteArraytoLong(bCRC);

        Checksum crc32 = new CRC32();

        // The checksum covers every byte after the header, so a 100-byte datagram has 92 bytes
        // checked.
        byte[] bRemain = new byte[bPacket.capacity() - bCRC.length];        // 최종패킷의 Buffer길이 선언
        bPacket.get(bRemain, 0, bRemain.length);
        crc32.update(bRemain, 0, bRemain.length);
        long nChecksum = crc32.getValue();

        Log.print("CRC : " + nCRC + "," + nChecksum);

        // CRC값이 다르면 에러
        if (nCRC != nChecksum) {
            // A mismatch returns false without calling the callback.
            Log.print("CRC가 다름");
            return false;
        }

        // 이후부터는 CRC다음부분을 파싱
        ((Buffer) bPacket).position(nPos);

        // STUN packets are read with the direct layout: a 2-byte sequence, a 1-byte type, then the
        // payload.
        if (serverrelay == UDP.M_SERVER_DIRECT || serverrelay == UDP.M_SERVER_STUN) {
            Log.print("직접연결로 파싱");
            byte[] bSeq = new byte[2];    // 시퀀스번호
            bPacket.get(bSeq, 0, bSeq.length);
            char nSeq = UnitTransfer.getInstance().byteArraytoChar(bSeq);

            Log.d("KHY", "nSequence: " + nSeq);

            byte[] bType = new byte[1];    // 패킷타입
            bPacket.get(bType, 0, bType.length);
            int nType = bType[0];

            // Bytes are signed in Java, so adding 256 maps a value such as -16 to 240 and keeps
            // types in 0 to 255.
            if (nType < 0)
                nType += 256;

            // Everything left after the type byte is the payload, and it is empty when the
            // datagram ends there.
            bRemain = new byte[bPacket.capacity() - bPacket.position()];        // Data
            bPacket.get(bRemain, 0, bRemain.length);

            Log.d("KHY", "직접연결 packet.nType(): " + nType);

            if (nType == 111 || nType == 112) {
                Log.d("aa", "aa");
            }

            // With a null callback the packet is still checked and the method still returns true.
            if (callback != null) {
                callback.onMessage(nType, nSeq, params, bRemain);
            }
        } else {
            // The relay layout after the checksum is a relay data kind byte, two 64-byte UUID
            // fields, a 2-byte sequence, a type byte and the payload.
            Log.print("서버경유로 파싱");
            byte[] bRelayServerType = new byte[1];    // 릴레이 서버 데이터 종류
            bPacket.get(bRelayServerType, 0, bRelayServerType.length);


            byte[] bMyUUID = new byte[SIZE_OF_UUID];
            bPacket.get(bMyUUID, 0, bMyUUID.length);

            // All 64 bytes are decoded as UTF-8, so any trailing filler bytes stay in the string.
            String strMyUUID = new String(bMyUUID, "utf-8");
            params.setMyUUID(strMyUUID);

            byte[] bTargetUUID = new byte[SIZE_OF_UUID];
            bPacket.get(bTargetUUID, 0, bTargetUUID.length);
            String strTargetUUID = new String(bTargetUUID, "utf-8");
            params.setTargetUUID(strTargetUUID);

            byte[] bSeq = new byte[2];    // 시퀀스번호
            bPacket.get(bSeq, 0, bSeq.length);
            char nSeq = UnitTransfer.getInstance().byteArraytoChar(bSeq);

            byte[] bType = new byte[1];    // 패킷타입
            bPacket.get(bType, 0, bType.length);
            int nType = bType[0];
            if (nType < 0)
                nType += 256;

            Log.d("KHY", "서버경유 packet.nType(): " + nType);

            bRemain = new byte[bPacket.capacity() - bPacket.position()];        // Data
            bPacket.get(bRemain, 0, bRemain.length);

            if (callback != null) {
                callback.onMessage(nType, nSeq, params, bRemain);
            }
        }

        return true;
    }

    // 전송된 패킷 처리
    public byte[] parse(int serverrelay, DatagramPacket packet) throws Exception {
        // This overload does the same checksum test but returns only the payload, or null for a
        // null packet or a mismatch.
        if (packet == null) {
            return null;
        }

        UDPMessageDomain params = new UDPMessageDomain();

        params.setHost(packet.getAddress().getHostAddress());
        params.setServerrelay(serverrelay);
        params.setPort(packet.getPort());


        ByteBuffer bPacket = ByteBuffer.allocate(packet.getLength());
        bPacket.put(packet.getData(), 0, packet.getLength());
        ((Buffer) bPacket).position(0);

        int nPos = 0;                        // 데이터 분석시 분석 위치 저장

        byte[] bCRC = new byte[8];    // 데이터 연결 여부
        bPacket.get(bCRC, 0, bCRC.length);
        nPos += bCRC.length;

        long nCRC = UnitTransfer.getInstance().byteArraytoLong(bCRC);

        Checksum crc32 = new CRC32();

        byte[] bRemain = new byte[bPacket.capacity() - bCRC.length];        // 최종패킷의 Buffer길이 선언
        bPacket.get(bRemain, 0, bRemain.length);
        crc32.update(bRemain, 0, bRemain.length);
        byte[] bData = null;
        long nChecksum = crc32.getValue();

        // CRC값이 다르면 에러
        if (nCRC != nChecksum) {
            return null;
        }

        // 이후부터는 CRC다음부분을 파싱
        ((Buffer) bPacket).position(nPos);

        // In direct mode only the 2-byte sequence is skipped, so the type byte is the first byte
        // of the returned data.
        if (serverrelay == UDP.M_SERVER_DIRECT) {
            byte[] bSeq = new byte[2];    // 시퀀스번호
            bPacket.get(bSeq, 0, bSeq.length);

            bData = new byte[bPacket.capacity() - bPacket.position()];        // Data
            bPacket.get(bData, 0, bData.length);

        } else if (serverrelay == UDP.M_SERVER_STUN) {
            // In STUN mode nothing is skipped, so the returned data starts with the sequence
            // bytes.
            bData = new byte[bPacket.capacity() - bPacket.position()];        // Data
            bPacket.get(bData, 0, bData.length);
        } else {
            // In relay mode 1 + 64 + 64 + 2 = 131 bytes are skipped, so the data starts 139 bytes
            // into the datagram.
            byte[] bType = new byte[1];    // 패킷타입
            bPacket.get(bType, 0, bType.length);

            byte[] bMyUUID = new byte[SIZE_OF_UUID];
            bPacket.get(bMyUUID, 0, bMyUUID.length);

            byte[] bTargetUUID = new byte[SIZE_OF_UUID];
            bPacket.get(bTargetUUID, 0, bTargetUUID.length);

            String strTargetUUID = new String(bTargetUUID, "utf-8");
            params.setTargetUUID(strTargetUUID);

            byte[] bSeq = new byte[2];    // 시퀀스번호
            bPacket.get(bSeq, 0, bSeq.length);

            bData = new byte[bPacket.capacity() - bPacket.position()];        // Data
            bPacket.get(bData, 0, bData.length);

        }

        return bData;
    }

    // 전송된 패킷 처리
    public String keyParse(DatagramPacket packet) throws Exception {
        // keyParse returns the 64-byte UUID field that follows the sequence and the type, or null
        // for a null packet or a checksum mismatch.
        if (packet == null) {
            return null;
        }

        ByteBuffer bPacket = ByteBuffer.allocate(packet.getLength());
        bPacket.put(packet.getData(), 0, packet.getLength());
        ((Buffer) bPacket).position(0);

        int nPos = 0;                        // 데이터 분석시 분석 위치 저장

        byte[] bCRC = new byte[8];    // 데이터 연결 여부
        bPacket.get(bCRC, 0, bCRC.length);
        nPos += bCRC.length;

        long nCRC = UnitTransfer.getInstance().byteArraytoLong(bCRC);

        Checksum crc32 = new CRC32();

        byte[] bRemain = new byte[bPacket.capacity() - bCRC.length];        // 최종패킷의 Buffer길이 선언
        bPacket.get(bRemain, 0, bRemain.length);
        crc32.update(bRemain, 0, bRemain.length);
        String strRecved = null;
        long nChecksum = crc32.getValue();

        // CRC값이 다르면 에러
        if (nCRC != nChecksum) {
            return null;
        }

        // 이후부터는 CRC다음부분을 파싱
        ((Buffer) bPacket).position(nPos);

        // The sequence and type are read only to move past them, and any bytes after the UUID
        // field are ignored.
        byte[] bSeq = new byte[2];    // 시퀀스번호
        bPacket.get(bSeq, 0, bSeq.length);

        byte[] bType = new byte[1];    // 패킷타입
        bPacket.get(bType, 0, bType.length);

        int nType = bType[0];

        if (nType < 0)
            nType += 256;

        Log.d("KHY", "!!!!!!!!!!!!!connectStunDirect nType: !!!!!!!!!!!!!!!!!!" + nType);

        byte[] bTargetUUID = new byte[SIZE_OF_UUID];
        bPacket.get(bTargetUUID, 0, bTargetUUID.length);

        // The string keeps all 64 decoded bytes, including any filler.
        strRecved = new String(bTargetUUID, "utf-8");

        return strRecved;
    }


}
