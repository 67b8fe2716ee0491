/*
 * Builds a styled dialog with a title, body text and three buttons (OK, neutral and cancel) whose
 * captions and click handlers callers set after creation. The constructor stores the title and
 * body, and onCreate applies them and publishes the dialog through a static field. The three
 * listener setters use views looked up in onCreate, so they work only once the dialog has been
 * created, for example after show().
 */
package velvato.jiran.com.flyingfile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import velvato.jiran.com.velvato.R;

public class DialogThreeButton extends Dialog {

    private String strTitle;
    private String strContents;

    private TextView tv_Title;
    private TextView tv_Contents;
    private Button btn_Ok;
    private Button btn_Neutral;
    private Button btn_Cancel;

    public DialogThreeButton(Context context, String strTitle, String strContents, int nColorMode) {
        super(context, R.style.CustomDialog);

        this.strTitle = strTitle;
        this.strContents = strContents;
    }

    /**
     * Holds the dialog most recently created or given a dismiss listener; it is set in onCreate
     * and setOnDismissListener and never cleared here.
     */
    public static DialogThreeButton instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        instance = this;
        setContentView(R.layout.flyingfile_view_dialog_threebutton_blue);

        tv_Title = (TextView)findViewById(R.id.TextView_Title);
        tv_Contents = (TextView)findViewById(R.id.TextView_Contents);
        btn_Ok = (Button)findViewById(R.id.Button_Ok);
        btn_Neutral = (Button)findViewById(R.id.Button_Neutral);
        btn_Cancel = (Button)findViewById(R.id.Button_Cancel);

        tv_Title.setText(strTitle);
        tv_Contents.setText(strContents);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        super.setOnDismissListener(listener);
        instance = this;
    }

    /**
     * A null caption keeps the text from the layout, while the listener is applied in every case;
     * the two setters below follow the same rule.
     */
    public void setOnOkListener(String strOKCaption, View.OnClickListener listener) {
        if( strOKCaption != null ) {
            btn_Ok.setText(strOKCaption);
        }

        btn_Ok.setOnClickListener(listener);
    }

    public void setOnCancelListener(String strCancelCaption, View.OnClickListener listener) {
        if( strCancelCaption != null ) {
            btn_Cancel.setText(strCancelCaption);
        }

        btn_Cancel.setOnClickListener(listener);
    }

    public void setOnNeutralListener(String strNeutralCaption, View.OnClickListener listener) {
        if( strNeutralCaption != null ) {
            btn_Neutral.setText(strNeutralCaption);
        }

        btn_Neutral.setOnClickListener(listener);
    }
}
