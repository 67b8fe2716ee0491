/*
 * Brackets a file list load: first the start, then the path and its file count.
 */
package velvato.jiran.com.flyingfile.callback;

public interface FilelistSetCallback {
    public void onStartLoadFilelist();

    public void onFinishLoadFilelist(String strPath, int nTotalFileCount);
}
