package velvato.jiran.com.flyingfile.pctransfer.rudp.stun;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.SocketException;

import velvato.jiran.com.flyingfile.pctransfer.rudp.RUDPSocket;

/**
 *
 * STUN 클라이언트 인터페이스
 */
public interface IStunClient
{
    /**
     *
     * 메시지 받은데이터 type
     */
    /** 일반 메시지 패킷 */
    int TYPE_RECV_MESSAGEPACKET  = 0x01;
    /** Dummy 패킷 */
    int TYPE_RECV_DUMMYPACKET    = 0x02;
    /** WebSocket 패킷 */
    int TYPE_RECV_WEBSOCKET = 0x03;
    /** STUN 패킷 */
    int TYPE_RECV_STUN = 0x04;

    /**
     *
     * BUFFERSIZE
     */
    /** UDP 용 버퍼사이즈 */
    int SIZE_OF_UDPBUFFERSIZE = 60000;


    /**
     * STUN 서버 접속 정보
     */
    String STUNSERVER_HOST   = System.getProperty("flyingfile.stun", "stun-server.example");
    /**
     * The port is fixed. The host above is read from the flyingfile.stun system property once,
     * when this interface is initialized, so the property must be set before any class first uses
     * these constants.
     */
    int     STUNSERVER_PORT   = 8080;

    /** DeviceUUID 의 길이 */
    int SIZE_OF_DEVICEUUID         = 64;
    /** Address 의 길이 */
    int SIZE_OF_ADDRESS            = 4;
    /** Port 의 길이 */
    int SIZE_OF_PORT               = 2;
    /** CRC32 의 바이트 길이 */
    int SIZE_OF_CRC32              = 8;


    /**
     *
     * timeout 가져오기
     *
     * @return timeout
     */
    public int getTimeout();

    /**
     *
     * UDP 소켓 연결
     * @param deviceUUID : 연결할 타겟의 고유번호
     * @return UDP 소켓 소켓
     */
    public DatagramSocket connectUDP( String deviceUUID ) throws SocketException;

    /**
     *
     * RUDP 소켓 연결
     * @param targetKey : 연결할 타겟의 고유번호
     * @return RUDP 소켓
     */
    public RUDPSocket connectRUDP( String targetKey ) throws IOException;

    /**
     *
     * 기존 사용되던 DataGramSocket 을 리턴한다.
     *
     * @return DatagramSocket
     */
    public DatagramSocket getPublicSocket();

    /**
     *
     * 클라이언트 종료
     */
    public void close();

    /**
     *
     * 고유식별번호 리턴
     *
     * @return 고유식별번호
     */
    public String getKey();
}
