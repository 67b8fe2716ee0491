package velvato.jiran.com.flyingfile.model;

// 상태 조회 결과
public class StatusResult {

}
