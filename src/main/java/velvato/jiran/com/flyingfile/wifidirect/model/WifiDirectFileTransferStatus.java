package velvato.jiran.com.flyingfile.wifidirect.model;

/**
 * Wi-Fi Direct 파일 전송 상태 (WifiDirectReceiveThreadCallback 의 인자 타입)
 */
public class WifiDirectFileTransferStatus {
}
