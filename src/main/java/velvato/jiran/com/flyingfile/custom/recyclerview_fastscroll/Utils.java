/*
 * Static helpers that turn density-independent and scaled sizes into whole pixel counts using the
 * given Resources' display metrics, and report whether the current configuration lays out right to
 * left.
 */
package velvato.jiran.com.flyingfile.custom.recyclerview_fastscroll;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;

public class Utils {
    public static int toPixels(Resources res, float dp) {
        // Multiplies by the screen density and truncates toward zero; for example, density 2.75
        // and 10dp give 27.5, returned as 27.
        return (int) (res.getDisplayMetrics().density * dp);
    }

  /** Converts sp units to screen pixels */
  public static int toScreenPixels(Resources res, float sp) {
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, res.getDisplayMetrics());
  }

  /** RTL Features are only enabled @ API 17+ */
  @TargetApi(17)
  public static boolean isRtl(Resources res) {
    return Build.VERSION.SDK_INT >= 17 && res.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
  }
}
