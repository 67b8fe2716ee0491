/*
 * Shows a fixed three-button layout in a dialog that touching outside or pressing back cannot
 * dismiss, so code such as the attached button handlers must close it. Unlike dialogs that wait
 * for onCreate, this one sets its content view and finds its buttons in the constructor, so the
 * listener setters work right after construction.
 */
package velvato.jiran.com.flyingfile.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import velvato.jiran.com.velvato.R;

public class WifiChangeDialog extends Dialog {

    public WifiChangeDialog(Context context) {
        super(context, R.style.CustomDialog);
        setContentView(R.layout.flyingfile_view_dialog_threebutton_wifi);
        this.instance = this;
        dialog_wifi_btn1 = (Button) findViewById(R.id.dialog_wifi_btn1);
        dialog_wifi_btn2 = (Button) findViewById(R.id.dialog_wifi_btn2);
        dialog_wifi_btn3 = (Button) findViewById(R.id.dialog_wifi_btn3);
        setCanceledOnTouchOutside(false);
    }

    /**
     * Left empty so the back key does not cancel the dialog.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Holds the last constructed instance; this field and the two flags below are static, so every
     * caller shares them, and nothing here reads or resets them.
     */
    public static WifiChangeDialog instance;
    public static boolean isSendingStop = false;
    public static boolean isAutoSending = false;

    private Button dialog_wifi_btn1;
    private Button dialog_wifi_btn2;
    private Button dialog_wifi_btn3;

    public void setOnBtn1Listener(View.OnClickListener listener) {
        dialog_wifi_btn1.setOnClickListener(listener);
    }

    public void setOnBtn2Listener(View.OnClickListener listener) {
        dialog_wifi_btn2.setOnClickListener(listener);
    }

    public void setOnBtn3Listener(View.OnClickListener listener) {
        dialog_wifi_btn3.setOnClickListener(listener);
    }
}
