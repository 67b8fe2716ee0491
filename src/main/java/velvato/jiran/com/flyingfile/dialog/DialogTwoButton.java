/*
 * Non-cancellable OK/Cancel dialog with an optional checkbox row. The constructor stores the text
 * and callbacks. setCheckBox must be called before the dialog is shown, because onCreate reads the
 * check text once and hides the row when it is null. OK and Cancel each dismiss the dialog first
 * and then run their callback with this dialog. A tap on the row or its icon flips a local checked
 * state, swaps the icon and reports the new value. The static instance tracks the most recently
 * built dialog until that dialog is dismissed.
 */
package velvato.jiran.com.flyingfile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import velvato.jiran.com.velvato.R;

/**
 * 확인/취소 다이얼로그 (확인란을 함께 보여줄 수 있다)
 */
public class DialogTwoButton extends Dialog implements View.OnClickListener {

    /**
     * Holds the most recently built dialog, or null once that dialog is dismissed.
     */
    public static DialogTwoButton instance;

    private String strTitle;
    private String strContents;
    private String strCheckContents = null;
    /**
     * Always starts unchecked and lives only in this dialog, so callers learn the state through
     * the checkbox callback.
     */
    private boolean isCheck = false;

    private TwoButtonDialogOKCallback okCallback;
    private TwoButtonDialogCancelCallback cancelCallback;
    private TwoButtonDialogCheckboxCallback checkboxCallback = null;

    private TextView tv_Title;
    private TextView tv_Contents;
    private Button btn_Ok;
    private Button btn_Cancel;
    private LinearLayout ll_Check;
    private ImageButton ib_Check;
    private TextView tv_CheckContents;

    public DialogTwoButton(Context context, String strTitle, String strContents, TwoButtonDialogOKCallback okCallback, TwoButtonDialogCancelCallback cancelCallback) {
        super(context, R.style.CustomDialog);

        this.strTitle = strTitle;
        this.strContents = strContents;
        this.okCallback = okCallback;
        this.cancelCallback = cancelCallback;
        setCancelable(false);
    }

    // 확인란 (show 전에)
    public void setCheckBox(String strCheckContents, TwoButtonDialogCheckboxCallback callback) {
        // Only stored; a call after the dialog has been shown has no visible effect, because
        // onCreate has already read these values.
        this.strCheckContents = strCheckContents;
        this.checkboxCallback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set when the view is built rather than in the constructor, so a dialog that was never
        // shown never becomes instance.
        instance = this;
        setContentView(R.layout.dialog_twobutton);

        tv_Title = (TextView)findViewById(R.id.TextView_Title);
        tv_Contents = (TextView)findViewById(R.id.TextView_Contents);
        btn_Ok = (Button)findViewById(R.id.Button_Ok);
        btn_Cancel = (Button)findViewById(R.id.Button_Cancel);
        ll_Check = (LinearLayout) findViewById(R.id.LinearLayout_Check);
        ib_Check = (ImageButton) findViewById(R.id.ImageButton_Check);
        tv_CheckContents = (TextView) findViewById(R.id.TextView_CheckContents);

        tv_Title.setText(strTitle);
        tv_Contents.setText(strContents);

        // With no check text, the whole row is hidden and gets no click listener, so it can never
        // toggle.
        if (strCheckContents == null) {
            ll_Check.setVisibility(View.GONE);
        } else {
            tv_CheckContents.setText(strCheckContents);
            // The icon is reset to the empty box to match isCheck, which starts false.
            ib_Check.setImageResource(R.drawable.ic_check_box_outline_blank_grey);
            // Both the row and the icon are clickable and land in the same case in onClick.
            ll_Check.setOnClickListener(this);
            ib_Check.setOnClickListener(this);
        }

        btn_Ok.setOnClickListener(this);
        btn_Cancel.setOnClickListener(this);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.Button_Ok:
                // Closed before the callback, so onOK sees instance already cleared and may open
                // another dialog.
                dismiss();
                if (okCallback != null) {
                    okCallback.onOK(this);
                }
                break;

            case R.id.Button_Cancel:
                // Cancel follows the same order; a null cancelCallback means the button only
                // closes the dialog.
                dismiss();
                if (cancelCallback != null) {
                    cancelCallback.onCancel(this);
                }
                break;

            case R.id.LinearLayout_Check:
            case R.id.ImageButton_Check:
                // Row and icon share one toggle. For example, two taps go from false to true and
                // back to false, and each change is reported to the callback.
                isCheck = !isCheck;
                ib_Check.setImageResource(isCheck ? R.drawable.ic_check_box_accent : R.drawable.ic_check_box_outline_blank_grey);
                if (checkboxCallback != null) {
                    checkboxCallback.onCheck(this, isCheck);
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
}
