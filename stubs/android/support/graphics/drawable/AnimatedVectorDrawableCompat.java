// Stand-in for android.support.graphics.drawable.AnimatedVectorDrawableCompat (animated-vector-drawable
// support library, served only as .aar). Like the real one on API 24+, it wraps the drawable that the
// framework loads for the resource (an android.graphics.drawable.AnimatedVectorDrawable) and hands
// drawing, starting and the animation callbacks on to it. A resource that is no animated vector (a
// placeholder picture, or one the host does not animate) is drawn as it is, and its "animation" has no
// length: start() reports start and end on the main thread's next turn.
package android.support.graphics.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * The real class also forwards tinting, mutate() and more; here those keep Drawable's defaults,
 * and only what is overridden below reaches the loaded drawable.
 */
public class AnimatedVectorDrawableCompat extends Drawable implements Animatable2Compat {
    private final Drawable mDelegate;
    private final ArrayList<AnimationCallback> mCallbacks = new ArrayList<AnimationCallback>();
    // Drawable.setCallback keeps only a weak reference: hold the bridge here
    private final Drawable.Callback mDelegateCallback = new Drawable.Callback() {
        public void invalidateDrawable(Drawable who) {
            invalidateSelf();
        }

        public void scheduleDrawable(Drawable who, Runnable what, long when) {
            scheduleSelf(what, when);
        }

        public void unscheduleDrawable(Drawable who, Runnable what) {
            unscheduleSelf(what);
        }
    };
    private boolean mRunning = false;

    private AnimatedVectorDrawableCompat(Drawable delegate) {
        mDelegate = delegate;
        mDelegate.setCallback(mDelegateCallback);
    }

    public static AnimatedVectorDrawableCompat create(Context context, int resId) {
        return new AnimatedVectorDrawableCompat(context.getResources().getDrawable(resId, context.getTheme()));
    }

    @Override
    public void registerAnimationCallback(final AnimationCallback callback) {
        if (callback == null || mCallbacks.contains(callback)) {
            return;
        }
        mCallbacks.add(callback);
        if (mDelegate instanceof Animatable2) {
            ((Animatable2) mDelegate).registerAnimationCallback(new Animatable2.AnimationCallback() {
                @Override
                public void onAnimationStart(Drawable drawable) {
                    callback.onAnimationStart(drawable);
                }

                @Override
                public void onAnimationEnd(Drawable drawable) {
                    callback.onAnimationEnd(drawable);
                }
            });
        }
    }

    @Override
    public void start() {
        if (mDelegate instanceof Animatable) {
            ((Animatable) mDelegate).start();
        }
        if ((mDelegate instanceof Animatable2 && ((Animatable) mDelegate).isRunning()) || mRunning) {
            return;
        }
        // no animation the host can play: it starts and ends at once
        mRunning = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ArrayList<AnimationCallback> callbacks = new ArrayList<AnimationCallback>(mCallbacks);
                for (AnimationCallback callback : callbacks) {
                    callback.onAnimationStart(AnimatedVectorDrawableCompat.this);
                }
                mRunning = false;
                for (AnimationCallback callback : callbacks) {
                    callback.onAnimationEnd(AnimatedVectorDrawableCompat.this);
                }
            }
        });
    }

    @Override
    public void stop() {
        if (mDelegate instanceof Animatable) {
            ((Animatable) mDelegate).stop();
        }
    }

    @Override
    public boolean isRunning() {
        if (mDelegate instanceof Animatable2) {
            return ((Animatable) mDelegate).isRunning();
        }
        return mRunning;
    }

    @Override
    public void draw(Canvas canvas) {
        mDelegate.draw(canvas);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        mDelegate.setBounds(bounds);
    }

    @Override
    public int getIntrinsicWidth() {
        return mDelegate.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mDelegate.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        mDelegate.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mDelegate.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return mDelegate.getOpacity();
    }
}
