package velvato.jiran.com.flyingfile;

/**
 * FlyingFile 공통 상수.
 * 서버 주소는 설정(Java 시스템 속성)에서 읽는다. 설정이 없으면 제품의 주소를 쓴다.
 *  - flyingfile.web      : 웹 서버 (로그인, 에이전트 목록, 사용자 정보 ...)
 *  - flyingfile.checkout : 라이선스(일본 버전) 서버
 *  - flyingfile.fileid   : File ID 서버
 * 테스트는 클래스가 읽히기 전에 속성을 주거나, 필드에 바로 넣는다.
 */
public class FlyingFileConst {

    // 웹 서버 주소 ('/' 로 끝난다)
    public static String STRING_WEBSERVER_ADDRESS = System.getProperty("flyingfile.web", "https://www.transfer-service.example/");

    // 라이선스(일본 버전) 서버 주소 ('/' 로 끝난다)
    public static String STRING_CHECKOUT_ADDRESS = System.getProperty("flyingfile.checkout", "https://checkout.transfer-service.example/");

    // 웹 서버의 로그인 페이지
    public static String STRING_WEBSERVER_ADDRESS_LOGIN = "login_mobile.php";

    // 웹 서버의 회원가입 페이지
    public static String STRING_WEBSERVER_ADDRESS_JOIN = "join_mobile.php";

    // File ID 서버 주소 (https, '/' 로 끝난다)
    public static String URL_SSL_DOMAIN = System.getProperty("flyingfile.fileid", "https://fileid.transfer-service.example/");

    // File ID 로 한번에 보낼 수 있는 최대 크기 (200MB)
    public static long MAX_SENDING_SIZE = 209715200L;

    // 에이전트/File ID 서버에 알리는 UDP 프로토콜 버전
    public static final int UDP_VERSION = 2;
}
