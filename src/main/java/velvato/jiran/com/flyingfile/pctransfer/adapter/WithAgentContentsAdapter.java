/*
 * Backs a two-page pager with fragments passed in through setters rather than created here.
 * Position 0 returns the PC file view and position 1 the mobile file view. The setters must run
 * before the pager requests pages, or getItem hands back null.
 */
package velvato.jiran.com.flyingfile.pctransfer.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import velvato.jiran.com.flyingfile.pctransfer.WithAgentMobileTabFragment;
import velvato.jiran.com.flyingfile.pctransfer.WithAgentPCTabFragment;

public class WithAgentContentsAdapter extends FragmentStatePagerAdapter {

    WithAgentPCTabFragment fragmentPCFileView;
    WithAgentMobileTabFragment fragmentMobileFileView;

    public WithAgentContentsAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * The default branch leaves fragment null, so only positions 0 and 1 yield a page, which
     * matches the count of 2 reported by getCount.
     */
    @Override
    public Fragment getItem(int position) {

        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = fragmentPCFileView;
                break;
            case 1:
                fragment = fragmentMobileFileView;
                break;
            default:
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return 2;
    }

    public WithAgentPCTabFragment getFragmentPCFileView() {
        return fragmentPCFileView;
    }

    /**
     * The fragment is stored as given, and whatever is set at the time getItem is called is what
     * the pager receives.
     */
    public void setFragmentPCFileView(WithAgentPCTabFragment fragmentPCFileView) {
        this.fragmentPCFileView = fragmentPCFileView;
    }

    public WithAgentMobileTabFragment getFragmentMobileFileView() {
        return fragmentMobileFileView;
    }

    public void setFragmentMobileFileView(WithAgentMobileTabFragment fragmentMobileFileView) {
        this.fragmentMobileFileView = fragmentMobileFileView;
    }
}
