package velvato.jiran.com.flyingfile.callback;

// FileListTask 진행
public class FileListTaskProgress {

}
