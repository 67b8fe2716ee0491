// Stand-in for android.support.v4.widget.SwipeRefreshLayout (later support-v4, not in r7). It holds one
// child (the list); pulling down past a trigger distance while the child is at its top calls the
// OnRefreshListener. While refreshing it draws a ring in the first colour of the scheme at the top.
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {
    private static final int TRIGGER_DP = 64;
    private static final int CIRCLE_DP = 20;

    private OnRefreshListener mListener;
    private boolean mRefreshing = false;
    private int[] mColors = new int[] {0xff000000};
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mTouchSlop;
    private final float mDensity;
    private float mDownY;
    private boolean mBeingDragged = false;

    public interface OnRefreshListener {
        void onRefresh();
    }

    public SwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mDensity = context.getResources().getDisplayMetrics().density;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(3 * mDensity);
        setWillNotDraw(false);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    public void setColorSchemeResources(int... colorResIds) {
        int[] colors = new int[colorResIds.length];
        for (int i = 0; i < colorResIds.length; i++) {
            colors[i] = getContext().getColor(colorResIds[i]);
        }
        if (colors.length > 0) {
            mColors = colors;
        }
        invalidate();
    }

    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
        invalidate();
    }

    private boolean canChildScrollUp() {
        return getChildCount() > 0 && getChildAt(0).canScrollVertically(-1);
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallow) {
        // like the real one with a child that does no nested scrolling: the pull stays ours to catch
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || mRefreshing || canChildScrollUp()) {
            return false;
        }
        return track(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || mRefreshing || canChildScrollUp()) {
            return false;
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP && mBeingDragged) {
            mBeingDragged = false;
            // The refresh fires once the finger is more than 64 dp below the down point, for
            // example 192 px at density 3. The real layout halves the drag distance and counts it
            // from past the touch slop, so it needs a longer pull.
            if (ev.getY() - mDownY > TRIGGER_DP * mDensity) {
                setRefreshing(true);
                if (mListener != null) {
                    mListener.onRefresh();
                }
            }
            return true;
        }
        track(ev);
        return true;
    }

    private boolean track(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mBeingDragged && ev.getY() - mDownY > mTouchSlop) {
                    mBeingDragged = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mBeingDragged = false;
                break;
        }
        return mBeingDragged;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mRefreshing) {
            // The ring does not move or turn. The real spinner animates and cycles through the
            // whole colour scheme.
            float r = CIRCLE_DP * mDensity / 2;
            mPaint.setColor(mColors[0]);
            canvas.drawCircle(getWidth() / 2f, CIRCLE_DP * mDensity, r, mPaint);
        }
    }
}
