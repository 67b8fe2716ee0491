/*
 * Text helper that swaps every URLSpan in a Spannable for a subclass that draws the link without
 * an underline, keeping each span's URL and its start and end.
 */
package velvato.jiran.com.velvato.common;

import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;

public class Utils {

    // 링크의 밑줄을 없앤다
    public static void removeUnderlines(Spannable p_Text) {
        URLSpan[] spans = p_Text.getSpans(0, p_Text.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = p_Text.getSpanStart(span);
            int end = p_Text.getSpanEnd(span);
            p_Text.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL());
            p_Text.setSpan(span, start, end, 0);
        }
    }

    private static class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String p_Url) {
            super(p_Url);
        }

        @Override
        public void updateDrawState(TextPaint p_DrawState) {
            // super sets the link colour first; only the underline is then turned off.
            super.updateDrawState(p_DrawState);
            p_DrawState.setUnderlineText(false);
        }
    }
}
