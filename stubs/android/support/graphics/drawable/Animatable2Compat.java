// Stand-in for android.support.graphics.drawable.Animatable2Compat (animated-vector-drawable support
// library, served only as .aar): an Animatable that tells registered callbacks when it starts and ends.
package android.support.graphics.drawable;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

/**
 * Only registering exists here; the real interface can also unregister and clear callbacks.
 */
public interface Animatable2Compat extends Animatable {

    void registerAnimationCallback(AnimationCallback callback);

    abstract class AnimationCallback {
        public void onAnimationStart(Drawable drawable) {
        }

        public void onAnimationEnd(Drawable drawable) {
        }
    }
}
