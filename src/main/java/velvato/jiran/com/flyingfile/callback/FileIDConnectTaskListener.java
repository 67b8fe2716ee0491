/*
 * Receives a File ID connect result together with the File ID string it belongs to.
 */
package velvato.jiran.com.flyingfile.callback;

import velvato.jiran.com.flyingfile.model.FileIDConnectResult;

public interface FileIDConnectTaskListener {
    public void onResponse(FileIDConnectResult connectResult, String strFileid);
}
