/*
 * Binds FileItem rows with icon, name, size and checkbox, and keeps a running selection: the
 * absolute paths of checked files plus the sum of their lengths. Row clicks and setCheckAll both
 * go through setCheck, which updates the item flag, the path list and the size total together.
 * After a change the adapter reports the checked count, the row count and the size to the
 * checked-change callback. Folders and dot entries never show a checkbox. Optional section headers
 * mirror per-group checked state by walking the list in slices of each header's count.
 */
package velvato.jiran.com.flyingfile.fileid.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import velvato.jiran.com.flyingfile.callback.FileListCheckedChangeCallback;
import velvato.jiran.com.flyingfile.callback.FilelistSetCallback;
import velvato.jiran.com.flyingfile.model.FileItem;
import velvato.jiran.com.flyingfile.model.HeaderDomain;
import velvato.jiran.com.flyingfile.util.UnitTransfer;
import velvato.jiran.com.velvato.R;

/**
 * File ID 보내기 화면(카테고리 탭)의 파일 목록.
 * 파일을 체크하면 체크한 경로와 크기 합을 모아 FileListCheckedChangeCallback 에 알린다.
 */
public class BaseFileAdapter extends RecyclerView.Adapter<BaseFileAdapter.FileViewHolder> {

    public enum MODE { GRIDVIEW, LISTVIEW, SECTION, APK }

    public enum THEME { BLUE, GRAY }

    public interface OnItemClickListener {
        public void onItemClick(int position);
    }

    private Activity mActivity;
    private FilelistSetCallback filelistSetCallback;
    private List<FileItem> list;
    private ImageButton ib_CheckAll;
    private int nTheme;

    /**
     * Stored only; binding below does not depend on the mode.
     */
    private int nMode = MODE.LISTVIEW.ordinal();
    private GridLayoutManager layoutManager;
    private List<HeaderDomain> sectionData;
    private File parentFile;

    /**
     * Must match the items' check flags; setCheck keeps it and nCheckedTotalSize in step.
     */
    private List<String> list_Checked = new ArrayList<String>();
    private long nCheckedTotalSize = 0;

    private OnItemClickListener itemClickListener;
    private FileListCheckedChangeCallback checkChangeCallback;

    public BaseFileAdapter(Activity activity, FilelistSetCallback filelistSetCallback, List<FileItem> list,
                           ImageButton ib_CheckAll, int nTheme) {
        this.mActivity = activity;
        this.filelistSetCallback = filelistSetCallback;
        this.list = list;
        this.ib_CheckAll = ib_CheckAll;
        this.nTheme = nTheme;
    }

    public static class FileViewHolder extends RecyclerView.ViewHolder {
        ImageView iv_Icon;
        TextView tv_Name;
        TextView tv_Size;
        CheckBox cb_Check;

        public FileViewHolder(View itemView) {
            super(itemView);
            iv_Icon = (ImageView) itemView.findViewById(R.id.ImageView_Icon);
            tv_Name = (TextView) itemView.findViewById(R.id.TextView_Name);
            tv_Size = (TextView) itemView.findViewById(R.id.TextView_Size);
            cb_Check = (CheckBox) itemView.findViewById(R.id.CheckBox_Check);
        }
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.flyingfile_item_file, parent, false);
        return new FileViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final FileViewHolder holder, final int position) {
        final FileItem item = list.get(position);
        holder.tv_Name.setText(item.getName());
        // Dot entries and directories count as non-files: no size text and no checkbox.
        boolean isFile = !item.isDot() && !item.isDirectory();
        holder.iv_Icon.setImageResource(isFile ? R.drawable.ic_fileid_file : R.drawable.ic_fileid_folder);
        holder.tv_Size.setText(isFile ? UnitTransfer.getInstance().memoryConverse2(item.length()) : "");
        // INVISIBLE rather than GONE keeps folder rows aligned with file rows.
        holder.cb_Check.setVisibility(isFile ? View.VISIBLE : View.INVISIBLE);
        // Clears any change listener left on a recycled holder before setChecked, so restoring the
        // saved state fires nothing. User changes are handled by the click listener below.
        holder.cb_Check.setOnCheckedChangeListener(null);
        holder.cb_Check.setChecked(item.isCheck());
        holder.cb_Check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // By the time onClick runs the checkbox has already toggled, so isChecked is the
                // new value.
                setCheck(item, holder.cb_Check.isChecked());
                isAllCheck();
                notifiCheckedTotalSize();
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    // position is the one captured at bind time.
                    itemClickListener.onItemClick(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    private void setCheck(FileItem item, boolean isCheck) {
        // Returning on no change keeps a path from being added twice or a size counted twice, for
        // example when setCheckAll(true) runs over already-checked files.
        if (item.isCheck() == isCheck) {
            return;
        }
        item.setCheck(isCheck);
        if (isCheck) {
            list_Checked.add(item.getAbsolutePath());
            nCheckedTotalSize += item.length();
        } else {
            // Removes the first entry equal to the path.
            list_Checked.remove(item.getAbsolutePath());
            nCheckedTotalSize -= item.length();
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setCheckChangeCallback(FileListCheckedChangeCallback callback) {
        this.checkChangeCallback = callback;
    }

    public FilelistSetCallback getFilelistSetCallback() {
        return filelistSetCallback;
    }

    // ExplorerTask 가 읽은 목록으로 바꾼다
    public void setFileList(List<FileItem> items) {
        // Refills the same list object given to the constructor, so the caller's reference sees
        // the new items. The selection starts empty.
        list.clear();
        list.addAll(items);
        list_Checked.clear();
        nCheckedTotalSize = 0;
        notifyDataSetChanged();
        notifiCheckedTotalSize();
    }

    public void clear() {
        list.clear();
        list_Checked.clear();
        nCheckedTotalSize = 0;
        // Unlike setFileList, this does not notify the checked-change callback.
        notifyDataSetChanged();
    }

    public List<FileItem> getAll() {
        return list;
    }

    public FileItem getItem(int position) {
        if (position < 0 || position >= list.size()) {
            return null;
        }
        return list.get(position);
    }

    public List<String> getList_Checked() {
        return list_Checked;
    }

    public void addCheckedTotalSize(long nSize) {
        nCheckedTotalSize += nSize;
    }

    public void clearCheck() {
        // Sets flags directly instead of using setCheck, because the path list and total are reset
        // right after.
        for (FileItem item : list) {
            item.setCheck(false);
        }
        list_Checked.clear();
        nCheckedTotalSize = 0;
        if (sectionData != null) {
            for (HeaderDomain header : sectionData) {
                header.setCheck(false);
            }
        }
        notifyDataSetChanged();
        notifiCheckedTotalSize();
    }

    // 폴더를 뺀 모든 파일을 체크/해제
    public void setCheckAll(boolean isCheck) {
        for (FileItem item : list) {
            if (!item.isDot() && !item.isDirectory()) {
                setCheck(item, isCheck);
            }
        }
        // Refreshes section headers, but not the check-all tag that the row click path updates.
        isAllDayCheck();
        notifyDataSetChanged();
        notifiCheckedTotalSize();
    }

    // 날짜 묶음(섹션)마다 모두 체크되었는지
    public void isAllDayCheck() {
        if (sectionData == null) {
            return;
        }
        // Sections are taken as consecutive slices in list order. With counts 3 and 2, the first
        // covers rows 0-2 and the second rows 3-4.
        int nStart = 0;
        for (HeaderDomain header : sectionData) {
            // A header with count 0 is never marked checked. Rows past the list end are skipped,
            // and any unchecked row in the slice, folders included, clears the mark.
            boolean isAll = header.getnCount() > 0;
            for (int i = nStart; i < nStart + header.getnCount() && i < list.size(); i++) {
                if (!list.get(i).isCheck()) {
                    isAll = false;
                }
            }
            header.setCheck(isAll);
            nStart += header.getnCount();
        }
    }

    public void isSelectionCheck() {
        isAllDayCheck();
    }

    // 모든 파일이 체크되었으면 전체 선택 버튼을 켠다
    public void isAllCheck() {
        int nFileCount = 0;
        for (FileItem item : list) {
            if (!item.isDot() && !item.isDirectory()) {
                nFileCount++;
            }
        }
        // With no files the result is false. Otherwise it compares the path count to the file
        // count, so duplicate paths would skew it.
        boolean isAll = nFileCount > 0 && list_Checked.size() == nFileCount;
        if (ib_CheckAll != null) {
            // Stores a Boolean tag only; the button's image is not changed here.
            ib_CheckAll.setTag(isAll);
        }
    }

    public void notifiCheckedTotalSize() {
        if (checkChangeCallback != null) {
            // The second value is list.size(), which includes folders and dot entries.
            checkChangeCallback.onCheckedChange(list_Checked.size(), list.size(), nCheckedTotalSize);
        }
    }

    public void setMode(int nMode) {
        this.nMode = nMode;
    }

    public void setLayoutManager(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public void setSectionData(List<HeaderDomain> sectionData) {
        this.sectionData = sectionData;
    }

    // 앱 목록은 한 묶음
    public List<HeaderDomain> setAPKSection(Context context, List<FileItem> items) {
        List<HeaderDomain> sections = new ArrayList<HeaderDomain>();
        if (items.size() > 0) {
            // One header spans every item; an empty list gives no headers.
            sections.add(new HeaderDomain(items.size(), false, context.getString(R.string.MtoM_Tab_Caption_APK)));
        }
        return sections;
    }

    public File getParentFile() {
        return parentFile;
    }

    public void setParentFile(File parentFile) {
        this.parentFile = parentFile;
    }
}
