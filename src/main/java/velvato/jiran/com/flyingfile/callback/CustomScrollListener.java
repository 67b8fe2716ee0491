/*
 * Pauses Glide image requests while a RecyclerView settles after a fling and resumes them on every
 * other scroll state, so thumbnails load only when the list slows. Errors from Glide are swallowed
 * so a scroll event never crashes the list.
 */
package velvato.jiran.com.flyingfile.callback;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.Glide;

/**
 * 목록을 빠르게 넘길 때는 썸네일 로딩을 멈추고, 멈추면 다시 시작한다.
 */
public class CustomScrollListener extends RecyclerView.OnScrollListener {
    private Context context;

    public CustomScrollListener(Context context) {
        this.context = context;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        try {
            if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                Glide.with(context).pauseRequests();
            } else {
                Glide.with(context).resumeRequests();
            }
        } catch (Exception e) {
        }
    }
}
