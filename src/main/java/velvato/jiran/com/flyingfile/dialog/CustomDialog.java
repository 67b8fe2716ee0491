/*
 * One-button dialog that back or an outside touch cannot cancel. In onCreate, the title, text and
 * button label passed in are placed on the dialog_custom layout. The caller's click listener is
 * attached as is, so the dialog stays open unless that listener dismisses it.
 */
package velvato.jiran.com.flyingfile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import velvato.jiran.com.velvato.R;

/**
 * 버튼 하나짜리 다이얼로그. 버튼을 누르면 받은 리스너를 부른다 (닫기는 리스너가 한다).
 */
public class CustomDialog extends Dialog {

    private String strTitle;
    private String strContents;
    private String strButton;
    private View.OnClickListener listener;

    public CustomDialog(Context context, String strTitle, String strContents, String strButton, View.OnClickListener listener) {
        super(context, R.style.CustomDialog);

        this.strTitle = strTitle;
        this.strContents = strContents;
        this.strButton = strButton;
        this.listener = listener;
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set first so the findViewById calls below find the views; they are filled
        // before super.onCreate.
        setContentView(R.layout.dialog_custom);

        TextView tv_Title = (TextView) findViewById(R.id.TextView_Title);
        TextView tv_Contents = (TextView) findViewById(R.id.TextView_Contents);
        Button btn_Ok = (Button) findViewById(R.id.Button_Ok);

        tv_Title.setText(strTitle);
        tv_Contents.setText(strContents);
        btn_Ok.setText(strButton);
        btn_Ok.setOnClickListener(listener);

        super.onCreate(savedInstanceState);
    }
}
