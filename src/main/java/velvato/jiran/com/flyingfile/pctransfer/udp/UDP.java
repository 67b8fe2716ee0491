package velvato.jiran.com.flyingfile.pctransfer.udp;

import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import velvato.jiran.com.flyingfile.util.Log;
import velvato.jiran.com.flyingfile.util.UnitTransfer;

/**
 * 메시지 이름 규칙 : 타겟_메소드_메시지
 * P : NAS
 * S : STB
 * C : 클라이언트
 * <p>
 */
public class UDP {
    /**
     * UDP 메시지 버퍼사이즈
     */
    public static final int SIZE_OF_BUFFERSIZE = 60000;
    /**
     * UDP 전송 재시도 횟수
     */
    public static final int VALUE_OF_SEND_COUNT = 3;
    /**
     * UDP 전송 재시도 시간
     */
    public static final int VALUE_OF_INTERVAL_MILLISECOND = 2000;
    /**
     * Stun 서버 IP
     */
    public static String VALUE_OF_CLUSTER_HOST = null;
    /**
     * 릴레이서버 주소
     */
    public static String VALUE_OF_RELAYSERVER_HOST = System.getProperty("flyingfile.relay", "203.0.113.10");
    /**
     * 릴레이서버 udp port
     */
    public static final int VALUE_OF_RELAYSERVER_UDPPORT = 8080;
    /**
     * 릴레이서버 tcp port
     */
    public static final int VALUE_OF_RELAYSERVER_TCPPORT = 8080;

    /**
     * 하트비트 전송 간격
     */
    public static final int VALUE_OF_HEARTBEAT_INTERVAL = 3000;

    /**
     * UUID 사이즈
     */
    public static final int SIZE_OF_UUID = 64;
    /**
     * 대상 세션명 사이즈
     */
    public static final int SIZE_OF_SESSIONNAME = 16;
    /**
     * udp 연결시도 타임아웃
     */
    public static final int VALUE_OF_CONNECTTIMEOUT = 5000;

    /**
     * 커넥션 명칭
     */
    /**
     * 직접전송 메시지를 Flyingfile서버에서 직접 받을 때
     */
    public static final int M_SERVER_DIRECT = 370;
    /**
     * 직접전송 메시지를 STUN서버에서 받을 때
     */
    public static final int M_SERVER_STUN = 371;
    /**
     * 직접전송 메시지가 파이어(넷퍼넬)서버에서 릴레이로 넘어 왔을때
     */
    public static final int M_SERVER_RELAY = 372;
    /**
     * These share the values 370 to 372 with M_SERVER_DIRECT, M_SERVER_STUN and M_SERVER_RELAY, so
     * one switch cannot list both sets.
     */
    public static final int METHOD_OF_DIRECT_TCP_SOCKET = 370, METHOD_OF_RUDP = 371, METHOD_OF_ASYNC_TCP_SOCKET = 372;

    /**
     * 커넥션시 직접연결을 시도 했을 때
     */
    public static final int M_DIRECT_SEND_CONNECT = 0;
    public static final int M_SEND_CONNECT = 11; /*svc login 세션 생성 전송*/



    /**
     * 커넥션시 에이전트에서 수신했음을 전달할 때
     */
    public static final int M_RECV_CONNECT = 12; /*svc login 세션수신*/
    /**
     * 커넥션시 에이전트에서 수신거부를 전달할 때

     */
    public static final int M_RECV_CONNECT_DENY = 10;

    /**
     * 커넥션시 STUN을 통해 연결을 시도했을 때

     */
    public static final int M_STUN_SEND_CONNECT = 45;

    /**
     * 종료시 클라이언트에서 Flyingcampus에게 종료를 전달 할 때
     */

    public static final int P_SEND_QUIT_AGENT = 13;  /*pc_control_msgmanager 연결 종료 관련*/
    /**
     * 종료시 Flyingcampus에서 클라이언트에게 종료를 전달 할 때

     */
    public static final int P_RECV_QUIT_AGENT = 14; /*pc_control_msgmanager 연결 종료 관련*/
    /**
     * 로그아웃 요청 패킷

     */
    public static final int P_SEND_LOGOUT_AGENT = 15; /*pc_control_msgmanager로그아웃 관련, 클라이언트에서 flyingcampus에 로그아웃 알림*/
    /**
     * 로그아웃 수신 패킷

     */
    public static final int P_RECV_LOGOUT_AGENT = 16; /*pc_control_msgmanager로그아웃 관련, flyingcampus에서 클라이언트에 전달 사용안함*/
    /**
     * 비밀번호 변경 요청 패킷

     */
    public static final int P_SEND_PASSWORD_CHANGE = 17; /*pc_control_msgmanager 관련비밀번호변경, 클라이언트에서 flyingcampus에 비밀번호 변경 알림*/
    /**
     * 비밀번호 변경 응답패킷

     */
    public static final int P_RECV_PASSWORD_CHANGE = 18; /*pc_control_msgmanager 관련 : 비밀번호변경, flyingcampus에서 클라이언트에 전달 사용안함 */
    /**
     * 이메일 변경 요청 패킷

     */
    public static final int P_SEND_EMAIL_CHANGE = 19; /*pc_control_msgmanager 관련 : 이메일 변경, 클라이언트에서 flyingcampus에 비밀번호 변경 알림*/
    /**
     * 이메일 변경 응답 패킷

     */
    public static final int P_RECV_EMAIL_CHANGE = 20; /*pc_control_msgmanager 관련 : 이메일 변경, flyingcampus에서 클라이언트에 전달 사용안함 */
    /**
     * 회원탈퇴 요청 패킷

     */
    public static final int P_SEND_DROP_ACCOUNT = 21; /*pc_control_msgmanager 관련 : 회원탈퇴 flyingcampus에서 클라이언트에 전달 사용안함 */
    /**
     * 회원탈퇴 응답 패킷

     */
    public static final int P_RECV_DROP_ACCOUNT = 22; /*pc_control_msgmanager 관련 : 회원탈퇴, flyingcampus에 로그아웃 알림*/
    /**
     * 하트비트 전송
     */
    public static final int M_SEND_HEARTBEAT = 23;
    /**
     * 하트비트 수신
     */
    public static final int M_RECV_HEARTBEAT = 24;
    /**
     * 폴더생성 요청 패킷
     */
    public static final int P_SEND_CREATE_FOLDER = 25;
    /**
     * 폴더생성 응답 패킷
     */
    public static final int P_RECV_CREATE_FOLDER = 26;
    /**
     * 이름변경 요청 패킷
     *
     */
    public static final int P_SEND_RENAME = 27;  /*폴더, 이름 rename 관련, 클라이언트에서 flyingcampus에 변경 요청 */
    /**
     * 이름변경 응답 패킷
     *
     */
    public static final int P_RECV_RENAME = 28;/*폴더, 이름 rename 관련, flyingcampus에서 클라이언트에 전달*/
    /**
     * 스토리지 마운트 요청 패킷
     *
     */
    public static final int M_SEND_MOUNT = 29;   /*스토리지 관련 마운트 클라이언트에서 flyingcampus에 변경 요청*/
    /**
     * 스토리지 마운트 응답 패킷
     *
     */
    public static final int M_RECV_MOUNT = 30;   /*스토리지 관련 마운트, flyingcampus에서 클라이언트에 전달*/
    /**
     * 스토리지 언마운트 요청 패킷
     *
     */
    public static final int M_SEND_UNMOUNT = 31;   /*스토리지 관련 언마운트 클라이언트에서 flyingcampus에 변경 요청*/
    /**
     * 스토리지 언마운트 응답 패킷
     *
     */
    public static final int M_RECV_UNMOUNT = 32;   /*스토리지 관련 언마운트, flyingcampus에서 클라이언트에 전달*/

    /**
     * PC에 보낼 파일전송 요청 패킷
     *
     */
    public static final int P_SEND_RECEIVEDPATH = 33;   /*PC에 보낼 파일을 NAS에 저장*/
    /**
     * PC에 보낼 파일전송 요청 패킷
     *
     */
    public static final int P_RECV_RECEIVEDPATH = 34;   /*PC에 보낼 파일을 NAS에 저장*/


    /**
     * 모바일 촬영 이미지 파일전송 요청 패킷
     *
     */
    public static final int M_SEND_RECEIVEDPATH = 35;    /*모바일 촬영 이미지 flyingcampus에 전송 요청*/
    /**
     * 모바일 촬영 이미지 파일전송 응답 패킷
     *
     */
    public static final int M_RECV_RECEIVEDPATH = 36;    /*모바일 촬영 이미지 flyingcampus에 전송, 결과를 클라이언트에 전달*/

    /**
     * 모바일 연동서비스를 이용하는 사용자에게 접속자 정보 요청 패킷
     *
     */
    public static final int M_SEND_DEVICE_INFO = 37;
    /**
     * 모바일 연동서비스를 이용하는 사용자에게 접속자 정보 응답 패킷
     */

    public static final int M_RECV_DEVICE_INFO = 38;    /*접속자 vec 전송 flyingcampus에 요청*/
    /**
     * 스토리지 정보 요청 패킷
     */
    public static final int P_SEND_STORAGEINFO = 39;    /*스토리지 정보 클라이언트에서 flyingcampus에 전송*/


    /**
     * 스토리지 정보 응답 패킷
     */
    public static final int P_RECV_STORAGEINFO = 40;    /*스토리지 정보 flyingcampus에서 클라이언트에 전달*/

    /**
     * PC종료 요청 패킷
     */
    public static final int M_SEND_PC_SHUTDOWN = 41;    /*pc 종료 클라이언트에서 flyingcampus에 변경 요청*/
    /**
     * PC종료 응답 패킷
     */
    public static final int M_RECV_PC_SHUTDOWN = 42;    /*pc 종료 flyingcampus에서 클라이언트에 전달*/
    /**
     * wifi공유 요청 패킷
     */
    public static final int M_SEND_WIFITRANSFER = 43;    /*wifi 이용 클라이언트에서 flyingcampus에 변경 요청*/
    /**
     * wifi공유 응답 패킷
     */
    public static final int M_RECV_WIFITRANSFER = 44;    /*wifi 이용 flyingcampus에서 클라이언트에 전달*/

    /**
     * 컨트롤 DB에 저장된 PC경로 받는 요청 전송
     *
     */
    public static final int M_SEND_PC_FILELIST = 123;    /*컨트롤 DB에 저장된 PC경로 받는 요청 전송*/
    /**
     * 컨트롤 DB에 저장된 PC경로 응답 받는 요청 전송
     *
     */
    public static final int M_RECV_PC_FILELIST = 124;    /*컨트롤 DB에 저장된 PC경로 받는 응답 전송*/
    /**
     * 모바일로 받은 파일 정보 가져오기
     *
     */
    public static final int P_SEND_MOBILE_FILELIST = 121;
    /**
     * 모바일에서 보낸 파일 정보 NAS에 저장후 응답
     *
     */
    public static final int P_RECV_MOBILE_FILELIST = 122;

    /**
     * 관계사 PC 작업 취소 요청
     *
     */
    public static final int M_SEND_PC_CANCLE = 131;    /*PC작업 전송 작업 취소 요청*/
    /**
     * 관계사 PC 작업 취소 응답
     *
     */
    public static final int M_RECV_PC_CANCLE = 132;    /*컨트롤에서 PC전송 작업 취소 응답 전송*/

    /**
     * PC경로 가져오는 작업 취소 요청 전송
     *
     */
    public static final int M_SEND_LIST_CANCLE = 133;    /*컨트롤 머신에서 PC 경로 가져오는 요청 전송*/
    /**
     * PC경로 가져오는 작업 취소 응답 전송
     *
     */
    public static final int M_RECV_LIST_CANCLE = 134;    /*컨트롤 머신에서 PC 경로 가져오는 요청 응답*/

    /**
     * 클라우드 썸네일 요청 전송
     *
     */
    public static final int P_SEND_MOBILE_THUMBNAIL = 141;    /*flyingcampus의 썸네일 정보 클라이언트에 전송 요청*/
    /**
     * 클라우드 썸네일 응답 전송
     *
     */
    public static final int P_RECV_MOBILE_THUMBNAIL = 142;    /*flyingcampus의 썸네일 정보 클라이언트에 전송 응답*/

    /**
     * 파일 다운로드
     *
     */
    public static final int P_SEND_FILE_DOWNLOAD = 101;
    /**
     * 파일 다운로드
     */
    public static final int P_RECV_FILE_DOWNLOAD = 102;
    /**
     * 파일 업로드
     */
    public static final int P_SEND_FILE_UPLOAD = 103;
    /**
     * 파일 업로드
     */
    public static final int P_RECV_FILE_UPLOAD = 104;
    /**
     * 모바일로 다운로드
     *
     */
    public static final int M_SEND_FILE_DOWNLOAD = 105;
    /**
     * 모바일로 다운로드
     */
    public static final int M_RECV_FILE_DOWNLOAD = 106;
    /**
     * 폰으로 업로드
     */
    public static final int M_SEND_FILE_UPLOAD = 107;
    /**
     * 폰으로 업로드
     */
    public static final int M_RECV_FILE_UPLOAD = 108;
    /**
     * 이미 다운로드 받은 파일
     *
     */
    public static final int M_RECV_FILE_DOWNLOAD_ALREADY_TRANSFER = 109;
    /**
     * 이미 업로드된 파일
     */
    public static final int M_RECV_FILE_UPLOAD_ALREADY_TRANSFER = 110;
    /**
     * PC에 업로드된 파일 삭제 응답
     */
    public static final int P_RECV_FILE_DELETE = 152;
    /**
     * PC에 업로드된 파일 삭제
     */
    public static final int P_SEND_FILE_DELETE = 151;





    /**
     * Some values here repeat message codes above, for example 110 equals
     * M_RECV_FILE_UPLOAD_ALREADY_TRANSFER and 152 equals P_RECV_FILE_DELETE, so the number alone
     * does not tell them apart.
     */
    public static final int TYPE_MSG_SEND_AUTHCONNECT = 110; /*인증된 연결*/
    public static final int TYPE_MSG_SEND_MOBILEINFORMATION = 111; /*에이전트 설정 시작*/
    public static final int TYPE_MSG_SEND_REQUEST_PCFILELIST = 152;          //PC파일정보 요청
    public static final int TYPE_MSG_SEND_FILETRANSFER_PCTOMOBILE_REQUESTMOBILE = 155; //PC파일을 전송
    public static final int TYPE_MSG_SEND_FILETRANSFER_MOBILETOPC_REQUESTMOBILE = 230;

    public static final int TYPE_MSG_SEND_MOUNTINFORMATION = 208;               //NAS Mount 상태 정보전송
    public static final int TYPE_MSG_SEND_UNMOUNTINFORMATION = 209;             //NAS UnMount 상태 정보전송
    public static final int TYPE_MSG_SEND_SHUTDOWN = 220;                      //Nas 시스템 종료

    public static final int TYPE_MSG_SEND_RESPONSESTORAGE = 52;                  // NA 상태 정보에 대한 응답 메세지
    public static final int TYPE_MSG_SEND_CHANGEDEFAULTFOLDER = 222;             //기본 저장폴더 변경
    public static final int TYPE_MSG_SEND_CREATEFOLDER = 191;                     //폴더 생성
    public static final int TYPE_MSG_SEND_REQUESTRENAME = 193;                     //파일/폴더 이름변경

    /**
     * The list types step by 10 from 10 to 70; 10 also equals M_RECV_CONNECT_DENY.
     */
    public static final int TYPE_LIST_RECEIVEDFILES = 10;    // 에이전트에서 받은 파일이 저장 되어 있는 폴더 정보 요청
    public static final int TYPE_LIST_PICTURE = 20;
    public static final int TYPE_LIST_MOVIE = 30;
    public static final int TYPE_LIST_MUSIC = 40;
    public static final int TYPE_LIST_DOCUMENT = 50;
    public static final int TYPE_LIST_RECENT = 60;
    public static final int TYPE_LIST_EXPLORER = 70;

    // 서버 릴레이 데이터 종류
    public static final int TYPE_SERVERRELAY_DATA = 1;        //직접구성 데이터
    /**
     * TYPE_SERVERRELAY_DATA and this value are placed in one-byte array initializers, so they must
     * stay within -128 to 127 or those initializers stop compiling.
     */
    public static final int TYPE_SERVERRELAY_DUMMY = 2;        //서버 중계를 위한 유지메세지
    public static final int TYPE_SERVERRELAY_INFO = 5;        //서버중계 연결 정보용 데이터


    // NAT 유지를 위한 메세지 전송 간격

    public static final int VALUE_OF_MESSAGE_INTERVAL = 2000;

    // 응답메세지 실패시 재전송 시도 횟수
    public static final int VALUE_OF_MESSAGE_SEND_COUNT = 3;
    // read 타임 아웃
    public static final int VALUE_OF_MESSAGE_RESPONSE_TIMEOUT = 10000;

    //릴레이 서버 접속 상태
    public static final int VALUE_OF_RELAY_READY = 14;
    public static final int VALUE_OF_RELAY_UNKNOWN_SESSION = 15;

    /**
     * Builds the keep-alive datagram for params. In relay mode it is checksum, type byte 2, then
     * the sender UUID; in every other mode it is a zero-length datagram. Returns null if building
     * fails. params must not be null, because isServerrelay is called outside the try.
     */
    public DatagramPacket makeDummyPacket(UDPMessageDomain params) {
        // 더미 패킷 전송

        DatagramPacket packetDummy = null;

        if (params.isServerrelay() == UDP.M_SERVER_RELAY) {
            try {
                byte[] bType = {UDP.TYPE_SERVERRELAY_DUMMY};
                // The UUID is written at its UTF-8 length. A null myUUID throws here, and the
                // method then returns null.
                byte[] bMyUUID = params.getMyUUID().getBytes("utf-8");

                // The CRC covers the bytes after the checksum in wire order. This matches the
                // parser, which recomputes it over everything past the first 8 bytes.
                Checksum crc32 = new CRC32();
                crc32.update(bType, 0, bType.length);    // Type
                crc32.update(bMyUUID, 0, bMyUUID.length);    // 보내는 세션명

                long nChecksum = crc32.getValue();

                byte[] bChecksum = UnitTransfer.getInstance().longtoByteArray(nChecksum);

                // With an 8-byte checksum, as the parser reads, and a 36-character ASCII UUID, the
                // buffer is 8 + 1 + 36 = 45 bytes.
                ByteBuffer bPacket = ByteBuffer.allocate(bChecksum.length
                        + bType.length
                        + bMyUUID.length);        // 최종패킷의 Buffer길이 선언

                bPacket.put(bChecksum);            // CRC 저장
                bPacket.put(bType);                // Type 저장
                bPacket.put(bMyUUID);            // 보내는 세션명 저장

                // getByName may do a DNS lookup for a hostname and block; any failure leaves the
                // result null.
                packetDummy = new DatagramPacket(bPacket.array(), bPacket.array().length, Inet4Address.getByName(params.getHost()), params.getPort());
            } catch (Exception e) {
                packetDummy = null;
            }
        } else {
            try {
                // This datagram has no header. The parse methods start by reading 8 checksum
                // bytes, so they throw BufferUnderflowException on it.
                ByteBuffer bPacket = ByteBuffer.allocate(0);
                packetDummy = new DatagramPacket(bPacket.array(), bPacket.array().length, Inet4Address.getByName(params.getHost()), params.getPort());
            } catch (Exception e) {
                packetDummy = null;
            }
        }
        return packetDummy;
    }

    /**
     * Wraps data in the header for the mode in params. Only M_SERVER_RELAY and M_SERVER_DIRECT
     * produce a packet. A null params, M_SERVER_STUN, any other mode, or an exception (null UUID,
     * null data, unresolvable host) returns null, so callers must check the result.
     */
    public DatagramPacket makeDatagramPacket(UDPMessageDomain params, char nSeq, byte[] data) {
        System.out.println("ggaww=  " + (int) nSeq);

        DatagramPacket packetTransfer = null;

        if (params == null) {
            return packetTransfer;
        } else if (params.isServerrelay() == UDP.M_SERVER_RELAY) {
            // 서버 경유시 릴레이 서버에 전송할 패킷을 구성
            try {
                byte[] bType = {UDP.TYPE_SERVERRELAY_DATA};
                byte[] bTargetUUID = params.getTargetUUID().getBytes("utf-8");
                byte[] bMyUUID = params.getMyUUID().getBytes("utf-8");
                // nSeq is an unsigned 16-bit char, 0 to 65535; the parser reads the sequence back
                // as 2 bytes.
                byte[] bSeq = UnitTransfer.getInstance().chartoByteArray(nSeq);

                // The fields are fed to the CRC in exactly the order they are put below.
                // Reordering only one of the two lists breaks the receiver's check.
                Checksum crc32 = new CRC32();
                crc32.update(bType, 0, bType.length);    // Type
                crc32.update(bTargetUUID, 0, bTargetUUID.length);    // 받을 세션명
                crc32.update(bMyUUID, 0, bMyUUID.length);    // 보내는 세션명
                crc32.update(bSeq, 0, bSeq.length);        // 시퀀스
                crc32.update(data, 0, data.length);    // Data

                long nChecksum = crc32.getValue();

                byte[] bChecksum = UnitTransfer.getInstance().longtoByteArray(nChecksum);

                Log.d("KHY", "M_SERVER_RELAY nChecksum " + nChecksum);

                // For example, an 8-byte checksum, two 36-byte UUIDs, a 2-byte sequence and 100
                // data bytes give 8 + 1 + 36 + 36 + 2 + 100 = 183 bytes.
                ByteBuffer bPacket = ByteBuffer.allocate(bChecksum.length
                        + bType.length
                        + bTargetUUID.length
                        + bMyUUID.length
                        + bSeq.length
                        + data.length);        // 최종패킷의 Buffer길이 선언

                bPacket.put(bChecksum);            // CRC 저장
                bPacket.put(bType);                    // Type 저장
                bPacket.put(bTargetUUID);            // 받을 세션명 저장
                bPacket.put(bMyUUID);            // 보내는 세션명 저장
                bPacket.put(bSeq);                    // 시퀀스 저장
                bPacket.put(data);                    // Data 저장

                packetTransfer = new DatagramPacket(bPacket.array(), bPacket.array().length, Inet4Address.getByName(params.getHost()), params.getPort());
            } catch (Exception e) {
                Log.e("UDP", e.toString());
            }
        } else if (params.isServerrelay() == UDP.M_SERVER_DIRECT) {
            try {
                byte[] bSeq = UnitTransfer.getInstance().chartoByteArray(nSeq);
                // M_DIRECT_SEND_CONNECT is 0. As an int constant it can sit in a byte array
                // initializer only while it fits in a byte.
                byte[] sType = {UDP.M_DIRECT_SEND_CONNECT};

                Checksum crc32 = new CRC32();
                crc32.update(sType, 0, sType.length);    // Type
                crc32.update(bSeq, 0, bSeq.length);        // 시퀀스
                crc32.update(data, 0, data.length);    // Data

                long nChecksum = crc32.getValue();

                byte[] bChecksum = UnitTransfer.getInstance().longtoByteArray(nChecksum);

                Log.d("KHY", "M_SERVER_DIRECT nChecksum " + nChecksum);
                // The size is the sum of the same four fields put below. The order of the sum does
                // not matter; the order of the puts does, since it must match the CRC order.
                ByteBuffer bPacket = ByteBuffer.allocate(bChecksum.length
                        + bSeq.length
                        + data.length
                        + sType.length);	// 최종패킷의 Buffer길이 선언
                bPacket.put(bChecksum);			// CRC 저장
                bPacket.put(sType);
                bPacket.put(bSeq);				// 시퀀스 저장
                bPacket.put(data);				// Data 저장

                packetTransfer = new DatagramPacket(bPacket.array(), bPacket.array().length, Inet4Address.getByName(params.getHost()), params.getPort());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            packetTransfer = null;
        }

        return packetTransfer;
    }
}
