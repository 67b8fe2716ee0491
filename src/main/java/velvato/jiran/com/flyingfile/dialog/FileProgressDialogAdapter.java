package velvato.jiran.com.flyingfile.dialog;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * 전송 진행 다이얼로그의 실패 목록 (한 줄에 실패한 파일 하나, 행 레이아웃은 TextView)
 */
public class FileProgressDialogAdapter extends ArrayAdapter<String> {

    /**
     * resource must be a layout whose root is a TextView.
     */
    public FileProgressDialogAdapter(Context context, int resource) {
        super(context, resource);
    }
}
