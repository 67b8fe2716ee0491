package velvato.jiran.com.flyingfile.callback;

// CancelTask 진행
public class CancelTaskProgress {

}
