package velvato.jiran.com.flyingfile.wifidirect.model;

/**
 * Wi-Fi Direct 로 보내는 파일 정보 (WifiDirectReceiveThreadCallback 의 인자 타입)
 */
public class WifiDirectFileSendDomain {
}
