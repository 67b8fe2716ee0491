/*
 * Builds RUDP packets as byte arrays and reads header fields back from them. Both generators write
 * a 4-byte big-endian SEQ, a 4-byte ACK and a 2-byte control field whose first byte is 0 and
 * second is the ControlBit flag byte, so every flag reader looks at index 9. The generator that
 * returns an RUDPPacket puts the payload right after these 10 bytes, the layout getData expects.
 * The byte[] generator inserts a 2-byte window size and an 8-byte CRC32 of the payload first, the
 * layout getCheckSum reads. Private helpers convert between numbers and big-endian byte arrays.
 */
package velvato.jiran.com.flyingfile.pctransfer.rudp.packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;

/**
 *
 * RUDP 패킷에 대한 다듬기
 */

/**
 *
 * 순서    크기
 * SEQ     32bit
 * ACK     32bit
 * 제어비트  16bit
 * 창크기    16bit
 * 검사합    64bit
 *
 * 총 바이트 : SEQ( 4 ) + ACK( 4 ) + CONTROL( 2 ) + WINDOWSIZE( 2 ) + CHECKSUM( 8 )
 *
 * | URG | ACK | PSH | RST | SYN | FIN |
 *
 */
public class RUDPPacket
{
    /**
     * Holds the whole packet, header then payload. Every reader copies its slice out of this
     * array.
     */
    private byte[] rUDPPacket = null;   // RUDP 패킷 바이트열

    /**
     * Counts only SEQ, ACK and control. The window size and checksum written by the byte[]
     * generator are not included.
     */
    public static final int HEADER_LENGTH =
              4     // SEQ
            + 4     // ACK
            + 2;   // CONTROL BIT


    /**
     * Keeps the given array itself, which the generator uses for an array it has just built.
     */
    private RUDPPacket( byte[] rudpPacket )
    {
        rUDPPacket = rudpPacket;
    }


    /**
     * Copies the first len bytes, so a reused receive buffer can be refilled without changing this
     * packet. A len larger than rudpPacket.length throws.
     */
    public RUDPPacket( byte[] rudpPacket, int len )
    {
        rUDPPacket = new byte[len];
        System.arraycopy(rudpPacket, 0, rUDPPacket, 0, len );
    }

    public byte[] getRUDPData()
    {
        return rUDPPacket;
    }

    /**
     * Example: a 5-byte payload gives a 15-byte packet with the payload starting at index 10. Null
     * or empty data gives the 10-byte header alone.
     */
    public static RUDPPacket generateRUDPDataPacket( int seq, int ack, byte controlBit, int windowSize, byte[] data, boolean isCRC )
    {
         int totalPacketLen =
            HEADER_LENGTH;
         if( data != null && data.length > 0 ) totalPacketLen += data.length;

        int offset = 0;
        byte[] rudpPacketData = new byte[totalPacketLen];

        // SEQ 생성
        byte[] bSeq = intToByteArray( seq );
        System.arraycopy( bSeq, 0, rudpPacketData, offset, bSeq.length );
        offset += bSeq.length;

        // ACK 생성
        byte[] bAck = intToByteArray( ack );
        System.arraycopy( bAck, 0, rudpPacketData, offset, bAck.length );
        offset += bAck.length;

        // Control Bit 생성
        byte[] bCB = new byte[2];
        // The control field is 16 bits, big-endian, with the flags in the low byte, which lands at
        // index 9 of the packet.
        bCB[1] = controlBit;
        System.arraycopy( bCB, 0, rudpPacketData, offset, bCB.length );
        offset += bCB.length;

        if( data != null && data.length > 0 )
        {
            System.arraycopy( data, 0, rudpPacketData, offset, data.length );
            offset += data.length;
        }
        return new RUDPPacket( rudpPacketData );
    }

    /**
     * Layout is SEQ 0–3, ACK 4–7, control 8–9, window 10–11, CRC 12–19 and payload from 20, so 100
     * bytes of data give 120. With null or empty data the CRC slot keeps its zeros and the length
     * stays 20.
     */
    public static byte[] generateRUDPDataPacket( int seq, int ack, byte controlBit, int windowSize, byte[] data )
    {
        // CRC 를 사용할 경우
        int totalPacketLen =
                HEADER_LENGTH
                        + 2 // WINDOWSIZE
                        + 8;    // CHECKSUM
        if( data != null && data.length > 0 ) totalPacketLen += data.length;

        int offset = 0;
        byte[] rudpPacketData = new byte[totalPacketLen];

        // SEQ 생성하기
        byte[] bSeq = intToByteArray( seq );
        System.arraycopy( bSeq, 0, rudpPacketData, offset, bSeq.length );
        offset += bSeq.length;

        // ACK 생성하기
        byte[] bAck = intToByteArray( ack );
        System.arraycopy( bAck, 0, rudpPacketData, offset, bAck.length  );
        offset += bAck.length;

        // Control Bit 생성하기
        byte[] bCB = new byte[2];
        bCB[1] = controlBit;
        System.arraycopy( bCB, 0, rudpPacketData, offset, bCB.length );
        offset += bCB.length;

        // WINDOWSIZE 생성하기
        byte[] bWindowSize = chartoByteArray( (char)windowSize );
        // The char cast keeps the low 16 bits, so windowSize 1024 becomes 0x04 0x00 and 70000
        // wraps to 4464.
        System.arraycopy( bWindowSize, 0, rudpPacketData, offset, bWindowSize.length );
        offset += bWindowSize.length;

        if( data != null && data.length > 0 )
        {
            // CHECKSUM 생성하기
            CRC32 crc = new CRC32();
            crc.update(data, 0, data.length);
            long nCRC = crc.getValue();
            // A CRC32 value fits in 32 bits, so the first four of the eight checksum bytes are
            // always 0.
            byte[] bChecksum = longtoByteArray( nCRC );
            System.arraycopy( bChecksum, 0, rudpPacketData, offset, bChecksum.length );
            offset += bChecksum.length;

            System.arraycopy( data, 0, rudpPacketData, offset, data.length );
            offset += data.length;
        }

        return rudpPacketData;
    }

    /**
     *
     * URG,ACK,PSH,RST,SYN,FIN 순서로 설정하여 bit 플래그 설정
     * @param isURG
     * @param isACK
     * @param isPSH
     * @param isRST
     * @param isSYN
     * @param isFIN
     * @return
     */
    public static byte generateControlBit( boolean isURG, boolean isACK, boolean isPSH, boolean isRST, boolean isSYN, boolean isFIN )
    {
        // A fresh object starts at 0 and each true flag adds its bit once. For example, (false,
        // true, false, false, true, false) returns 0x12.
        ControlBit controlBit = new ControlBit();
        controlBit.setURG( isURG );
        controlBit.setACK( isACK );
        controlBit.setPSH( isPSH );
        controlBit.setRST( isRST );
        controlBit.setSYN( isSYN );
        controlBit.setFIN( isFIN );

        return controlBit.getControlBit();
    }

    /**
     * Reads bytes 0–3 as big-endian, the order intToByteArray writes.
     */
    public int getSeq()
    {
        byte[] seq = new byte[4];
        System.arraycopy( rUDPPacket, 0, seq, 0, seq.length );
        return byteArrayToInt( seq, ByteOrder.BIG_ENDIAN );
    }

    public int getAck()
    {
        byte[] ack = new byte[4];
        System.arraycopy( rUDPPacket, 4, ack, 0, ack.length );
        return byteArrayToInt( ack, ByteOrder.BIG_ENDIAN );
    }

    public boolean isSYN()
    {
        byte[] control = new byte[1];
        // Index 9 is the low control byte in both layouts. A packet shorter than 10 bytes makes
        // this copy throw.
        System.arraycopy( rUDPPacket, 9, control, 0, control.length );
        ControlBit controlBit = new ControlBit( control[0] );
        return controlBit.isSYN();
    }

    public boolean isACK()
    {
        byte[] control = null;
        // control is already a zeroed array when the copy runs. If the copy fails, the trace is
        // printed and the result is false instead of an exception.
        try {
            control = new byte[1];
            System.arraycopy( rUDPPacket, 9, control, 0, control.length );
        } catch (Exception e) {
            e.printStackTrace();
        }
        ControlBit controlBit = new ControlBit( control[0] );
        return controlBit.isACK();
    }

    public boolean isURG()
    {
        byte[] control = new byte[1];
        System.arraycopy( rUDPPacket, 9, control, 0, control.length );
        ControlBit controlBit = new ControlBit( control[0] );
        return controlBit.isURG();
    }

    public boolean isPSH()
    {
        byte[] control = new byte[1];
        System.arraycopy( rUDPPacket, 9, control, 0, control.length );
        ControlBit controlBit = new ControlBit( control[0] );
        return controlBit.isPSH();
    }

    public boolean isRST()
    {
        byte[] control = new byte[1];
        System.arraycopy( rUDPPacket, 9, control, 0, control.length );
        ControlBit controlBit = new ControlBit( control[0] );
        return controlBit.isRST();
    }

    public boolean isFIN()
    {
        byte[] control = new byte[1];
        System.arraycopy( rUDPPacket, 9, control, 0, control.length );
        ControlBit controlBit = new ControlBit( control[0] );
        return controlBit.isFIN();
    }

    public int getWindowSize()
    {
        return 0;
    }

    public long getCheckSum()
    {
        byte[] checksum = new byte[8];
        // Bytes 12–19 hold the CRC32 only in the layout produced by the byte[] generator.
        System.arraycopy( rUDPPacket, 12, checksum, 0, checksum.length );
        return byteArraytoLong( checksum );
    }

    public byte[] getData()
    {
        // Returns everything after the 10-byte header, so a 10-byte packet yields an empty array.
        byte[] data = new byte[ rUDPPacket.length - HEADER_LENGTH ];
        System.arraycopy( rUDPPacket, HEADER_LENGTH, data, 0, data.length );
        return data;
    }

    public boolean isRequestConnect()
    {
        boolean ret = false;

        // A connection request has SYN alone among the six flags: 0x02 gives true, while SYN+ACK
        // 0x12 gives false.
        if( isSYN() && !isACK() && !isFIN() && !isPSH() && !isRST() && !isURG() )
        {
            ret = true;
        }
        
        return ret;
    }


    public boolean isData()
    {
        boolean ret = false;

        // A data packet carries none of the six flags, as with control byte 0x00.
        if( !isSYN() && !isACK() && !isFIN() && !isPSH() && !isRST() && !isURG() )
        {
            ret = true;
        }

        return ret;
    }

    private static byte[] intToByteArray( int integer )
    {
        byte[] byteArray = null;
        ByteBuffer buff = ByteBuffer.allocate( Integer.SIZE / 8 );
        // The bytes come out big-endian because putInt runs while the buffer still has its default
        // order. getSeq and getAck read them back as BIG_ENDIAN.
        buff.putInt( integer );
        buff.order(ByteOrder.LITTLE_ENDIAN);
        byteArray = buff.array();
        return byteArray;
    }

    /**
     *
     * @param bytes
     * @param byteOrder : byte 의 입력순서
     * @return
     */
    private static int byteArrayToInt( byte[] bytes, ByteOrder byteOrder )
    {
        ByteBuffer buff = ByteBuffer.allocate(Integer.SIZE / 8 );
        byte[] newBytes = new byte[4];
        // Right-aligns the input in four bytes: {0x01, 0x02} becomes {0, 0, 1, 2}, which reads
        // big-endian as 258. Longer input keeps only its last four bytes.
        for( int i = 0; i < 4; i++ )
        {
            if( bytes.length + i < 4 )
            {
                newBytes[i] = 0;
            }
            else
            {
                newBytes[i] = bytes[bytes.length + i - 4];
            }
        }

        buff = ByteBuffer.wrap(newBytes);
        buff.order(byteOrder);
        return buff.getInt();
    }

    private static byte[] chartoByteArray( char data )
    {
        byte[] charByteArray = null;
        // High byte first, so 1024 gives {0x04, 0x00}.
        charByteArray = new byte[] {
                (byte)( ( data >> 8 ) & 0xFF ),
                (byte)( ( data >> 0 ) & 0xFF )
        };
        return charByteArray;
    }

    private static char byteArraytoChar( byte[] data )
    {
        char ret = 0x0000;
        // Returns 0 unless given exactly two bytes. Masking each byte with 0xFF stops a negative
        // byte from sign-extending into the result.
        if( data != null && data.length == 2 )
        {
            ret = (char)(
                    ( ( (long)( data[0] & 0xFF ) ) << 8 )
                    | ( ( (long)( data[1] & 0xFF ) ) << 0 ) );
        }

        return ret;
    }

    private static byte[] longtoByteArray( long data )
    {
        byte[] longByteArray = null;
        // Big-endian with the most significant byte first, so 1 gives seven zero bytes followed by
        // 0x01.
        longByteArray = new byte[] {
                (byte)( ( data >> 56 ) & 0xFF ),
                (byte)( ( data >> 48 ) & 0xFF ),
                (byte)( ( data >> 40 ) & 0xFF ),
                (byte)( ( data >> 32 ) & 0xFF ),
                (byte)( ( data >> 24 ) & 0xFF ),
                (byte)( ( data >> 16 ) & 0xFF ),
                (byte)( ( data >> 8 ) & 0xFF ),
                (byte)( ( data >> 0 ) & 0xFF )
        };
        return longByteArray;
    }

    private static long byteArraytoLong( byte[] data )
    {
        long l = 0;

        // Null or any length other than 8 gives 0. The 0xFF masks keep a byte such as 0x80 from
        // sign-extending and filling the upper bits with ones.
        if( data != null && data.length == 8 )
        {
            l = ( ( (long)( data[0] & 0xFF ) ) << 56 )
              | ( ( (long)( data[1] & 0xFF ) ) << 48 )
              | ( ( (long)( data[2] & 0xFF ) ) << 40 )
              | ( ( (long)( data[3] & 0xFF ) ) << 32 )
              | ( ( (long)( data[4] & 0xFF ) ) << 24 )
              | ( ( (long)( data[5] & 0xFF ) ) << 16 )
              | ( ( (long)( data[6] & 0xFF ) ) << 8 )
              | ( ( ( long)( data[7] & 0xFF ) ) << 0 );
        }

        return l;
    }
}
