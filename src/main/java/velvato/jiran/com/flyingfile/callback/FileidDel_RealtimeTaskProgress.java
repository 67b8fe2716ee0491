package velvato.jiran.com.flyingfile.callback;

// FileidDel_RealtimeTask 진행
public class FileidDel_RealtimeTaskProgress {

}
