/*
 * Notified when a file list request is sent, and again with its FileListTaskResult.
 */
package velvato.jiran.com.flyingfile.callback;

import velvato.jiran.com.flyingfile.model.FileListTaskResult;

public interface FileListTaskListener {
    public void onRequest();

    public void onResponse(FileListTaskResult result);
}
