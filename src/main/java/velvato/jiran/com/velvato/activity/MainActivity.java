/*
 * Main screen that lists the folder named by the static path field, or the external storage root
 * when that is null or empty, as a multiple-choice list, and opens other screens from its buttons.
 * loadFileList fills the files array and the list rows in the same sorted order, so a checked row
 * position indexes straight into files. getCheckedFiles relies on that order to turn ticks into
 * FileItem paths, which reach FileIDActivity through its static selectSendFileIDList.
 */
package velvato.jiran.com.velvato.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import velvato.jiran.com.flyingfile.fileid.FileIDActivity;
import velvato.jiran.com.flyingfile.fileid.FileIDOriActivity;
import velvato.jiran.com.flyingfile.wifidirect.activity.WifiDirectActivity;
import velvato.jiran.com.flyingfile.pctransfer.AuthActivity;
import velvato.jiran.com.flyingfile.pctransfer.WithAgentActivity;
import velvato.jiran.com.flyingfile.pctransfer.service.backgroundservice.BroadcastReceiverBindActivity;
import velvato.jiran.com.flyingfile.util.SharedPreferenceUtil;
import velvato.jiran.com.velvato.MyApplication;
import velvato.jiran.com.velvato.R;
import velvato.jiran.com.velvato.data.FileItem;
import velvato.jiran.com.velvato.guide.GuideActivity;

// 메인 화면: path 의 파일 목록을 보여주고 선택한 파일로 각 화면을 연다
public class MainActivity extends Activity {
    /**
     * Static so callers can set the folder before the activity is built or sent a new intent; it
     * is read afresh on each loadFileList.
     */
    public static String path;

    private ListView main_list;
    /**
     * Never null; its order always matches the list rows.
     */
    private File[] files = new File[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        main_list = (ListView) findViewById(R.id.main_list);
        main_list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        // One listener serves both File ID buttons, told apart by view id. The send button stores
        // the checked files first; the receive button only opens FileIDOriActivity.
        View.OnClickListener fileIdClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.main_fileid_send_btn) {
                    FileIDActivity.selectSendFileIDList = getCheckedFiles();
                    startActivity(new Intent(MainActivity.this, FileIDActivity.class));
                } else {
                    startActivity(new Intent(MainActivity.this, FileIDOriActivity.class));
                }
            }
        };
        findViewById(R.id.main_fileid_send_btn).setOnClickListener(fileIdClick);
        findViewById(R.id.main_fileid_receive_btn).setOnClickListener(fileIdClick);
        findViewById(R.id.main_guide_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, GuideActivity.class));
            }
        });
        findViewById(R.id.main_pc_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 계정이 있으면 서비스를 시작하고 PC 화면으로, 없으면 로그인 화면으로
                String strAccount = SharedPreferenceUtil.getInstance().getAccount(MainActivity.this);
                // An empty account counts as none, the same as null.
                if (strAccount == null || strAccount.length() == 0) {
                    startActivity(new Intent(MainActivity.this, AuthActivity.class));
                    return;
                }
                // Both screens are started in this order, and the email extra carries the stored
                // account.
                startActivity(new Intent(MainActivity.this, BroadcastReceiverBindActivity.class).putExtra("email", strAccount));
                startActivity(new Intent(MainActivity.this, WithAgentActivity.class));
            }
        });
        findViewById(R.id.main_wifidirect_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, WifiDirectActivity.class));
            }
        });
        loadFileList();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reloads in case path changed while this activity stayed alive.
        loadFileList();
    }

    private void loadFileList() {
        String strPath = (path != null && path.length() > 0) ? path : MyApplication.getInstance().getDefaultStorage();
        ((TextView) findViewById(R.id.main_path_tv)).setText(strPath);
        // listFiles() returns null when the folder is missing or unreadable; that becomes an empty
        // list rather than a crash.
        File[] list = new File(strPath).listFiles();
        files = list != null ? list : new File[0];
        // File.compareTo orders by path string, and all paths share this parent, so rows come out
        // as, for example, a.bin, b.txt, sub.
        Arrays.sort(files);
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            // Folders get a trailing separator, so sub is shown as sub/, which sets them apart
            // from files.
            names[i] = files[i].isDirectory() ? files[i].getName() + File.separator : files[i].getName();
        }
        // Checked positions from the old list would point at different files after a reload, so
        // they are cleared.
        main_list.clearChoices();
        main_list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
    }

    // 선택한 파일
    private ArrayList<FileItem> getCheckedFiles() {
        ArrayList<FileItem> checked = new ArrayList<FileItem>();
        SparseBooleanArray positions = main_list.getCheckedItemPositions();
        // A position never checked reads as false, and checked folders are included just like
        // files.
        for (int i = 0; i < files.length; i++) {
            if (positions.get(i)) {
                checked.add(new FileItem(files[i].getAbsolutePath()));
            }
        }
        return checked;
    }
}
