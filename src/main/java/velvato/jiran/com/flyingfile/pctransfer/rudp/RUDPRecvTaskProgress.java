/*
 * Immutable holder for one received message: a numeric type with optional text and optional bytes.
 * The fields are set only in the constructor.
 */
package velvato.jiran.com.flyingfile.pctransfer.rudp;

/**
 * RUDPRecvJob 이 받은 메세지 (1 문자열, 2 바이너리, 3 끝, 4 크기)
 */
public class RUDPRecvTaskProgress {
    private int nType;
    private String strText;
    private byte[] bData;

    public RUDPRecvTaskProgress(int nType, String strText, byte[] bData) {
        this.nType = nType;
        this.strText = strText;
        this.bData = bData;
    }

    public int getType() {
        return nType;
    }

    public String getText() {
        return strText;
    }

    public byte[] getData() {
        return bData;
    }
}
