/*
 * Row of image indicators in which one item is marked by swapping its image and scaling it up
 * around its center. setupIndicators() must run first: it creates the ImageViews, adds them to
 * this layout and marks index 0. updateSelection() then moves the mark. Each view's enlarged state
 * is a boolean tag keyed by its own id; the two animate methods write it and updateSelection()
 * reads it to decide which items to shrink.
 */
package velvato.jiran.com.velvato.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class CustomCircleIndicator extends LinearLayout
{
    /**
     * Margin in pixels and duration in milliseconds; the margin is only read while building items
     * in setupIndicators(), while the duration is read at the start of each animation.
     */
    private int itemMargin = 10;
    private int animDuration = 250;

    private Context context;
    private ImageView[] indicatorViews;
    private int selectedResId;
    private int unselectedResId;

    public CustomCircleIndicator(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
    }

    public void setAnimDuration(int animDuration)
    {
        this.animDuration = animDuration;
    }

    public void setItemMargin(int itemMargin)
    {
        this.itemMargin = itemMargin;
    }

    public void setupIndicators(int indicatorCount, int selectedResId, int unselectedResId)
    {
        LayoutParams lp;

        this.selectedResId = selectedResId;
        this.unselectedResId = unselectedResId;

        // An indicatorCount of 0 gives an empty array, and the updateSelection(0) call below then
        // loops over nothing.
        indicatorViews = new ImageView[indicatorCount];

        for (int i = 0; i < indicatorCount; i++)
        {
            indicatorViews[i] = new ImageView(context);
            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.topMargin = lp.bottomMargin = lp.leftMargin = lp.rightMargin = itemMargin;
            lp.gravity = Gravity.CENTER;

            indicatorViews[i].setLayoutParams(lp);
            indicatorViews[i].setImageResource(selectedResId);
            // Every item starts tagged as not enlarged, and updateSelection() reads the tag back
            // through the same id key.
            indicatorViews[i].setTag(indicatorViews[i].getId(), false);
            addView(indicatorViews[i]);
        }

        updateSelection(0);
    }

    /**
     * An index outside 0..length-1 matches no item, so every enlarged item shrinks and none grows;
     * the item at index is scaled from 1.0 on each call, even when it is already enlarged.
     */
    public void updateSelection(int index)
    {
        for (int i = 0; i < indicatorViews.length; i++)
        {
            if (i == index)
            {
                indicatorViews[i].setImageResource(unselectedResId);
                animateSelect(indicatorViews[i] ,1.0f ,1.2f);
            } else {
                // only shrink indicators that are currently enlarged
                if ((boolean) indicatorViews[i].getTag(indicatorViews[i].getId()))
                {
                    indicatorViews[i].setImageResource(selectedResId);
                    animateDeselect(indicatorViews[i] ,1.2f ,1.0f);
                }
            }
        }
    }

    public void animateSelect(View view, float fromScale, float toScale)
    {
        ScaleAnimation scaleAnimation =  new ScaleAnimation(fromScale, toScale, fromScale, toScale, ScaleAnimation.RELATIVE_TO_SELF, 0.5F, ScaleAnimation.RELATIVE_TO_SELF, 0.5F);
        // Fill-after holds the view at the final scale, because a ScaleAnimation leaves the view's
        // real size unchanged and would otherwise snap back.
        scaleAnimation.setFillAfter(true);
        scaleAnimation.setDuration(animDuration);
        view.startAnimation(scaleAnimation);
        // The tag is written as the animation starts, not when it ends, so a call made
        // mid-animation already sees the new state.
        view.setTag(view.getId(), true);
    }

    public void animateDeselect(View view, float fromScale, float toScale)
    {
        ScaleAnimation scaleAnimation =  new ScaleAnimation(fromScale, toScale, fromScale, toScale, ScaleAnimation.RELATIVE_TO_SELF, 0.5F, ScaleAnimation.RELATIVE_TO_SELF, 0.5F);
        scaleAnimation.setFillAfter(true);
        scaleAnimation.setDuration(animDuration);
        view.startAnimation(scaleAnimation);
        view.setTag(view.getId(), false);
    }
}
