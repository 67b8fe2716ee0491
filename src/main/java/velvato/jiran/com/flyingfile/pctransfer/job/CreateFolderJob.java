/*
 * Runs one folder-creation request received from the PC side. It tries to create the folder, turns
 * the outcome into a numeric code, tells the UI callback, and answers over the service's UDP
 * socket with a packet built from the original request and its sequence. The codes are 2 when the
 * path already exists, 1 when mkdirs succeeds, 0 when it fails, and 3 whenever write permission
 * for the path is missing.
 */
package velvato.jiran.com.flyingfile.pctransfer.job;

import android.annotation.SuppressLint;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.text.SimpleDateFormat;

import velvato.jiran.com.flyingfile.callback.WithAgentFragmentCallback;
import velvato.jiran.com.flyingfile.pctransfer.service.BackgroundService;
import velvato.jiran.com.flyingfile.pctransfer.udp.UDPMessageDomain;
import velvato.jiran.com.flyingfile.pctransfer.udp.UDPMessageResponseFactory;
import velvato.jiran.com.flyingfile.util.DocumentUtil;
import velvato.jiran.com.flyingfile.util.PermissionUtil;

@SuppressLint("SimpleDateFormat")
public class CreateFolderJob implements Runnable {
    private BackgroundService service = null;
    private WithAgentFragmentCallback mWithPCFragmentListener = null;
    private UDPMessageDomain param = null;
    /**
     * Passed unchanged to buildResponseCreateFolder together with param.
     */
    private char sequence = 0;
    private String str_FolderPath;

    public CreateFolderJob(BackgroundService service,UDPMessageDomain param,char sequence,String str_FolderPath, WithAgentFragmentCallback listener) {
        this.service = service;
        this.str_FolderPath = str_FolderPath;
        this.sequence = sequence;
        mWithPCFragmentListener = listener;
        this.param = param;
    }

    @Override
    public void run() {
        File folder = new File(str_FolderPath);
        int result;

        if (folder.exists()) result = 2;
        else {
            if (DocumentUtil.mkdirs(service, folder)) {
                result = 1;
            }
            else result = 0;
        }
        // Runs after the creation attempt and overrides any earlier code, so a folder that was
        // just created still reports 3 when the path is not writable.
        if (!PermissionUtil.getInstance().isFileWritePermission(str_FolderPath))
        {
            result = 3;
        }

        // The callback fires for every outcome, not only on success.
        if (mWithPCFragmentListener != null) {
            mWithPCFragmentListener.onCreateFolderFromPC(str_FolderPath);
        }

        String str_Result = null;
        if (result == 1) {
            File created_Folder = new File(str_FolderPath);
            String str_FolderPath = created_Folder.getAbsolutePath();
            String str_FolderType = "Folder";

            long long_FolderLastModified = created_Folder.lastModified();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String str_FolderDate = dateFormat.format(long_FolderLastModified);

            // Only code 1 gets a description, in the form absolutePath|0|Folder|yyyy-MM-dd
            // HH:mm|End. For every other code, null is passed to the response builder.
            str_Result = str_FolderPath + "|0|" + str_FolderType + "|" + str_FolderDate + "|End";
        }

        DatagramPacket packet = UDPMessageResponseFactory.getInstance().buildResponseCreateFolder(param, sequence, result, str_Result);

        try {
            // A send failure is only printed; the peer gets no reply and nothing retries.
            service.getDatagramSocket().send(packet);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
