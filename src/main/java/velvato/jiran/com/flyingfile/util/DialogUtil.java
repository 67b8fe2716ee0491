/*
 * Shows the download and upload progress dialogs and, when a transfer is cancelled, tears it down
 * on the BackgroundService. A shared instance holds the two dialog references and the send and
 * file-list callbacks that other code registers. The Cancel buttons and the dismiss methods with
 * isCancle set call those callbacks, stop the service's file executor and finish its RUDP socket;
 * the button handlers also send a file-cancel UDP request. Most cancel paths also set the static
 * FileTransfer.isSendStop flag. Each dialog field is reset to null when its dialog closes, so the
 * next show call builds a fresh dialog.
 */
package velvato.jiran.com.flyingfile.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.net.DatagramPacket;
import java.util.concurrent.Executors;

import velvato.jiran.com.flyingfile.callback.FileListReceiveJobCallback;
import velvato.jiran.com.flyingfile.callback.FileSendJobCallback;
import velvato.jiran.com.flyingfile.config.FileTransfer;
import velvato.jiran.com.flyingfile.pctransfer.service.BackgroundService;
import velvato.jiran.com.flyingfile.pctransfer.udp.UDPMessageRequestFactory;
import velvato.jiran.com.velvato.R;

public class DialogUtil {
    private static DialogUtil instance = null;

    /**
     * The dialog currently shown, or null; each show call replaces the reference.
     */
    private ProgressDialog progressDialog_FileDownload = null;
    private ProgressDialog progressDialog_FileUpload = null;

    /**
     * Set by the sending side; the upload cancel paths call cancelFilesend on it when it is
     * non-null.
     */
    private FileSendJobCallback fileSendJobCallback = null;
    public FileListReceiveJobCallback fileListReceiveJobCallback = null;

    public DialogUtil() {

    }

    public static DialogUtil getInstance() {
        if(instance == null)
            instance = new DialogUtil();
        return instance;
    }

    public FileSendJobCallback getFileSendJobCallback() {
        return fileSendJobCallback;
    }

    public void setFileSendJobCallback(FileSendJobCallback fileSendJobCallback) {
        this.fileSendJobCallback = fileSendJobCallback;
    }

    public FileListReceiveJobCallback getFileListReceiveJobCallback() {
        return fileListReceiveJobCallback;
    }

    public void setFileListReceiveJobCallback(FileListReceiveJobCallback fileListReceiveJobCallback) {
        this.fileListReceiveJobCallback = fileListReceiveJobCallback;
    }

    // Common Dialog
    public void showUnmountMediaDialog(Context context) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(context);
        dlg.setMessage(R.string.Dialog_UnmoutSDCard);
        dlg.setNegativeButton(R.string.Caption_Button_Ok, null);
        dlg.show();
    }


    // BackGroundService Dialog
    public void cancelFileList(final BackgroundService service, final Context context) {
        Log.e("KHY", "cancelFileList()");
        // Only notifies the registered file-list callback; nothing happens when none is set.
        if( fileListReceiveJobCallback != null ){
            Log.e("KHY", "cancelFileList() fileListReceiveJobCallback != null");
            fileListReceiveJobCallback.cancelFileListRecv();
        }
    }


    public void showFileDownloadingDialog(final BackgroundService service, final Context context) {
        progressDialog_FileDownload = new ProgressDialog(context);
        // Back key and outside touches do not close it, so only the Cancel button or
        // dismissFileDownloadingDialog does.
        progressDialog_FileDownload.setCancelable(false);
        progressDialog_FileDownload.setMessage(context.getString(R.string.Dialog_FileDownloading));
        progressDialog_FileDownload.setButton(context.getString(R.string.Caption_Button_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cleared first, so a later dismissFileDownloadingDialog call takes its no-dialog
                // branch.
                progressDialog_FileDownload = null;

                // Teardown runs only when isServerRelay returns 371; for any other value, Cancel
                // just closes the dialog.
                if(service.isServerRelay() == 371) {

                        // Stops the receive timer through the cancel callback registered in
                        // FileTransferUtil, if there is one.
                        if(FileTransferUtil.getInstance().getFileReceiveJobCancelCallback()!=null)
                            FileTransferUtil.getInstance().getFileReceiveJobCancelCallback().cancelTimerFileRecv();

                    if(service.getExecutorFileThread() != null) {
                        // shutdownNow interrupts running file tasks; the replacement pool is shut
                        // down at once, so the service keeps a non-null executor that rejects new
                        // tasks.
                        service.getExecutorFileThread().shutdownNow();
                        service.setExecutorFileThread(Executors.newCachedThreadPool());
                        service.getExecutorFileThread().shutdown();
                    }

                    Log.e("KHY", "FileTransfer.isSendStop1");
                    // The socket is finished before the cancel request is built; getRudpSocket
                    // must return non-null here, since only the later call is guarded.
                    service.getRudpSocket().finish();

                    // The outcome of the cancel request is ignored, as both callbacks are empty.
                    UDPMessageRequestFactory.MessageSendJobCallback currentMsgSendJobCallback = new UDPMessageRequestFactory.MessageSendJobCallback() {
                        @Override
                        public void onSuccess(char unSequence) {
                        }

                        @Override
                        public void onFailed(char unSequence) {
                        }
                    };

                    // A fresh sequence number from the service tags both the request packet and
                    // its send job.
                    char sequence = service.getSequence();
                    DatagramPacket packet = UDPMessageRequestFactory.getInstance().buildRequestRudpSendFileCancle(service.getSessionInformation().getMessageParam(), sequence, service);
                    UDPMessageRequestFactory.getInstance().callSendJob(service, packet, sequence, currentMsgSendJobCallback);

                    // Finished a second time only if it is still open.
                    if(service.getRudpSocket() != null && !service.getRudpSocket().isClosed())
                        service.getRudpSocket().finish();
                }
            }
        });
        // Clears the reference on any dismissal, whether from the button or from code.
        progressDialog_FileDownload.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                progressDialog_FileDownload = null;
            }
        });

        progressDialog_FileDownload.show();
    }

    public void showFileUploadingDialog(final BackgroundService service, final Context context) {
        progressDialog_FileUpload = new ProgressDialog(context);
        progressDialog_FileUpload.setCancelable(false);
        progressDialog_FileUpload.setMessage(context.getString(R.string.Dialog_FileUpLoad));
        progressDialog_FileUpload.setButton(context.getString(R.string.Caption_Button_Cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                progressDialog_FileUpload = null;

                // Here only the callback, executor, flag and socket steps depend on 371; the
                // cancel request below is sent for any relay value.
                if(service.isServerRelay() == 371) {
                    if(fileSendJobCallback != null)
                        fileSendJobCallback.cancelFilesend();

                    if(service.getExecutorFileThread() != null) {
                        service.getExecutorFileThread().shutdownNow();
                        service.setExecutorFileThread(Executors.newCachedThreadPool());
                        service.getExecutorFileThread().shutdown();
                    }

                    // Set before the socket is finished, and only in the 371 branch.
                    FileTransfer.isSendStop = true;
                    Log.e("KHY", "FileTransfer.isSendStop2");
					service.getRudpSocket().finish();
                }



                UDPMessageRequestFactory.MessageSendJobCallback currentMsgSendJobCallback = new UDPMessageRequestFactory.MessageSendJobCallback() {
                    @Override
                    public void onSuccess(char unSequence) {
                    }

                    @Override
                    public void onFailed(char unSequence) {
                    }
                };

                // Built and sent for any relay value, unlike in the download dialog.
                char sequence = service.getSequence();
                DatagramPacket packet = UDPMessageRequestFactory.getInstance().buildRequestRudpSendFileCancle(service.getSessionInformation().getMessageParam(), sequence, service);
                UDPMessageRequestFactory.getInstance().callSendJob(service, packet, sequence, currentMsgSendJobCallback);
                if(service.getRudpSocket() != null && !service.getRudpSocket().isClosed())
                    service.getRudpSocket().finish();
            }
        });
        progressDialog_FileUpload.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                progressDialog_FileUpload = null;
            }
        });

        progressDialog_FileUpload.show();
    }

    /**
     * With isCancle false, this only closes the dialog and clears the field.
     */
    public void dismissFileDownloadingDialog(BackgroundService service, Context context, boolean isCancle) {
        if(progressDialog_FileDownload != null) {
            if (progressDialog_FileDownload.isShowing()) {
                progressDialog_FileDownload.dismiss();
            }

            // Teardown needs a non-null service, isServerRelay returning 371 and isCancle; only
            // this branch also stops the receive timer.
            if(service != null && service.isServerRelay() == 371 &&
                    isCancle) {

                if(FileTransferUtil.getInstance().getFileReceiveJobCancelCallback()!=null)
                    FileTransferUtil.getInstance().getFileReceiveJobCancelCallback().cancelTimerFileRecv();
                if(service.getExecutorFileThread() != null) {
                    service.getExecutorFileThread().shutdownNow();
                    service.setExecutorFileThread(Executors.newCachedThreadPool());
                    service.getExecutorFileThread().shutdown();
                }
                Log.e("KHY", "FileTransfer.isSendStop3");
                FileTransfer.isSendStop = true;
                service.getRudpSocket().finish();
            }
        } else {
            // Runs when no dialog reference exists, for instance after the Cancel button has
            // nulled it, so a cancel request still stops the executor and the socket.
            if(service != null && service.isServerRelay() == 371 && isCancle) {
                if(service.getExecutorFileThread() != null) {
                    service.getExecutorFileThread().shutdownNow();
                    service.setExecutorFileThread(Executors.newCachedThreadPool());
                    service.getExecutorFileThread().shutdown();
                }
                    Log.e("KHY", "FileTransfer.isSendStop2");
                    FileTransfer.isSendStop = true;
                service.getRudpSocket().finish();
            }
        }

        // Cleared in every case, so the next show call creates a new dialog.
        progressDialog_FileDownload = null;
    }

    /**
     * The field is not cleared here; the OnDismissListener does that when dismiss runs. With no
     * dialog present, nothing is torn down even when isCancle is true.
     */
    public void dismissFileUploadingDialog(BackgroundService service, Context context, boolean isCancle) {
        if(progressDialog_FileUpload != null) {
            if (progressDialog_FileUpload.isShowing()) {
                progressDialog_FileUpload.dismiss();
            }

            if(service != null && service.isServerRelay() == 371 && isCancle) {
                if(fileSendJobCallback != null)
                    fileSendJobCallback.cancelFilesend();

                if(service.getExecutorFileThread() != null) {
                    service.getExecutorFileThread().shutdownNow();
                    service.setExecutorFileThread(Executors.newCachedThreadPool());
                    service.getExecutorFileThread().shutdown();
                }
                Log.e("KHY", "FileTransfer.isSendStop4");
                FileTransfer.isSendStop = true;
                service.getRudpSocket().finish();
            }
        }
    }
}
