// Stand-in for android.support.v7.widget.RecyclerView (recyclerview-v7, served only as .aar). A small
// working list on top of the framework ListView: the items are put into rows of the layout manager's
// span count; the ListView scrolls the rows and
// asks only for the visible ones, for which view holders are taken from a pool by view type (or made
// by the adapter) and bound. The ListView's scroll state and moves are handed on to OnScrollListeners.
package android.support.v7.widget;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

public class RecyclerView extends FrameLayout {
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    private final ListView mList;
    private final RowAdapter mRows = new RowAdapter();
    private final SparseArray<ArrayList<ViewHolder>> mPool = new SparseArray<ArrayList<ViewHolder>>();
    private final ArrayList<OnScrollListener> mScrollListeners = new ArrayList<OnScrollListener>();
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mRows.notifyDataSetChanged();
        }
    };
    private Adapter mAdapter;
    private LayoutManager mLayout;
    private OnScrollListener mScrollListener;
    private int mLastOffset = 0;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mList = new ListView(context);
        mList.setDivider(null);
        mList.setSelector(new ColorDrawable(Color.TRANSPARENT));
        mList.setItemsCanFocus(true);
        mList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // AbsListView's IDLE, TOUCH_SCROLL and FLING are 0, 1, 2 like ours
                if (mScrollListener != null) {
                    mScrollListener.onScrollStateChanged(RecyclerView.this, scrollState);
                }
                for (int i = mScrollListeners.size() - 1; i >= 0; i--) {
                    mScrollListeners.get(i).onScrollStateChanged(RecyclerView.this, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                View first = view.getChildAt(0);
                // The offset assumes every row is as tall as the first visible one. With rows 200
                // px high, row 3 first and its top at -50, the offset is 3*200+50 = 650. Where
                // rows differ in height, dy is only an estimate, whereas the real RecyclerView
                // reports the exact pixels moved.
                int offset = first == null ? 0 : firstVisibleItem * first.getHeight() - first.getTop();
                int dy = offset - mLastOffset;
                mLastOffset = offset;
                if (mScrollListener != null) {
                    mScrollListener.onScrolled(RecyclerView.this, 0, dy);
                }
                for (int i = mScrollListeners.size() - 1; i >= 0; i--) {
                    mScrollListeners.get(i).onScrolled(RecyclerView.this, 0, dy);
                }
            }
        });
        addView(mList, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mList.setAdapter(mRows);
    }

    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.mObservable.unregisterObserver(mObserver);
        }
        mAdapter = adapter;
        mPool.clear();
        if (adapter != null) {
            adapter.mObservable.registerObserver(mObserver);
        }
        mRows.computeRows();
        mList.setAdapter(mRows);
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    public void setLayoutManager(LayoutManager layout) {
        if (mLayout != null) {
            mLayout.mRecyclerView = null;
        }
        mLayout = layout;
        if (layout != null) {
            layout.mRecyclerView = this;
        }
        mRows.notifyDataSetChanged();
    }

    @Deprecated
    public void setOnScrollListener(OnScrollListener listener) {
        mScrollListener = listener;
    }

    public void addOnScrollListener(OnScrollListener listener) {
        mScrollListeners.add(listener);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return mList.canScrollVertically(direction);
    }

    // one ListView row: the holders of one line of the grid
    private static class Row extends LinearLayout {
        final ArrayList<ViewHolder> holders = new ArrayList<ViewHolder>();

        Row(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
        }
    }

    private class RowAdapter extends BaseAdapter {
        // first adapter position of each row
        private final ArrayList<Integer> mRowStarts = new ArrayList<Integer>();
        private int mItemCount = 0;

        void computeRows() {
            mRowStarts.clear();
            mItemCount = (mAdapter == null || mLayout == null) ? 0 : mAdapter.getItemCount();
            int spanCount = mItemCount == 0 ? 1 : mLayout.getSpanCountInternal();
            int used = 0;
            for (int p = 0; p < mItemCount; p++) {
                if (used == spanCount) {
                    used = 0;
                }
                if (used == 0) {
                    mRowStarts.add(p);
                }
                used++;
            }
        }

        @Override
        public void notifyDataSetChanged() {
            computeRows();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mRowStarts.size();
        }

        @Override
        public Object getItem(int row) {
            return null;
        }

        @Override
        public long getItemId(int row) {
            return row;
        }

        @Override
        public View getView(int row, View convertView, ViewGroup parent) {
            Row r = convertView instanceof Row ? (Row) convertView : new Row(getContext());
            for (ViewHolder h : r.holders) {
                ArrayList<ViewHolder> scrap = mPool.get(h.mItemViewType);
                if (scrap == null) {
                    scrap = new ArrayList<ViewHolder>();
                    mPool.put(h.mItemViewType, scrap);
                }
                scrap.add(h);
            }
            r.holders.clear();
            r.removeAllViews();
            r.setWeightSum(mLayout.getSpanCountInternal());
            int end = row + 1 < mRowStarts.size() ? mRowStarts.get(row + 1) : mItemCount;
            for (int p = mRowStarts.get(row); p < end && p < mAdapter.getItemCount(); p++) {
                int type = mAdapter.getItemViewType(p);
                ArrayList<ViewHolder> scrap = mPool.get(type);
                // The pool only gets holders back from rows that the ListView hands in for reuse,
                // and it has no size limit per view type. The real pool keeps at most five holders
                // of each type.
                ViewHolder h = (scrap != null && !scrap.isEmpty()) ? scrap.remove(scrap.size() - 1)
                        : mAdapter.createViewHolder(RecyclerView.this, type);
                mAdapter.bindViewHolder(h, p);
                ViewGroup.LayoutParams lp = h.itemView.getLayoutParams();
                LinearLayout.LayoutParams rowLp = lp instanceof MarginLayoutParams
                        ? new LinearLayout.LayoutParams((MarginLayoutParams) lp)
                        : new LinearLayout.LayoutParams(0, lp != null ? lp.height : LayoutParams.WRAP_CONTENT);
                rowLp.width = 0;
                rowLp.weight = 1;
                r.addView(h.itemView, rowLp);
                r.holders.add(h);
            }
            return r;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        final DataSetObservable mObservable = new DataSetObservable();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final VH createViewHolder(ViewGroup parent, int viewType) {
            VH holder = onCreateViewHolder(parent, viewType);
            holder.mItemViewType = viewType;
            return holder;
        }

        public final void bindViewHolder(VH holder, int position) {
            onBindViewHolder(holder, position);
        }

        public final void notifyDataSetChanged() {
            mObservable.notifyChanged();
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int mItemViewType = 0;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView mRecyclerView;

        /**
         * A manager that does not override this puts one item in each row, so it always lays out
         * as a vertical list. The real LinearLayoutManager can also run horizontally.
         */
        int getSpanCountInternal() {
            return 1;
        }
    }

    public abstract static class OnScrollListener {
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }
}
