/*
 * Shows a one-button dialog with a fixed title and body text, built from the shared
 * dialog_onebutton layout. The constructors only store the strings and an optional close listener.
 * onCreate looks up the views, fills in the text, hides the parts this dialog doesn't use and
 * wires the OK button. Pressing OK dismisses the dialog and then notifies the listener. setAdapter
 * can later reveal a list inside the same dialog.
 */
package velvato.jiran.com.flyingfile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import velvato.jiran.com.velvato.R;

public class WifiDirectOneButtonDialog extends Dialog implements View.OnClickListener {

    private String strTitle;
    private String strContents;

    private TextView tv_Title;
    private TextView tv_Contents;

    private Button btn_Ok;

    /**
     * Stays null with the three-argument constructor; OK then only dismisses the dialog.
     */
    private WifiDirectOneButtonDialogListner listener = null;

    public interface WifiDirectOneButtonDialogListner{
        void onOneClose();
    }
    private ListView lv_DialogList;

    private LinearLayout ll_Check;
    private ImageButton ib_Check;
    private TextView tv_CheckContents;

    private TextView tv_Contents_Left;
    private TextView tv_GroupName;

    public WifiDirectOneButtonDialog(Context context, String strTitle, String strContents) {
        super(context, R.style.CustomDialog);

        this.strTitle = strTitle;
        this.strContents = strContents;
    }

    public WifiDirectOneButtonDialog(Context context, String strTitle, String strContents, WifiDirectOneButtonDialogListner listener) {
        super(context, R.style.CustomDialog);

        this.strTitle = strTitle;
        this.strContents = strContents;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setContentView(R.layout.dialog_onebutton);

        tv_Title = (TextView)findViewById(R.id.TextView_Title);
        tv_Contents = (TextView)findViewById(R.id.TextView_Contents);
        btn_Ok = (Button)findViewById(R.id.Button_Ok);
        lv_DialogList = (ListView) findViewById(R.id.ListView_DialogList);
        ll_Check = (LinearLayout) findViewById(R.id.LinearLayout_Check);
        ib_Check = (ImageButton) findViewById(R.id.ImageButton_Check);
        tv_CheckContents = (TextView) findViewById(R.id.TextView_CheckContents);
        tv_Contents_Left = (TextView)findViewById(R.id.TextView_Contents_Left);
        tv_GroupName = (TextView)findViewById(R.id.TextView_GroupName);

        // The shared layout holds more views than this dialog uses, so the extra text fields are
        // hidden and only title and contents show.
        tv_Contents_Left.setVisibility(View.GONE);
        tv_GroupName.setVisibility(View.GONE);

        tv_Title.setText(strTitle);
        tv_Contents.setText(strContents);
        // The check row and list are null-checked here, so a layout without them still works; the
        // list stays hidden unless setAdapter shows it.
        if( ll_Check != null ) {
            ll_Check.setVisibility(View.GONE);
        }

        if( lv_DialogList != null ) {
            lv_DialogList.setVisibility(View.GONE);
        }

        btn_Ok.setOnClickListener(this);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.Button_Ok:
                // The dismiss happens before the callback, so the listener runs with the dialog
                // already closing.
                this.dismiss();
                if (listener != null) {
                    listener.onOneClose();
                }
                break;
        }
    }

    /**
     * Call only after the dialog has been created, because lv_DialogList is assigned in onCreate.
     * Each call replaces the previous adapter and item click listener.
     */
    public void setAdapter(ArrayAdapter<?> adapter, AdapterView.OnItemClickListener listener) {
        lv_DialogList.setVisibility(View.VISIBLE);
        lv_DialogList.setAdapter(adapter);
        lv_DialogList.setOnItemClickListener(listener);
    }
}
