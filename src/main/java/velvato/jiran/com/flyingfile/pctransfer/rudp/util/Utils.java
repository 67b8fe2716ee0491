/*
 * Converts between fixed-width byte arrays and primitive values with ByteBuffer. The input arrays
 * must hold at least 2, 4 or 8 bytes, as each method needs, or ByteBuffer throws.
 */
package velvato.jiran.com.flyingfile.pctransfer.rudp.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * RUDP/STUN 패킷 변환 유틸 (UnitTransfer 와 같은 변환)
 */
public class Utils {

    /**
     * Reads the first 8 bytes in ByteBuffer's default big-endian order. Extra bytes are ignored.
     */
    public static long byteArraytoLong(byte[] data) {
        return ByteBuffer.wrap(data, 0, 8).getLong();
    }

    /**
     * Writes 8 bytes in big-endian order, so 1L becomes 00 00 00 00 00 00 00 01.
     */
    public static byte[] longtoByteArray(long data) {
        return ByteBuffer.allocate(8).putLong(data).array();
    }

    /**
     * Reads the first 2 bytes, big-endian, as an unsigned 16-bit char.
     */
    public static char byteArraytoChar(byte[] data) {
        return ByteBuffer.wrap(data, 0, 2).getChar();
    }

    /**
     * The caller picks the byte order. For 00 00 00 01, BIG_ENDIAN gives 1 and LITTLE_ENDIAN gives
     * 16777216.
     */
    public static int byteArrayToInt(byte[] bytes, ByteOrder byteOrder) {
        return ByteBuffer.wrap(bytes, 0, 4).order(byteOrder).getInt();
    }
}
