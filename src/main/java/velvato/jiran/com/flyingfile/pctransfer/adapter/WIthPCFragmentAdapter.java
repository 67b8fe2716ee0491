/*
 * Supplies a two-page FragmentStatePagerAdapter whose pages are fragments created elsewhere and
 * handed in through the setters. Page 0 is the PC fragment and page 1 is the mobile fragment. Both
 * must be set before the pager first asks for its pages.
 */
package velvato.jiran.com.flyingfile.pctransfer.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import velvato.jiran.com.flyingfile.pctransfer.WithAgentMobileTabFragment;
import velvato.jiran.com.flyingfile.pctransfer.WithAgentPCTabFragment;

public class WIthPCFragmentAdapter extends FragmentStatePagerAdapter {

    private WithAgentPCTabFragment fragmentPC;
    private WithAgentMobileTabFragment fragmentMobile;

    public WIthPCFragmentAdapter(FragmentManager fm) {
        super(fm);
    }


    public WithAgentPCTabFragment getFragmentPC() {
        return fragmentPC;
    }

    public void setFragmentPC(WithAgentPCTabFragment fragmentPC) {
        this.fragmentPC = fragmentPC;
    }



    public WithAgentMobileTabFragment getFragmentMobile() {
        return fragmentMobile;
    }

    public void setFragmentMobile(WithAgentMobileTabFragment fragmentMobile) {
        this.fragmentMobile = fragmentMobile;
    }




    /**
     * Returns the stored fragment for position 0 or 1. The result is null if the matching setter
     * was never called or the position is outside that range.
     */
    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = getFragmentPC();
                break;
            case 1:
                fragment = getFragmentMobile();
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return 2;
    }
}
