/*
 * Non-cancellable one-button dialog that can also show a list. The constructor only stores the
 * text and callback. onCreate inflates dialog_onebutton, hides the layout parts this dialog never
 * uses, and shows the list only if setAdapter was called earlier. The OK button dismisses the
 * dialog first and then runs the callback. The static instance points at the dialog most recently
 * built and is cleared when that same dialog is dismissed.
 */
package velvato.jiran.com.flyingfile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import velvato.jiran.com.velvato.R;

/**
 * 버튼 하나짜리 알림 다이얼로그 (목록을 함께 보여줄 수 있다)
 */
public class DialogOneButton extends Dialog implements View.OnClickListener {

    /**
     * Holds the most recently built dialog, or null once that dialog is dismissed.
     */
    public static DialogOneButton instance;

    private String strTitle;
    private String strContents;
    private String strButton;
    private DialogOneButtonUtil.ButtonCallback callback;

    private ArrayAdapter<?> adapter = null;
    private AdapterView.OnItemClickListener itemClickListener = null;

    private TextView tv_Title;
    private TextView tv_Contents;
    private Button btn_Ok;
    private ListView lv_DialogList;

    public DialogOneButton(Context context, String strTitle, String strContents, String strButton, DialogOneButtonUtil.ButtonCallback callback) {
        super(context, R.style.CustomDialog);

        this.strTitle = strTitle;
        this.strContents = strContents;
        this.strButton = strButton;
        this.callback = callback;
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set here rather than in the constructor, so a dialog that was never shown never becomes
        // instance.
        instance = this;
        setContentView(R.layout.dialog_onebutton);

        tv_Title = (TextView)findViewById(R.id.TextView_Title);
        tv_Contents = (TextView)findViewById(R.id.TextView_Contents);
        btn_Ok = (Button)findViewById(R.id.Button_Ok);
        lv_DialogList = (ListView) findViewById(R.id.ListView_DialogList);

        // The shared layout has a checkbox row, a left text and a group name that this dialog
        // never uses.
        findViewById(R.id.LinearLayout_Check).setVisibility(View.GONE);
        findViewById(R.id.TextView_Contents_Left).setVisibility(View.GONE);
        findViewById(R.id.TextView_GroupName).setVisibility(View.GONE);

        tv_Title.setText(strTitle);
        // A null text hides the text view entirely, while a null button label keeps the layout's
        // own label.
        if (strContents == null) {
            tv_Contents.setVisibility(View.GONE);
        } else {
            tv_Contents.setText(strContents);
        }
        if (strButton != null) {
            btn_Ok.setText(strButton);
        }
        btn_Ok.setOnClickListener(this);

        // When setAdapter ran before the views existed, it only stored the adapter, so the list is
        // attached here; with no adapter, the list is hidden.
        if (adapter != null) {
            setAdapter(adapter, itemClickListener);
        } else {
            lv_DialogList.setVisibility(View.GONE);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.Button_Ok:
                // Closed before the callback runs, so the callback sees this dialog already
                // dismissed and instance no longer pointing at it.
                dismiss();
                if (callback != null) {
                    callback.onButtonClick();
                }
                break;
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Clears the static only if it still points here, so dismissing an older dialog leaves a
        // newer one tracked.
        if (instance == this) {
            instance = null;
        }
    }

    public void setAdapter(ArrayAdapter<?> adapter, AdapterView.OnItemClickListener listener) {
        this.adapter = adapter;
        this.itemClickListener = listener;

        // Before onCreate the list view is null and only the fields are stored; after onCreate,
        // the list is shown and wired at once.
        if (lv_DialogList != null) {
            lv_DialogList.setVisibility(View.VISIBLE);
            lv_DialogList.setAdapter(adapter);
            lv_DialogList.setOnItemClickListener(listener);
        }
    }
}
