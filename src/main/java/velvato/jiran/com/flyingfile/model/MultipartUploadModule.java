package velvato.jiran.com.flyingfile.model;

// 업로드 작업 큐의 항목
public class MultipartUploadModule {

}
