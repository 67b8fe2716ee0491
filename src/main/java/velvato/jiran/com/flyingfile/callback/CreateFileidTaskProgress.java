package velvato.jiran.com.flyingfile.callback;

// CreateFileidTask 진행
public class CreateFileidTaskProgress {

}
