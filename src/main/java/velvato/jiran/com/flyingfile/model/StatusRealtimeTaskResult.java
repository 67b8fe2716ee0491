package velvato.jiran.com.flyingfile.model;

// 실시간 상태 조회 결과
public class StatusRealtimeTaskResult {

}
