/*
 * Pager adapter that receives its two fragments from FileIDOriActivity's setters. It reports a
 * single page and serves the download fragment for it, falling back to the upload fragment only
 * when no download fragment was set.
 */
package velvato.jiran.com.flyingfile.fileid.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import velvato.jiran.com.flyingfile.fileid.fragment.FileIDDownloadFragment;
import velvato.jiran.com.flyingfile.fileid.fragment.FileIDUploadFragment;

public class FileIDFragmentAdapter extends FragmentStatePagerAdapter {

    private FileIDDownloadFragment fragmentDownload;
    private FileIDUploadFragment fragmentUpload;

    public FileIDFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    public FileIDDownloadFragment getFragmentDownload() {
        return fragmentDownload;
    }

    public void setFragmentDownload(FileIDDownloadFragment fragmentDownload) {
        this.fragmentDownload = fragmentDownload;
    }

    public FileIDUploadFragment getFragmentUpload() {
        return fragmentUpload;
    }

    public void setFragmentUpload(FileIDUploadFragment fragmentUpload) {
        this.fragmentUpload = fragmentUpload;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragmentTab = null;

        // 두 위치 모두 업로드 화면을 보여준다
        switch(position)
        {
            case 0:
            case 1:/// upload(inbox)
                // Positions 0 and 1 resolve the same way, and any other position returns null;
                // with getCount at 1, position 0 is the only one the pager uses.
                fragmentTab = (getFragmentDownload() != null) ? getFragmentDownload() : getFragmentUpload();
                break;
        }

        return fragmentTab;
    }

    @Override
    public int getCount() {
        return 1;
    }

}
