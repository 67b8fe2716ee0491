/*
 * Builds the phone's UDP reply packets to agent requests. Every packet starts with a one-byte
 * message type. Acknowledgements carry nothing else. Storage info adds a flag and two 8-byte
 * sizes. Create-folder and rename add a result byte and a length-prefixed UTF-8 string. The
 * finished bytes go to the inherited makeDatagramPacket together with the caller's message domain
 * and sequence.
 */
package velvato.jiran.com.flyingfile.pctransfer.udp;

import java.net.DatagramPacket;
import java.nio.ByteBuffer;

import velvato.jiran.com.flyingfile.util.Log;
import velvato.jiran.com.flyingfile.util.UnitTransfer;

/**
 * 에이전트(PC)의 요청에 대한 모바일의 응답 패킷 생성
 * 응답 타입은 요청 타입 + 1, 시퀀스는 요청의 시퀀스를 그대로 사용한다.
 */
public class UDPMessageResponseFactory extends UDP {
    /**
     * Created lazily on the first getInstance call and reused afterwards.
     */
    private static UDPMessageResponseFactory instance = null;

    public static UDPMessageResponseFactory getInstance() {
        if(instance == null) instance = new UDPMessageResponseFactory();
        return instance;
    }

    /**
     * Acknowledgement payload: only the type byte, one byte long.
     */
    private DatagramPacket buildEmpty(UDPMessageDomain param, char sequence, int nType) {
        Log.net("UDP", nType);
        // The cast keeps the low 8 bits, so the type constants must fit in one byte.
        byte[] bType = { (byte)nType };
        return makeDatagramPacket(param, sequence, bType);
    }

    /**
     * Payload layout: [type 1][result 1][length 4][string bytes]. For "ok" that is 2 string bytes
     * and 8 bytes in all.
     */
    private DatagramPacket buildResult(UDPMessageDomain param, char sequence, int nType, int result, String strResult) {
        Log.net("UDP", nType);
        byte[] bResult;
        try {
            // A null string becomes zero bytes, so the length field is 0 and no text follows.
            bResult = strResult == null ? new byte[0] : strResult.getBytes("utf-8");
        } catch(Exception e) {
            // If UTF-8 encoding throws, the platform default charset is used instead.
            bResult = strResult.getBytes();
        }
        // Sized exactly for the four parts, so every put below fills the buffer with nothing left
        // over.
        ByteBuffer buffer = ByteBuffer.allocate(1 + 1 + 4 + bResult.length);
        buffer.put((byte)nType);
        buffer.put((byte)result);
        // Writes the string's byte count, not its character count. A multi-byte character counts
        // more than once.
        buffer.put(UnitTransfer.getInstance().intToByteArray(bResult.length));
        buffer.put(bResult);
        return makeDatagramPacket(param, sequence, buffer.array());
    }

    public DatagramPacket buildResponseMobileFilelist(UDPMessageDomain param, char sequence) {
        return buildEmpty(param, sequence, P_RECV_MOBILE_FILELIST);
    }

    public DatagramPacket buildResponseMobileFilelistCancel(UDPMessageDomain param, char sequence) {
        return buildEmpty(param, sequence, M_RECV_LIST_CANCLE);
    }

    public DatagramPacket buildResponseMobileThumbnail(UDPMessageDomain param, char sequence) {
        return buildEmpty(param, sequence, P_RECV_MOBILE_THUMBNAIL);
    }

    public DatagramPacket buildResponseMobileFileUpload(UDPMessageDomain param, char sequence) {
        return buildEmpty(param, sequence, P_RECV_FILE_UPLOAD);
    }

    public DatagramPacket buildResponseMobileFileDownload(UDPMessageDomain param, char sequence) {
        return buildEmpty(param, sequence, P_RECV_FILE_DOWNLOAD);
    }

    public DatagramPacket buildResponseMobileFileDelete(UDPMessageDomain param, char sequence) {
        return buildEmpty(param, sequence, P_RECV_FILE_DELETE);
    }

    public DatagramPacket buildResponsePasswordChange(UDPMessageDomain param, char sequence) {
        return buildEmpty(param, sequence, P_RECV_PASSWORD_CHANGE);
    }

    public DatagramPacket buildResponseEmailChange(UDPMessageDomain param, char sequence) {
        return buildEmpty(param, sequence, P_RECV_EMAIL_CHANGE);
    }

    public DatagramPacket buildResponseDropAccount(UDPMessageDomain param, char sequence) {
        return buildEmpty(param, sequence, P_RECV_DROP_ACCOUNT);
    }

    public DatagramPacket buildResponseAgentExit(UDPMessageDomain param, char sequence) {
        return buildEmpty(param, sequence, P_RECV_QUIT_AGENT);
    }

    public DatagramPacket buildResponseAgentLogout(UDPMessageDomain param, char sequence) {
        return buildEmpty(param, sequence, P_RECV_LOGOUT_AGENT);
    }

    public DatagramPacket buildResponsePCReceivedPath(UDPMessageDomain param, char sequence) {
        return buildEmpty(param, sequence, P_RECV_RECEIVEDPATH);
    }

    public DatagramPacket buildResponsePCReceiveCancle(UDPMessageDomain param, char sequence) {
        return buildEmpty(param, sequence, M_RECV_PC_CANCLE);
    }

    /** 스토리지 정보 : [flag 1][내장 여유 8][외장 여유 8] */
    public DatagramPacket buildStorageInformation(UDPMessageDomain param, char sequence, int nFlag, long nInternalFreesize, long nExternalFreesize) {
        Log.net("UDP", P_RECV_STORAGEINFO);
        // 18 bytes: type, flag and two 8-byte free sizes, internal first.
        ByteBuffer buffer = ByteBuffer.allocate(1 + 1 + 8 + 8);
        buffer.put((byte)P_RECV_STORAGEINFO);
        // The flag is cast to one byte, so only its low 8 bits are sent.
        buffer.put((byte)nFlag);
        buffer.put(UnitTransfer.getInstance().longtoByteArray(nInternalFreesize));
        buffer.put(UnitTransfer.getInstance().longtoByteArray(nExternalFreesize));
        return makeDatagramPacket(param, sequence, buffer.array());
    }

    /** 폴더 생성 결과 : [result 1][길이 4][결과 문자열] */
    public DatagramPacket buildResponseCreateFolder(UDPMessageDomain param, char sequence, int result, String strResult) {
        // Shares the result layout with rename; only the type byte differs.
        return buildResult(param, sequence, P_RECV_CREATE_FOLDER, result, strResult);
    }

    /** 이름 변경 결과 : [result 1][길이 4][결과 문자열] */
    public DatagramPacket buildResponseRenameFile(UDPMessageDomain param, char sequence, int result, String strResult) {
        return buildResult(param, sequence, P_RECV_RENAME, result, strResult);
    }
}
