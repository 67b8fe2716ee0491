/*
 * Shows the files of one phone folder as a multi-select list and lets the user move between
 * folders, select files and send or delete them. The current path is kept both here and in the
 * MyApplication singleton, so a rebuilt view reopens the same folder. Each refresh rebuilds two
 * parallel lists: mFiles and the adapter's name array share indexes, so list row i is mFiles[i].
 * Selection lives in the ListView's checked state, and file rows mirror it onto FileItem. Clearing
 * can be triggered from a worker thread, so the view work is posted to the UI thread.
 */
package velvato.jiran.com.flyingfile.pctransfer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import velvato.jiran.com.flyingfile.callback.WithAgentMobileTabFragmentCallback;
import velvato.jiran.com.flyingfile.model.FileItem;
import velvato.jiran.com.velvato.MyApplication;
import velvato.jiran.com.velvato.R;

/**
 * PC 화면의 모바일 파일 탭 : 현재 폴더의 파일을 보여주고, 선택한 파일을 PC로 보낸다.
 */
@SuppressLint("ValidFragment")
public class WithAgentMobileTabFragment extends Fragment implements WithAgentMobileTabFragmentCallback {
    private Context mMainContext;
    private TextView tv_Path;
    private ListView lv_Files;
    /**
     * Null until init or setPath runs. listRefresh does nothing while it is null.
     */
    private String mCurrentPath = null;
    /**
     * Index-aligned with the list rows. It is replaced on every refresh, never edited in place.
     */
    private List<FileItem> mFiles = new ArrayList<FileItem>();

    public WithAgentMobileTabFragment(Context context) {
        mMainContext = context;
        // Keeps this instance, and so its path and file list, across configuration changes. The
        // view is still rebuilt through onCreateView.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.flyingfile_fragment_mobilefilelist, container, false);
        tv_Path = (TextView) result.findViewById(R.id.TextView_Path);
        lv_Files = (ListView) result.findViewById(R.id.ListView_MobileFiles);
        lv_Files.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lv_Files.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A directory tap opens that folder, and the refresh then clears every check. A
                // file tap copies the row's new checked state onto its FileItem.
                FileItem item = mFiles.get(position);
                if (item.isDirectory()) {
                    setPath(item.getAbsolutePath());
                } else {
                    item.setCheck(lv_Files.isItemChecked(position));
                }
            }
        });
        result.findViewById(R.id.Button_Send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing when no file is checked. The cast assumes the host activity is a
                // WithAgentActivity.
                List<FileItem> checked = getCheckedFiles();
                if (checked.size() > 0) ((WithAgentActivity) getActivity()).send(checked);
            }
        });
        // Runs after lv_Files is assigned, because listRefresh returns early while the list view
        // is null.
        init();
        return result;
    }

    public void init() {
        // Falls back to the received-files storage when no path is saved or the saved path is no
        // longer a directory, for example after it was deleted.
        String strPath = MyApplication.getInstance().getStrCurrentMobilePath();
        if (strPath == null || !new File(strPath).isDirectory()) strPath = MyApplication.getInstance().getReceivedStorage(mMainContext);
        setPath(strPath);
    }

    public void setPath(String strPath) {
        mCurrentPath = strPath;
        // Saves the path in the application singleton so that init can restore it when the view is
        // recreated.
        MyApplication.getInstance().setStrCurrentMobilePath(strPath);
        listRefresh();
    }

    public void listRefresh() {
        // Skips the refresh when called before onCreateView or before any path is set.
        if (lv_Files == null || mCurrentPath == null) return;
        File[] list = new File(mCurrentPath).listFiles();
        // listFiles returns null for an unreadable path or a non-directory; treating that as an
        // empty folder shows an empty list instead of crashing.
        if (list == null) list = new File[0];
        // Sorts with File's natural ordering, which compares the path names.
        Arrays.sort(list);
        mFiles = new ArrayList<FileItem>();
        String[] names = new String[list.length];
        for (int i = 0; i < list.length; i++) {
            mFiles.add(new FileItem(list[i].getAbsolutePath()));
            // Directory names get a trailing separator, so "docs" is shown as "docs/" (on Android
            // the separator is "/").
            names[i] = list[i].isDirectory() ? list[i].getName() + File.separator : list[i].getName();
        }
        tv_Path.setText(mCurrentPath);
        // Old check positions would point at the wrong rows after the list changes, so they are
        // cleared.
        lv_Files.clearChoices();
        lv_Files.setAdapter(new ArrayAdapter<String>(mMainContext, android.R.layout.simple_list_item_multiple_choice, names));
    }

    /**
     * Expects onCreateView to have run, because it reads lv_Files. Checked directories are left
     * out, so only plain files are returned.
     */
    public List<FileItem> getCheckedFiles() {
        List<FileItem> checked = new ArrayList<FileItem>();
        for (int i = 0; i < mFiles.size(); i++) {
            if (lv_Files.isItemChecked(i) && !mFiles.get(i).isDirectory()) checked.add(mFiles.get(i));
        }
        return checked;
    }

    /** 선택을 모두 푼다. (전송 작업 스레드에서도 불린다) */
    public void clearAllCheck() {
        // Resets the model flags on the calling thread. Only the view changes below are posted to
        // the UI thread.
        for (FileItem item : mFiles) item.setCheck(false);
        if (lv_Files == null) return;
        lv_Files.post(new Runnable() {
            @Override
            public void run() {
                lv_Files.clearChoices();
                if (lv_Files.getAdapter() != null) ((ArrayAdapter<?>) lv_Files.getAdapter()).notifyDataSetChanged();
            }
        });
    }

    /**
     * Ends selection by clearing every check; it does nothing else.
     */
    public void finishActionMode() {
        clearAllCheck();
    }

    /** 상위 폴더로 이동, 최상위이면 화면을 닫는다. */
    public void onBackPressed() {
        File parent = mCurrentPath == null ? null : new File(mCurrentPath).getParentFile();
        // Moves up one level unless there is no parent, the parent is unreadable, or the current
        // path equals the default storage. For example, with a default storage of /a, Back from
        // /a/b opens /a and Back from /a closes the activity.
        if (parent != null && parent.canRead() && !mCurrentPath.equals(MyApplication.getInstance().getDefaultStorage())) {
            setPath(parent.getAbsolutePath());
        } else if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /** 선택한 파일을 지운다. */
    public void deleteMethod() {
        // Deletes only checked plain files, then reloads the folder so removed entries disappear
        // and the checks are cleared.
        for (FileItem item : getCheckedFiles()) item.delete(mMainContext);
        listRefresh();
    }

    /** 이 탭은 목록 보기만 있다. */
    public void changeListGridView() {
    }

    @Override
    public void onChagnedCategory(int category_type) {
    }

    @Override
    public void onChangedPath(String path) {
        // A path pushed through the callback goes through setPath, so it is saved and the list
        // refreshes.
        setPath(path);
    }

    @Override
    public void dissmissAllDialog() {
    }
}
