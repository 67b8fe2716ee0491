/*
 * Callbacks for the mobile tab's model: a notice that a transfer is already running, an upload
 * start, and an append-send step.
 */
package velvato.jiran.com.flyingfile.callback;

import velvato.jiran.com.flyingfile.model.FileItem;
import velvato.jiran.com.flyingfile.pctransfer.job.FileSendJobRequestMobile;
import velvato.jiran.com.flyingfile.pctransfer.service.BackgroundService;

public interface WithAgentMobileTabModelCallback {

    void onAlreadyFileTransfer();

    void onStartFileUploadOnMobile();

    /**
     * Hands over the background service, the send request, the current file item and a byte
     * offset, together with an isFinish flag.
     */
    void onFileAppendSend(BackgroundService service,
                               FileSendJobRequestMobile request, FileItem currentFileItem, long offset, boolean isFinish);
}
