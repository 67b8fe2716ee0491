/*
 * Backs a RecyclerView that shows the entries of a PC-side folder, one row per FileInfoItem_PC,
 * each with an icon, name, size, date and checkbox. Beside the item list it keeps running totals.
 * add, addAll, remove and clear keep the total count and byte size. Checkbox clicks, selectAll and
 * clearCheck keep the selected count and size, and clicks and clearCheck report the selected pair
 * to the WithAgentPCTabFragmentCallback. The three sort methods reorder the list in place, always
 * putting isDot entries first, then folders, then files, and compare within a group by name, date
 * or size.
 */
package velvato.jiran.com.flyingfile.pctransfer.adapter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import velvato.jiran.com.flyingfile.callback.WithAgentPCTabFragmentCallback;
import velvato.jiran.com.flyingfile.model.FileInfoItem_PC;
import velvato.jiran.com.flyingfile.util.Common;
import velvato.jiran.com.flyingfile.util.UnitTransfer;
import velvato.jiran.com.velvato.R;
import velvato.jiran.com.velvato.common.ListFunctionUtils;
import velvato.jiran.com.velvato.preview.MimeTypes;

/**
 * The totals stay correct only while items enter and leave through add, addAll, remove and clear,
 * since editing the list directly does not touch the counters.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PCFilelistAdapter extends RecyclerView.Adapter<PCFilelistAdapter.ViewHolder> {

    /**
     * Decoded once in the constructor and shared by every row, so binding a row only swaps which
     * bitmap the checkbox shows.
     */
    private Bitmap bitmap_Check = null, bitmap_Uncheck = null;

    /**
     * Selected count and size start at zero and change only through checkbox clicks, selectAll,
     * clearCheck and clear.
     */
    private int nCurrentSelectedItemCnt = 0;
    private long nCurrentSelectedItemSize = 0;
    /**
     * The total count includes every entry whose isDot is false, folders too, while the total size
     * adds only entries that are neither isDot nor a directory.
     */
    private int nTotalItemCnt = 0;
    private long nTotalItemSize = 0;
    /**
     * This is the caller's own list, not a copy, so items added or sorted through the adapter are
     * visible to whoever passed it in.
     */
    ArrayList<FileInfoItem_PC> contentData;
    private int res = 0;
    LayoutInflater inflater;
    WithAgentPCTabFragmentCallback listener = null;
    /**
     * Stays null until setOnItemClickListener is called, and the icon and content click handlers
     * call it without a null check.
     */
    private OnItemClickListener itemListener = null;

    /**
     * Decodes the two checkbox images from resources and fetches an inflater from the given
     * context before storing the callback.
     */
    public PCFilelistAdapter (Context context, int textViewResourceId,
                              WithAgentPCTabFragmentCallback listener, ArrayList<FileInfoItem_PC> contentData)
    {
        this.res = textViewResourceId;
        this.contentData = contentData;
        bitmap_Check = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_checkbox_on_red_24);
        bitmap_Uncheck = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_checkbox_off_24 );
        inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        this.listener = listener;
    }

    /**
     * Caches the row's child views once per inflated row. A view the layout lacks comes back null,
     * which is why binding checks several of them before use.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        LinearLayout ll_Background, ll_Divider;
        FrameLayout fl_FileInfoLayout;
        ImageButton ib_FileCheck;
        ImageView iv_Icon;
        TextView tv_FileDate, tv_FileMemory, tv_FileName;
        FrameLayout fl_view_filelist_content;

        public ViewHolder (View convertView)
        {
            super(convertView);
            ll_Background = (LinearLayout)convertView.findViewById(R.id.LinearLayout_Background);
            fl_FileInfoLayout = (FrameLayout)convertView.findViewById(R.id.FrameLayout_FileInfoLayout);
            ib_FileCheck = (ImageButton)convertView.findViewById(R.id.ImageButton_FileCheck);
            iv_Icon = (ImageView)convertView.findViewById(R.id.ImageView_Icon);
            ll_Divider = (LinearLayout)convertView.findViewById(R.id.LinearLayout_Divider);
            tv_FileDate = (TextView)convertView.findViewById(R.id.TextView_FileDate);
            tv_FileMemory = (TextView)convertView.findViewById(R.id.TextView_FileMemory);
            tv_FileName = (TextView)convertView.findViewById(R.id.TextView_FileName);
            fl_view_filelist_content = (FrameLayout)convertView.findViewById(R.id.fl_view_filelist_content);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses this one layout, whatever viewType is.
        int layout = R.layout.flyingfile_view_filelist_item;
        View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new ViewHolder(v);
    }

    /**
     * Reads straight from the list, so an index outside 0 to size-1 throws as ArrayList does.
     */
    public FileInfoItem_PC getItem(int position) {
        return contentData.get(position);
    }

    public int getSize() {
        return contentData.size();
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Rows alternate backgrounds by position: rows 0, 2 and 4 get the blue selector, and rows
        // 1, 3 and 5 get the white one.
        if (holder.ll_Background != null) {
            if (position % 2 == 0) {
                holder.ll_Background.setBackgroundResource(R.drawable.list_selector_color_blue);
            } else {
                holder.ll_Background.setBackgroundResource(R.drawable.list_selector_color_white);
            }
        }

        if (holder.ll_Divider != null) {
            holder.ll_Divider.setVisibility(View.VISIBLE);
        }

        // The checkbox starts hidden and is shown again further down only for folders and files,
        // so an isDot row never shows a checkbox left over from a recycled holder.
        holder.ib_FileCheck.setVisibility(View.GONE);
        holder.ib_FileCheck.setFocusable(false);
        holder.ib_FileCheck.setFocusableInTouchMode(false);

        // The image is set again from the model on every bind, because a reused holder may still
        // show another row's state.
        if (getItem(position).isCheck()) {
            holder.ib_FileCheck.setImageBitmap(bitmap_Check);
        } else {
            holder.ib_FileCheck.setImageBitmap(bitmap_Uncheck);
        }

        // Toggles the item's check flag, swaps the image and moves the selected totals by one item
        // and its size. For example, checking files of 100 and 50 bytes gives 2 and 150, and
        // unchecking the 50-byte one gives 1 and 100. The position is the one captured at bind
        // time. Any exception is swallowed.
        holder.ib_FileCheck.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    FileInfoItem_PC item = getItem(position);
                    if (item.isCheck()) {
                        // 첵크가 되었던 것이면 그것을 취소해 준다
                        nCurrentSelectedItemCnt--;
                        item.setCheck(false);
                        holder.ib_FileCheck.setImageBitmap(bitmap_Uncheck);
                        nCurrentSelectedItemSize -= item.get_Integer_FileSize();
                    } else {
                        // 첵크가 되지 않았던 것이면 첵크를 설정해 준다
                        item.setCheck(true);
                        holder.ib_FileCheck.setImageBitmap(bitmap_Check);
                        nCurrentSelectedItemCnt++;
                        nCurrentSelectedItemSize += item.get_Integer_FileSize();
                    }

                    if (listener != null) {
                        listener.onChangedFileListSelectedState(nCurrentSelectedItemCnt, nCurrentSelectedItemSize);
                    }
                } catch (Exception e) {

                }
            }

        });
        // 처음은 언제든 보여야 하므로 Visibility를 설정해 준다
        holder.iv_Icon.setVisibility(View.VISIBLE); // 파일 아이콘을 보여준다
        holder.tv_FileName.setVisibility(View.VISIBLE); // 파일 이름 보여준다
        // Size and date are cleared and hidden up front because a recycled holder may still carry
        // another row's text, and the type branches below turn them back on.
        holder.tv_FileMemory.setText("");
        holder.tv_FileMemory.setVisibility(View.GONE);
        holder.tv_FileDate.setText("");
        holder.tv_FileDate.setVisibility(View.GONE);

        if (holder.iv_Icon != null) {
            // The icon and the content area both forward a tap to itemListener with the bound
            // position.
            holder.iv_Icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemListener.onItemClick(position);
                }
            });
        }

        if (holder.fl_view_filelist_content != null) {
            holder.fl_view_filelist_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemListener.onItemClick(position);
                }
            });
        }

        // A date string equal to "NULL" means no date. Otherwise, a "day time" value whose day
        // matches today's yyyy-MM-dd shows only the time, and any other value shows only the part
        // before the first space.
        try {
            if (getItem(position).getStr_FileDate().equals("NULL")) {
                holder.tv_FileDate.setText("");
            } else {
                String date = getItem(position).getStr_FileDate();
                SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy-MM-dd");
                String	str_Now = simpledateformat.format(System.currentTimeMillis());
                String date_array[] = date.split(" ");

                // The contains check protects index 1: with no space, split yields a single
                // element and the else branch shows it whole.
                if (date.contains(" ") && date_array[0].equals(str_Now)) {
                    date = date_array[1]; // time만 보여준다
                } else {
                    date = date_array[0]; // 예전 날짜는 년/월/일 만 보여준다
                }
                holder.tv_FileDate.setText(date);
            }
        } catch (Exception e) {
            holder.tv_FileDate.setText("");
        }
        String str_FileName = getItem(position).getFileName();
        holder.tv_FileName.setText(str_FileName);
        // There are three row kinds. An isDot entry gets the folder icon and no checkbox, a type
        // of "Folder" gets a checkbox and date but no size, and anything else is treated as a
        // file.
        if (getItem(position).isDot()) {
            holder.iv_Icon.setImageResource(R.drawable.ic_fd);
            holder.ib_FileCheck.setVisibility(View.GONE);
        } else if (getItem(position).getStr_FileType().equals("Folder")) {
            holder.ib_FileCheck.setVisibility(View.VISIBLE);
            holder.iv_Icon.setImageResource(R.drawable.ic_fd);
            // Whether the layout has fl_FileInfoLayout decides whether that frame or the size and
            // date views are made visible, and the lines after this block then fix size as hidden
            // and date as shown.
            if (holder.fl_FileInfoLayout == null) {
                holder.tv_FileMemory.setVisibility(View.VISIBLE);
                holder.tv_FileDate.setVisibility(View.VISIBLE);
            } else {
                holder.fl_FileInfoLayout.setVisibility(View.VISIBLE);
            }
            holder.tv_FileMemory.setVisibility(View.GONE);
            holder.tv_FileDate.setVisibility(View.VISIBLE);
        } else {
            holder.ib_FileCheck.setVisibility(View.VISIBLE);
            holder.tv_FileDate.setVisibility(View.VISIBLE);
            holder.tv_FileName.setVisibility(View.VISIBLE);
            if (holder.fl_FileInfoLayout == null) {
                holder.tv_FileMemory.setVisibility(View.VISIBLE);
                holder.tv_FileDate.setVisibility(View.VISIBLE);
            } else {
                holder.fl_FileInfoLayout.setVisibility(View.VISIBLE);
            }
            holder.tv_FileMemory.setVisibility(View.VISIBLE);
            if (holder.tv_FileMemory != null) {
                holder.tv_FileMemory.setText(UnitTransfer.getInstance().memoryConverse2( getItem(position).get_Integer_FileSize()));
            }
            // This repeats the date rule above for files and overwrites the text set earlier. A
            // date that cannot be split, or is null, falls to the catch and shows blank.
            try { // 파일의 날짜를 보여준다
                String date = getItem(position).getStr_FileDate();
                SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy-MM-dd");
                String	str_Now = simpledateformat.format(System.currentTimeMillis());
                String date_array[] = date.split(" ");

                if (date.contains(" ") && date_array[0].equals(str_Now)) {
                    date = date_array[1]; // time만 보여준다
                } else {
                    date = date_array[0]; // 예전 날짜는 년/월/일 만 보여준다
                }
                holder.tv_FileDate.setText(date);
            } catch (Exception e) { // 파일에 날짜 정보가 없을 경우 빈 문자열을 지정한다
                holder.tv_FileDate.setText("");
            }
            // The icon comes from the name's extension, and a lookup result of 0 means no mapped
            // icon, so ic_etc is used instead.
            String fileExt = ListFunctionUtils.getExtension(str_FileName);
            int imageId = MimeTypes.getIconForExt(fileExt);
            if (imageId != 0) {
                holder.iv_Icon.setImageResource(imageId);
            } else {
                holder.iv_Icon.setImageResource(R.drawable.ic_etc);
            }
        }
    }

    @Override
    public int getItemCount() {
        return this.contentData.size();
    }

    /**
     * 자신의 내부 데이터에 데이터를 추가한다
     */
    public void add(FileInfoItem_PC object) {
        // Only isDot entries are left out of the count, and directories are also left out of the
        // size, so the totals measure what selectAll can treat as files and folders.
        if (!object.isDot()) {
            nTotalItemCnt++;
        }

        if (!object.isDot() && !object.isDirectory()) {
            nTotalItemSize += object.get_Integer_FileSize();
        }

        // Appends to the list without notifying the RecyclerView, so the caller must refresh the
        // view.
        contentData.add(object);
    }

    /**
     * Resets all four counters along with the list, so totals and selection start again from zero.
     * No notify is made here.
     */
    public void clear() {
        nTotalItemCnt = 0;
        nTotalItemSize = 0;
        nCurrentSelectedItemCnt = 0;
        nCurrentSelectedItemSize = 0;
        this.contentData.clear();
    }

    /**
     * 체크된 파일들의 체크를 취소한다
     */
    public void clearCheck() {
        // Unchecks every entry, isDot ones included, before zeroing the selection counters.
        for (int i = 0; i < getSize(); i++ ) {
            FileInfoItem_PC item = getItem(i);
            item.setCheck(false);
        }

        nCurrentSelectedItemCnt = 0;
        nCurrentSelectedItemSize = 0;

        if (listener != null) {
            listener.onChangedFileListSelectedState(nCurrentSelectedItemCnt, nCurrentSelectedItemSize);
        }

        // The full redraw is needed so each visible row rebinds and shows the unchecked image.
        notifyDataSetChanged();
    }

    /**
     * Undoes exactly what add counted for the same object, so an add followed by a remove leaves
     * the totals as they were.
     */
    public void remove(FileInfoItem_PC object) {

        if (!object.isDot()) {
            nTotalItemCnt--;
        }
        if (!object.isDot() && !object.isDirectory()) {
            nTotalItemSize -= object.get_Integer_FileSize();
        }

        contentData.remove(object);
    }

    /**
     * Counts every item into the totals first, using the same rules as add, and then appends the
     * whole collection in one call.
     */
    public void addAll(Collection<? extends FileInfoItem_PC>collection) {
        for(Iterator<? extends FileInfoItem_PC> iter = collection.iterator(); iter.hasNext();) {
            FileInfoItem_PC item= iter.next();

            if (!item.isDot()) { // 총 파일갯수 지정
                nTotalItemCnt++;
            }
            if (!item.isDot() && !item.isDirectory()) { // 총 파일사이즈 지정
                nTotalItemSize += item.get_Integer_FileSize();
            }
            Log.d("aa", "aa");
        }
        this.contentData.addAll(collection);
    }

    public int getCurrentSelectedItemCnt() {
        return nCurrentSelectedItemCnt;
    }

    /***
     * 현재 선택된 파일들의 용량을 리턴한다
     */
    public long getCurrentSelectedItemSize() {
        return nCurrentSelectedItemSize;
    }

    public int getTotalItemCnt() {
        return nTotalItemCnt;
    }

    public long getTotalItemSize() {
        return nTotalItemSize;
    }

    /**
     * Every entry whose isDot is false gets the flag. The selected counters are copied from the
     * totals rather than summed from the items, so they equal getTotalItemCnt and getTotalItemSize
     * after a true call. Neither the callback nor a redraw happens here, so the caller refreshes
     * the view and any selection display.
     */
    public void selectAll(boolean isCheck) {
        for (int i = 0; i < contentData.size(); i++) {
            if (getItem(i).isDot() == false) {
                getItem(i).setCheck(isCheck);
            }
        }

        if (isCheck) {
            nCurrentSelectedItemCnt = nTotalItemCnt;
            nCurrentSelectedItemSize = nTotalItemSize ;
        } else {
            nCurrentSelectedItemCnt = 0;
            nCurrentSelectedItemSize = 0;
        }
    }

    /**
     * Windows Tree의 파일을 정렬한다
     */
    public void sortLikeWindowsFileName(final boolean isAsc) {
        // All three comparators share the same group ordering, and only the within-group
        // comparison differs. By the last branch both sides agree on directory-ness, so that
        // branch always runs and the initial -1 is never returned.
        Collections.sort(contentData, new Comparator<FileInfoItem_PC>() {

            @Override
            public int compare(FileInfoItem_PC lhs, FileInfoItem_PC rhs) {
                int Result = -1;
                if (lhs.isDot() && !rhs.isDot()) {
                    Result = -1;
                } else
                if (!lhs.isDot() && rhs.isDot()) {
                    Result = 1;
                } else
                if (lhs.isDirectory() && !rhs.isDirectory()) {
                    Result = -1;
                } else
                if (!lhs.isDirectory() && rhs.isDirectory()) {
                    Result = 1;
                } else
                if ((lhs.isDot() && rhs.isDot())
                        || (lhs.isDirectory() && rhs.isDirectory())
                        || (!lhs.isDirectory() && !rhs.isDirectory())) {

                    String filename1 = lhs.getFileName();
                    String filename2 = rhs.getFileName();
                    // Names are compared by Common.functionSortNameLikeWindows, which is given
                    // isAsc unchanged.
                    Result = Common.getInstance().functionSortNameLikeWindows(filename1, filename2, isAsc);
                }
                return Result;
            }
        });
    }

    /**
     * 파일을 날짜 순서로 정렬한다
     */
    public void sortDate(boolean isAsc) {
        // The ascending flag is inverted before it is handed to Common.functionSortDate as its
        // recent-first argument.
        final boolean isOrderRecent = !isAsc;
        Collections.sort(contentData, new Comparator<FileInfoItem_PC>() {

            @Override
            @SuppressLint("SimpleDateFormat")
            public int compare(FileInfoItem_PC lhs, FileInfoItem_PC rhs) {
                int Result = -1;
                if (lhs.isDot() && !rhs.isDot()) {
                    Result = -1;
                } else
                if (!lhs.isDot() && rhs.isDot()) {
                    Result = 1;
                } else
                if (lhs.isDirectory() && !rhs.isDirectory()) {
                    Result = -1;
                } else
                if (!lhs.isDirectory() && rhs.isDirectory()) {
                    Result = 1;
                } else
                if ((lhs.isDot() && rhs.isDot())
                        || (lhs.isDirectory() && rhs.isDirectory())
                        || (!lhs.isDirectory() && !rhs.isDirectory())) {

                    String strDate1 = lhs.getStr_FileDate();
                    String strDate2 = rhs.getStr_FileDate();
                    long millisecond1 = 0;
                    long millisecond2 = 0;
                    // Dates are parsed as yyyy-MM-dd HH:mm. A string that does not parse, such as
                    // "NULL", leaves its value at 0, so every undated entry compares as the same
                    // earliest time.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    try {
                        Date date1 = sdf.parse(strDate1);
                        millisecond1 = date1.getTime();
                    } catch(Exception e) {

                    }
                    try {
                        Date date2 = sdf.parse(strDate2);
                        millisecond2 = date2.getTime();
                    } catch(Exception e) {

                    }
                    Result = Common.getInstance().functionSortDate(millisecond1, millisecond2, isOrderRecent);
                }
                return Result;
            }
        });
    }

    /**
     * 파일을 파일 사이즈 순서로 정렬한다
     */
    public void sortFileSize(boolean isAsc) {
        // As in sortDate, the ascending flag is inverted into the bigger-first argument that
        // Common.functionSortFileSize receives.
        final boolean isOrderBigger = !isAsc;
        Collections.sort(contentData, new Comparator<FileInfoItem_PC>() {

            @Override
            public int compare(FileInfoItem_PC lhs, FileInfoItem_PC rhs) {
                int Result = -1;
                if (lhs.isDot() && !rhs.isDot()) {
                    Result = -1;
                } else
                if (!lhs.isDot() && rhs.isDot()) {
                    Result = 1;
                } else
                if (lhs.isDirectory() && !rhs.isDirectory()) {
                    Result = -1;
                } else
                if (!lhs.isDirectory() && rhs.isDirectory()) {
                    Result = 1;
                } else
                if ((lhs.isDot() && rhs.isDot())
                        || (lhs.isDirectory() && rhs.isDirectory())
                        || (!lhs.isDirectory() && !rhs.isDirectory())) {

                    long filesize1 = lhs.get_Integer_FileSize();
                    long filesize2 = rhs.get_Integer_FileSize();
                    Result = Common.getInstance().functionSortFileSize(filesize1, filesize2, isOrderBigger);
                }
                return Result;
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemListener = listener;
    }

    /**
     * Receives the adapter position of a row whose icon or content area was tapped.
     */
    public interface OnItemClickListener {
        void onItemClick(int pos);
    }

    /**
     * 현재 리스트에서 체크된 파일 정보를 리턴한다
     */
    public List<FileInfoItem_PC> getCheckAll(){

        // Collects every checked entry into a new list, in the adapter's current order. The list
        // is empty when nothing is checked.
        List<FileInfoItem_PC> alFile = new ArrayList<FileInfoItem_PC>();
        for (int i = 0; i < getSize(); i++ ) {
            FileInfoItem_PC item = getItem(i);
            if(item.isCheck()) {
                alFile.add(item);
            }
        }
        return alFile;
    }
}
