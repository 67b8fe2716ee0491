/*
 * Tracks whether the fragment is between onResume and onPause, so callers can ask isForeground
 * before touching its views.
 */
package velvato.jiran.com.flyingfile;

import android.support.v4.app.Fragment;

/**
 * FlyingFile 화면 조각의 공통 부모. 화면에 보이는 중인지 기억한다.
 */
public class BaseFlyingFileFragment extends Fragment {

    private boolean isForeground = false;

    @Override
    public void onResume() {
        super.onResume();
        isForeground = true;
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause, so the flag already reads false while the pause runs.
        isForeground = false;
        super.onPause();
    }

    public boolean isForeground() {
        return isForeground;
    }
}
