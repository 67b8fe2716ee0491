// Stand-in for android.support.v7.widget.GridLayoutManager (recyclerview-v7, served only as .aar):
// vertical rows of spanCount items.
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {
    private final int mSpanCount;

    public GridLayoutManager(Context context, int spanCount) {
        // A span count below 1 is kept here; GridLayoutManager throws IllegalArgumentException.
        mSpanCount = spanCount;
    }

    @Override
    int getSpanCountInternal() {
        return mSpanCount;
    }
}
