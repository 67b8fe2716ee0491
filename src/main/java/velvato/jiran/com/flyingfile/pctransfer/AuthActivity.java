/*
 * Signs a user in with an account and password and, on success, hands the session to the
 * PC-transfer screens. The login call runs on a background thread. Its result comes back on the UI
 * thread, where the saved credentials are either stored or cleared. On success two activities are
 * started in order and this screen finishes, so Back does not return to the login form.
 */
package velvato.jiran.com.flyingfile.pctransfer;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;

import velvato.jiran.com.flyingfile.dialog.DialogOneButtonUtil;
import velvato.jiran.com.flyingfile.model.PCAgentNetworkInfoDomain;
import velvato.jiran.com.flyingfile.pctransfer.service.backgroundservice.BroadcastReceiverBindActivity;
import velvato.jiran.com.flyingfile.util.ServerConnectUtil;
import velvato.jiran.com.flyingfile.util.SharedPreferenceUtil;
import velvato.jiran.com.velvato.R;

/**
 * 로그인 화면 : 계정과 비밀번호로 웹 서버에 로그인하고, 계정을 저장한 뒤
 * 백그라운드 서비스를 시작하여 PC 화면(WithAgentActivity)으로 이동한다.
 * (구글/페이스북 로그인은 이 버전에서 쓰지 않는다)
 */
public class AuthActivity extends Activity {
    public static GoogleApiClient mGoogleApiClient = null;

    private EditText et_Account;
    private EditText et_Password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);
        et_Account = (EditText) findViewById(R.id.EditText_Account);
        et_Password = (EditText) findViewById(R.id.EditText_Password);
        // Pre-fills the last saved account, if one exists. The password field is never pre-filled.
        String strAccount = SharedPreferenceUtil.getInstance().getAccount(this);
        if (strAccount != null) et_Account.setText(strAccount);
        findViewById(R.id.Button_Login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the account is trimmed. The password is passed exactly as typed, so leading
                // or trailing spaces stay part of it.
                login(et_Account.getText().toString().trim(), et_Password.getText().toString());
            }
        });
    }

    /**
     * Runs mobileLogin off the UI thread. Any exception becomes null, and onPostExecute treats
     * null as a failed login.
     */
    private void login(final String strAccount, final String strPassword) {
        new AsyncTask<Void, Void, List<PCAgentNetworkInfoDomain>>() {
            @Override
            protected List<PCAgentNetworkInfoDomain> doInBackground(Void... params) {
                try {
                    return ServerConnectUtil.getInstance().mobileLogin(AuthActivity.this, strAccount, strPassword, 0);
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<PCAgentNetworkInfoDomain> list) {
                // Only null counts as failure. An empty list still counts as a successful login.
                if (list == null) {
                    // Wipes the stored credentials on failure so that stale ones are not reused.
                    SharedPreferenceUtil.getInstance().setAccount(AuthActivity.this, null);
                    SharedPreferenceUtil.getInstance().setPassword(AuthActivity.this, null);
                    DialogOneButtonUtil.getInstance().showDialog(AuthActivity.this, getString(R.string.pc_login),
                            getString(R.string.pc_login_fail), null, null);
                    return;
                }
                SharedPreferenceUtil.getInstance().setAccount(AuthActivity.this, strAccount);
                SharedPreferenceUtil.getInstance().setPassword(AuthActivity.this, strPassword);

                // The bind activity receives the account as the "email" extra and starts before
                // WithAgentActivity. Calling finish() afterwards removes the login screen from the
                // back stack.
                Intent bind = new Intent(AuthActivity.this, BroadcastReceiverBindActivity.class);
                bind.putExtra("email", strAccount);
                startActivity(bind);
                startActivity(new Intent(AuthActivity.this, WithAgentActivity.class));
                finish();
            }
        }.execute();
    }
}
