/*
 * Callback contract for reporting when a file transfer starts and how many bytes have moved for
 * it.
 */
package velvato.jiran.com.flyingfile.callback;

import java.io.File;

public interface ProgressListener {
    public void transferred(File file, long num);

    public void started(File file);
}
