/*
 * Builds the send screen's file list on a background thread and hands it to the adapter.
 * onPreExecute tells the adapter's load callback that loading has started. doInBackground then
 * either lists one folder (category 0) or walks the whole default storage for files of one type.
 * onPostExecute sets the parent folder and the list on the adapter and reports the path and item
 * count. Entries whose names start with a dot are skipped in both modes.
 */
package velvato.jiran.com.flyingfile.fileid.task;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import velvato.jiran.com.flyingfile.fileid.adapter.BaseFileAdapter;
import velvato.jiran.com.flyingfile.model.FileItem;
import velvato.jiran.com.flyingfile.util.FileItemCompareUtil;
import velvato.jiran.com.flyingfile.util.FileTypeUtil;
import velvato.jiran.com.velvato.MyApplication;

/**
 * File ID 보내기 화면의 목록 읽기.
 * 카테고리 0 은 폴더(path) 의 내용을, 1~5 는 저장소 전체에서 사진, 음악, 동영상, 문서, 앱 파일을 찾는다.
 */
public class ExplorerTask extends AsyncTask<Void, Void, List<FileItem>> {

    private Activity mActivity;
    private BaseFileAdapter adapter;
    private String strPath;
    private int nCategory;
    private int nSortMode;
    /**
     * When true, folder listings get a ".." entry at the top for going up a level.
     */
    private boolean isExplorer;

    /**
     * @param isExplorer 폴더 보기 (상위 폴더 ".." 항목을 넣는다)
     */
    public ExplorerTask(Activity activity, BaseFileAdapter adapter, String strPath, int nCategory, int nSortMode, boolean isExplorer) {
        this.mActivity = activity;
        this.adapter = adapter;
        this.strPath = strPath;
        this.nCategory = nCategory;
        this.nSortMode = nSortMode;
        this.isExplorer = isExplorer;
    }

    @Override
    protected void onPreExecute() {
        // This runs on the UI thread before doInBackground, so the callback hears of the load
        // before any work starts.
        if (adapter.getFilelistSetCallback() != null) {
            adapter.getFilelistSetCallback().onStartLoadFilelist();
        }
        super.onPreExecute();
    }

    @Override
    protected List<FileItem> doInBackground(Void... params) {
        List<FileItem> result = new ArrayList<FileItem>();
        if (nCategory == 0) {
            File dir = new File(strPath);
            // listFiles returns null when the path is not a readable directory. The list then
            // stays empty, but it is still sorted and returned.
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (!f.getName().startsWith(".")) {
                        result.add(new FileItem(f.getAbsolutePath()));
                    }
                }
            }
            // Sort mode 3 selects lastModifiedDesc; any other value falls back to nameAsc.
            Collections.sort(result, nSortMode == 3 ? FileItemCompareUtil.lastModifiedDesc : FileItemCompareUtil.nameAsc);
            // The entry is inserted at index 0 after sorting, so it stays first in either order.
            // It is skipped at a root, where getParentFile is null. Its path ends in "..", which
            // FileItem.isDot detects.
            if (isExplorer && dir.getParentFile() != null) {
                result.add(0, new FileItem(new File(dir, "..").getPath()));
            }
        } else {
            int nType = typeOfCategory(nCategory);
            findFiles(new File(MyApplication.getInstance().getDefaultStorage()), nType, result);
            // Search results always use lastModifiedDesc, and nSortMode is ignored here.
            Collections.sort(result, FileItemCompareUtil.lastModifiedDesc);
        }
        return result;
    }

    @Override
    protected void onPostExecute(List<FileItem> result) {
        // For category searches strPath may be null. The adapter's parent folder is then left
        // unchanged.
        if (strPath != null) {
            adapter.setParentFile(new File(strPath));
        }
        adapter.setFileList(result);
        if (adapter.getFilelistSetCallback() != null) {
            adapter.getFilelistSetCallback().onFinishLoadFilelist(strPath, result.size());
        }
        super.onPostExecute(result);
    }

    /**
     * Categories 1 to 4 map to the picture, music, movie and document flags. Every other value,
     * including 5, gives FLAG_APP.
     */
    private int typeOfCategory(int nCategory) {
        switch (nCategory) {
            case 1:
                return FileTypeUtil.FLAG_PICTURE;
            case 2:
                return FileTypeUtil.FLAG_MUSIC;
            case 3:
                return FileTypeUtil.FLAG_MOVIE;
            case 4:
                return FileTypeUtil.FLAG_DOCUMENT;
            default:
                return FileTypeUtil.FLAG_APP;
        }
    }

    /**
     * Depth-first walk that appends matching files to result. Dot-named directories are not
     * entered, and a directory whose listFiles returns null adds nothing.
     */
    private void findFiles(File dir, int nType, List<FileItem> result) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        FileTypeUtil fileTypeUtil = new FileTypeUtil();
        for (File f : files) {
            if (f.getName().startsWith(".")) {
                continue;
            }
            if (f.isDirectory()) {
                findFiles(f, nType, result);
            } else if (fileTypeUtil.getFilyType(f) == nType) {
                result.add(new FileItem(f.getAbsolutePath()));
            }
        }
    }
}
