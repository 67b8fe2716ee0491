/*
 * Receives decoded packets, and this parser only ever calls onMessage.
 */
package velvato.jiran.com.flyingfile.pctransfer.udp;

public interface UDPMessageHeaderParserCallback {
    public void onMessage(int nType, char nSeq, UDPMessageDomain params, byte[] data);
    public void onSequenceTimeout(int nType, char nSeq);
}
