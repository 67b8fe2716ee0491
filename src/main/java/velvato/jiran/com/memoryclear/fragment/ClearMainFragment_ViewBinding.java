/*
 * Binds the views of a fragment's layout to the fragment's fields. The constructor looks up each
 * view by id in the given root view, casts it to the field's type and assigns it, then attaches a
 * click listener to the clear button. unbind() removes that listener and drops the references this
 * object holds, so it only makes sense after the constructor has run.
 */
package velvato.jiran.com.memoryclear.fragment;

import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.airbnb.lottie.LottieAnimationView;

import velvato.jiran.com.velvato.R;
import velvato.jiran.com.util.CircleProgress;

public class ClearMainFragment_ViewBinding implements Unbinder
{
    /**
     * Held only so unbind() can let go of it; the views stored into its fields are not cleared
     * here.
     */
    private ClearMainFragment fragment;
    /**
     * Kept separately from the typed field so unbind() can detach the listener without touching
     * the fragment's own button field.
     */
    private View clearButtonView;

    public ClearMainFragment_ViewBinding(ClearMainFragment fragment, View view)
    {
        this.fragment = fragment;

        // Each lookup throws at once if the id is missing from the layout or the view has another
        // type, and the quoted field name goes into that error, so a layout change surfaces here
        // rather than as a later null.
        fragment.memoryCircle = Utils.findRequiredViewAsType(view, R.id.memory_circle_progress, "field 'memoryCircle'", CircleProgress.class);
        fragment.memoryTotal = Utils.findRequiredViewAsType(view, R.id.cleaner_total_memory, "field 'memoryTotal'", TextView.class);
        fragment.memoryAvailable = Utils.findRequiredViewAsType(view, R.id.cleaner_available_memory, "field 'memoryAvailable'", TextView.class);

        fragment.memoryAnimation = Utils.findRequiredViewAsType(view, R.id.memory_animation, "field 'memoryAnimation'", LottieAnimationView.class);
        fragment.memoryStatusFrame = Utils.findRequiredViewAsType(view, R.id.cleaner_status_frame, "field 'memoryStatusFrame'", LinearLayout.class);
        fragment.memoryMainFrame = Utils.findRequiredViewAsType(view, R.id.cleaner_mainframe, "field 'memoryMainFrame'", LinearLayout.class);

        fragment.memoryStatusText = Utils.findRequiredViewAsType(view, R.id.cleaner_status_text, "field 'memoryStatusText'", TextView.class);
        fragment.memoryStatusDetailText = Utils.findRequiredViewAsType(view, R.id.cleaner_status_detail_text, "field 'memoryStatusDetailText'", TextView.class);
        fragment.memoryResultMemoryText = Utils.findRequiredViewAsType(view, R.id.clear_result_memory, "field 'memoryResultMemoryText'", TextView.class);
        fragment.memoryResultText = Utils.findRequiredViewAsType(view, R.id.cleaner_result_text, "field 'memoryResultText'", TextView.class);
        fragment.memoryClearTextFrame = Utils.findRequiredViewAsType(view, R.id.memory_clear_text, "field 'memoryClearTextFrame'", LinearLayout.class);

        // The button is fetched as a plain View first and cast afterwards because the same view
        // feeds both the typed field and the click listener, as the description string records.
        View view1 = Utils.findRequiredView(view, R.id.memory_clear_button, "field 'memoryClearButton' and method 'clickClearButton'");
        fragment.memoryClearButton = Utils.castView(view1, R.id.memory_clear_button, "field 'memoryClearButton'", AppCompatButton.class);
        clearButtonView = view1;
        // The listener receives both this binding and the fragment; what a click does is defined
        // in that class.
        clearButtonView.setOnClickListener(new ClearButtonClickListener(this, fragment));
    }

    @Override
    public void unbind()
    {
        // The null check turns a second unbind() into a no-op instead of a NullPointerException.
        if (clearButtonView != null)
        {
            clearButtonView.setOnClickListener(null);
            clearButtonView = null;
        }
        fragment = null;
    }
}
