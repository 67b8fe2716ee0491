/*
 * Starts transfers of files between the device and a PC session, and wires up cancelling them.
 * Three synchronized start methods follow the same path: an optional confirmation prompt that
 * calls the method again with the force flag set, a refusal when the service is already
 * transferring or the running flag is set, then a worker thread. The worker fills FileTransfer's
 * static selection, seeds FileProgressDialog counters, checks quota (and free space for downloads)
 * and sends a UDP request through UDPMessageRequestFactory. The two show...Dialog methods attach a
 * cancel handler to the shared FileProgressDialog.instance that marks unsent items failed, stops
 * the service's file executor and RUDP socket, and notifies the registered callbacks. The
 * singleton's fields, the static FileProgressDialog.instance and the FileTransfer lists are the
 * state that all these paths share.
 */
package velvato.jiran.com.flyingfile.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.net.DatagramPacket;
import java.util.List;
import java.util.concurrent.Executors;

import velvato.jiran.com.flyingfile.callback.FileReceiveJobCallback;
import velvato.jiran.com.flyingfile.callback.FileReceiveJobCancelCallback;
import velvato.jiran.com.flyingfile.callback.FileSendJobCallback;
import velvato.jiran.com.flyingfile.config.FileTransfer;
import velvato.jiran.com.flyingfile.dialog.CustomDialog;
import velvato.jiran.com.flyingfile.dialog.DialogOneButtonUtil;
import velvato.jiran.com.flyingfile.dialog.DialogTwoButton;
import velvato.jiran.com.flyingfile.dialog.DialogTwoButtonUtil;
import velvato.jiran.com.flyingfile.dialog.FileProgressDialog;
import velvato.jiran.com.flyingfile.dialog.TwoButtonDialogOKCallback;
import velvato.jiran.com.flyingfile.model.FileInfoItem_PC;
import velvato.jiran.com.flyingfile.model.FileItem;
import velvato.jiran.com.flyingfile.model.FileItemList;
import velvato.jiran.com.flyingfile.pctransfer.service.BackgroundService;
import velvato.jiran.com.flyingfile.pctransfer.udp.UDPMessageRequestFactory;
import velvato.jiran.com.velvato.MyApplication;
import velvato.jiran.com.velvato.R;

/**
 * Used as a singleton through getInstance(), so the fields below are shared by every activity and
 * by the background service that reaches it that way, across all transfers.
 */
public class FileTransferUtil {
    /**
     * Created lazily by the first getInstance() call and kept for the life of the process.
     */
    private static FileTransferUtil instance = null;
    /**
     * The one error or notice dialog this class owns at a time; each error path overwrites it, and
     * every OK listener dismisses whatever it holds when tapped, not the dialog that was current
     * when the listener was made.
     */
    private CustomDialog dlg_Custom = null;
    /**
     * Guards the start methods against a second concurrent start: set true before the worker
     * thread starts, and set false by the quota and free-space failure paths, by some OK listeners
     * and by the cancel handlers.
     */
    private boolean isRunning = false;
    /**
     * The activity given to the last successful start call; the list download overload later reads
     * it back through getHandler() to post its quota dialog onto the UI thread.
     */
    private Activity handler = null;
    private Context context = null;
    /**
     * Notified through cancelFileRecv() when the download progress dialog is cancelled on the 371
     * relay path.
     */
    private FileReceiveJobCallback fileRecvCallbakc = null;
    /**
     * Notified through cancelFilesend() when the send progress dialog is cancelled on the 371
     * relay path.
     */
    private FileSendJobCallback fileSendJobCallback = null;
    /**
     * Its cancelTimerFileRecv() is called first when a download is cancelled on the 371 relay
     * path, before the executor and socket are stopped.
     */
    private FileReceiveJobCancelCallback fileReceiveJobCancelCallback = null;

    /**
     * Has no locking, so the lazy creation depends on the first call not racing another thread;
     * later calls only return the stored instance.
     */
    public static FileTransferUtil getInstance() {
        if (instance == null) {
            instance = new FileTransferUtil();
        }

        return instance;
    }

    public CustomDialog getDlg_Custom() {
        return dlg_Custom;
    }

    public void setDlg_Custom(CustomDialog dlgCustom) {
        this.dlg_Custom = dlgCustom;
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Besides writing the flag, this also writes a debug log line each time it is called.
     */
    public void setRunning(boolean running) {
        isRunning = running;
        Log.d("aa", "aa");
    }

    public Activity getHandler() {
        return handler;
    }

    public void setHandler(Activity handler) {
        this.handler = handler;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Download entry point for a list of PC items, of which only those with isCheck() set are
     * taken. It either prompts and re-enters itself, reports a transfer already in progress,
     * silently does nothing when the running flag is set, or starts a worker that validates the
     * selection and sends the download request. The startListener is told right after the worker
     * starts, before any check finishes.
     */
    public synchronized void startPCFileDownload(Context context, BackgroundService service, Activity handler, List<FileInfoItem_PC> dataList, UDPMessageRequestFactory.MessageSendJobCallback messageSendjobCallback, forceStartListener startListener, boolean isMobileNetworkForceStart, boolean isResending) {
        Log.output("FileTransfer.txt", "[startPCFileDownload_001] PC파일 다운로드 함수 시작");
        // The mode value is compared with 2000 below to decide whether the confirmation prompt is
        // needed at all.
        int nNetworkMode = NetworkUtil.getInstance().getNetworkMode(context);
        // The prompt appears only when all four hold: not forced, mode 2000, not a resend, and the
        // getFileTransferInWifi preference set. A resend, or the second entry from the prompt's OK
        // button, always skips it.
        if (!isMobileNetworkForceStart && nNetworkMode == 2000 && !isResending && SharedPreferenceUtil.getInstance().getFileTransferInWifi(context)) {
            final Context finalContext = context;
            final BackgroundService finalService = service;
            final Activity finalHandler = handler;
            final List<FileInfoItem_PC> finalDataList = dataList;
            final UDPMessageRequestFactory.MessageSendJobCallback finalMessageSendjobCallback = messageSendjobCallback;
            final forceStartListener finalStartListener = startListener;
            final boolean finalIsResending = isResending;
            // Dialogs must be built on the UI thread, so the prompt is posted through the activity
            // and this call returns at once without starting anything.
            handler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TwoButtonDialogOKCallback okBtnCallback = new TwoButtonDialogOKCallback() {
                        @Override
                        public void onOK(DialogTwoButton dialog) {
                            // Keeps a progress dialog that is already on screen and replaces any
                            // other, or a missing one, with a fresh dialog bound to the captured
                            // context before re-entering.
                            if (FileProgressDialog.instance != null) {
                                if (!FileProgressDialog.instance.isShowing()) {
                                    FileProgressDialog.instance = new FileProgressDialog(finalContext);
                                }
                            } else {
                                FileProgressDialog.instance = new FileProgressDialog(finalContext);
                            }

                            // Re-enters with isMobileNetworkForceStart true, so the prompt
                            // condition fails and the normal start path runs; the resend flag is
                            // passed through unchanged.
                            startPCFileDownload(finalContext, finalService, finalHandler, finalDataList, finalMessageSendjobCallback, finalStartListener, true, finalIsResending);
                        }
                    };

                    // Only an OK callback is given; no cancel handling is supplied, so dismissing
                    // the prompt leaves nothing started and the running flag untouched.
                    DialogTwoButtonUtil.getInstance().showMobileNetworkFileTransfer(finalContext, okBtnCallback, null, null);
                }
            });
        } else {
            // When the service reports a transfer in progress, a notice is shown instead; in this
            // overload it is built and shown on the calling thread, not posted through the handler
            // as the single-item overload does.
            if (service.isFileTransferring()) {
                Log.output("FileTransfer.txt", "[startPCFileDownload_002] PC파일 다운로드 수행중");
                View.OnClickListener leftListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (dlg_Custom != null) {
                            dlg_Custom.dismiss();
                        }
                    }
                };

                // The new dialog replaces any earlier dlg_Custom reference, so an older dialog
                // still on screen is no longer reachable through this field.
                dlg_Custom = new CustomDialog(context, context.getString(R.string.dialog_title_file_send), context.getString(R.string.Dialog_AlreadyFileTransfer), context.getString(R.string.Caption_Button_Ok), leftListener);
                if (dlg_Custom != null && dlg_Custom.isShowing()) {
                    dlg_Custom.dismiss();
                }

                dlg_Custom.show();

                // Clears the running flag on this branch even though nothing was started by this
                // call.
                setRunning(false);
            } else if (!isRunning()) {
                // Flag, activity and context are stored before the worker starts, so a second call
                // entering this synchronized method sees isRunning() true and is ignored.
                setRunning(true);
                setHandler(handler);
                setContext(context);
                // Same reuse rule as in the prompt callback: a progress dialog already showing is
                // kept so an ongoing display is not replaced.
                if (FileProgressDialog.instance != null) {
                    if (!FileProgressDialog.instance.isShowing()) {
                        FileProgressDialog.instance = new FileProgressDialog(context);
                    }
                } else {
                    FileProgressDialog.instance = new FileProgressDialog(context);
                }

                final UDPMessageRequestFactory.MessageSendJobCallback messagesendCallback = messageSendjobCallback;
                final forceStartListener forceStartListener1 = startListener;
                final BackgroundService finalService1 = service;
                final List<FileInfoItem_PC> finalDataList1 = dataList;
                final Context finalContext1 = context;
                final Activity finalHandler1 = handler;
                // The selection, checks and network request run off the calling thread; the
                // synchronized lock is released as soon as the thread is started.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        long nTotalFileSize = 0;
                        int nFileCnt = 0;
                        // The static queue is shared with the rest of the transfer code and is
                        // emptied here, so items from any earlier selection are dropped before the
                        // new ones are added.
                        FileTransfer.STATIC_qSelectedPCFile.clear();
                        FileInfoItem_PC item;

                        // Example: three checked items, a folder plus files of 100 and 250 bytes,
                        // give nTotalFileSize 350 and nFileCnt 3, since folders count as items but
                        // add no bytes.
                        for (int i = 0; i < finalDataList1.size(); i++) {
                        	if (finalDataList1.get(i).isCheck()) {
	                        	item = finalDataList1.get(i);
		                        if (!item.isDirectory()) {
			                        // Only non-directory sizes are summed, so a folder whose
			                        // reported size is non-zero still contributes 0 to the quota
			                        // and free-space checks below.
			                        nTotalFileSize += item.get_Integer_FileSize();
		                        }
		                        FileTransfer.STATIC_qSelectedPCFile.add(item);
		                        nFileCnt++;
                        	}
                        }


                        // Any exception here is ignored, for example when
                        // FileProgressDialog.instance has been set to null by a dismiss listener
                        // on another thread in the meantime.
                        try {
                            FileProgressDialog.instance.setStrExecuteTarget(null);
                        } catch (Exception e) {
                            //do_nothing
                        }

                        // Resets the static current-download path before the new transfer seeds
                        // its counters.
                        FileTransfer.setStrCurrentDownloadFilePath(null);
                        long nFinalTotalFileSize = nTotalFileSize;
                        int nFinalFileCnt = nFileCnt;

                        // Seeds the static progress counters with the item count, the byte total
                        // and the receive storage path before any check can stop the transfer.
                        FileProgressDialog.setInitTempCountValue(nFinalFileCnt, nFinalTotalFileSize, MyApplication.getInstance().getReceivedStorage(finalContext1));
                        // The quota check applies only when the session's isServerrelay() value is
                        // 372; ProductionUtil decides from the stored account, password and byte
                        // total. Any other relay value goes straight to the free-space check.
                        if (finalService1.getSessionInformation().getMessageParam().isServerrelay() == 372 && !ProductionUtil.getInstance().isAbleFileTransfer(SharedPreferenceUtil.getInstance().getAccount(finalContext1), SharedPreferenceUtil.getInstance().getPassword(finalContext1), nTotalFileSize)) {
                            // Posted through the activity stored by setHandler() above, because
                            // this code runs on the worker thread and the dialog must be created
                            // on the UI thread.
                            getHandler().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    View.OnClickListener leftListener = new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (dlg_Custom != null) {
                                                dlg_Custom.dismiss();
                                            }
                                            if (FileProgressDialog.instance != null) {
                                                FileProgressDialog.instance.dismiss();
                                                FileProgressDialog.instance = null;
                                            }
                                        }
                                    };

                                    // The limit shown in the message comes from the stored
                                    // max-storage preference, not from the value ProductionUtil
                                    // used for its decision.
                                    long nMaxSize = SharedPreferenceUtil.getInstance().getMaxStorage(finalContext1);
                                    if (nMaxSize == 0) {
                                        // A stored value of 0 falls back to 209715200 bytes, which
                                        // is 200 × 1024 × 1024, before being turned into a
                                        // megabyte string.
                                        nMaxSize = 209715200L;
                                    }

                                    String strMaxSize = UnitTransfer.getInstance().memoryConverseToMB(nMaxSize);
                                    String strFormat = finalContext1.getString(R.string.FileDialog_CapacityOver);

                                    // The format string is expected to hold one placeholder that
                                    // receives the megabyte text.
                                    strFormat = String.format(strFormat, strMaxSize);
                                    dlg_Custom = new CustomDialog(finalContext1, finalContext1.getString(R.string.dialog_title_file_send), strFormat, finalContext1.getString(R.string.Caption_Button_Ok), leftListener);
                                    if (dlg_Custom != null && dlg_Custom.isShowing()) {
                                        dlg_Custom.dismiss();
                                    }

                                    dlg_Custom.show();
                                }
                            });

                            // Runs on the worker right after posting, so the flag is already false
                            // while the quota dialog is still on screen and a new start can begin
                            // before the user taps OK.
                            setRunning(false);
                        } else {
                            // Free space is read from whichever storage holds the receive folder,
                            // external or internal, as decided by SDMemoryChecker for that path.
                            String str_UpperSavePath = MyApplication.getInstance().getReceivedStorage(finalContext1);

                            long availMemory;

                            if (SDMemoryChecker.getInstance().isExternalStorage(finalContext1, str_UpperSavePath)) {
                                availMemory = SDMemoryChecker.getInstance().getExternalFreeMemory(finalContext1);
                            } else {
                                availMemory = SDMemoryChecker.getInstance().getInternalFreeMemory(finalContext1);
                            }
                            // Example: 500 MB selected with 300 MB free takes this branch, shows
                            // the no-memory dialog and sends no request; equal values pass, since
                            // the test is strictly greater than.
                            if (nTotalFileSize > availMemory) {
                                finalHandler1.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        View.OnClickListener leftListener = new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                if (dlg_Custom != null) {
                                                    dlg_Custom.dismiss();
                                                }
                                                if (FileProgressDialog.instance != null) {
                                                    FileProgressDialog.instance.dismiss();
                                                    FileProgressDialog.instance = null;
                                                }
                                            }
                                        };

                                        // This notice uses the Dialog_Password_Title string
                                        // resource as its title.
                                        dlg_Custom = new CustomDialog(finalContext1, finalContext1.getString(R.string.Dialog_Password_Title), finalContext1.getString(R.string.Dialog_Fileview_NoMemoryAvailable), finalContext1.getString(R.string.Caption_Button_Ok), leftListener);
                                        if (dlg_Custom != null && dlg_Custom.isShowing()) {
                                            dlg_Custom.dismiss();
                                        }
                                        dlg_Custom.show();

                                    }
                                });

                                // As on the quota path, the flag is cleared on the worker before
                                // the user dismisses the notice.
                                setRunning(false);
                            } else {
                                // Either branch takes the next sequence number from the service,
                                // builds the download request from the session's message
                                // parameters and email, and hands it to callSendJob with the
                                // caller's callback; the selected items are not passed in, they
                                // stay in STATIC_qSelectedPCFile.
                                if (!finalService1.getSessionInformation().isSameNetwork() && !finalService1.getSessionInformation().isAutoSending()) {
                                    char sequence = finalService1.getSequence();

                                    String strEmail = finalService1.getSessionInformation().getEmail();
                                    DatagramPacket packet = UDPMessageRequestFactory.getInstance().buildRequestPCFileDownload(finalService1.getSessionInformation().getMessageParam(), sequence, strEmail, finalService1);
                                    UDPMessageRequestFactory.getInstance().callSendJob(finalService1, packet, sequence, messagesendCallback);
                                } else {
                                    char sequence = finalService1.getSequence();

                                    String strEmail = finalService1.getSessionInformation().getEmail();
                                    DatagramPacket packet = UDPMessageRequestFactory.getInstance().buildRequestPCFileDownload(finalService1.getSessionInformation().getMessageParam(), sequence, strEmail, finalService1);
                                    UDPMessageRequestFactory.getInstance().callSendJob(finalService1, packet, sequence, messagesendCallback);
                                }
                            }
                        }

                    }
                }).start();

                // Called on the calling thread right after the worker starts, so onForceStart does
                // not mean the checks passed or the request was sent. It is not called on the
                // prompt, busy or already-running paths.
                if (forceStartListener1 != null) {
                    forceStartListener1.onForceStart();
                }

            }
        }
    }

    /**
     * Single-item form of the download start: the same prompt, busy and running-flag handling, but
     * the selection is exactly this one item, whether or not it is checked.
     */
    public synchronized void startPCFileDownload(Context context, BackgroundService service, Activity handler, FileInfoItem_PC fileInfo_PC, UDPMessageRequestFactory.MessageSendJobCallback messageSendjobCallback, forceStartListener startListener, boolean isMobileNetworkForceStart, boolean isResending) {
        Log.d("KHY", "startPCFileDownload()");
        int nNetworkMode = NetworkUtil.getInstance().getNetworkMode(context);
        // Same prompt condition as the list overload; the OK button re-enters this overload with
        // the same item and isMobileNetworkForceStart set true.
        if (!isMobileNetworkForceStart && nNetworkMode == 2000 && !isResending && SharedPreferenceUtil.getInstance().getFileTransferInWifi(context)) {
            final Context finalContext = context;
            final BackgroundService finalService = service;
            final Activity finalHandler = handler;
            final FileInfoItem_PC finalFileInfo_PC = fileInfo_PC;
            final UDPMessageRequestFactory.MessageSendJobCallback finalMessageSendjobCallback = messageSendjobCallback;
            final forceStartListener finalStartListener = startListener;
            final boolean finalIsResending = isResending;
            handler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TwoButtonDialogOKCallback okBtnCallback = new TwoButtonDialogOKCallback() {
                        @Override
                        public void onOK(DialogTwoButton dialog) {
                            if (FileProgressDialog.instance != null) {
                                if (!FileProgressDialog.instance.isShowing()) {
                                    FileProgressDialog.instance = new FileProgressDialog(finalContext);
                                }
                            } else {
                                FileProgressDialog.instance = new FileProgressDialog(finalContext);
                            }

                            // Re-entry with the force flag means the second pass skips straight to
                            // the busy and running checks.
                            startPCFileDownload(finalContext, finalService, finalHandler, finalFileInfo_PC, finalMessageSendjobCallback, finalStartListener, true, finalIsResending);
                        }
                    };

                    DialogTwoButtonUtil.getInstance().showMobileNetworkFileTransfer(finalContext, okBtnCallback, null, null);
                }
            });
        } else {
            // Here the busy notice is posted to the UI thread through the handler, and unlike the
            // list overload the running flag is left unchanged.
            if (service.isFileTransferring()) {
                View.OnClickListener leftListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (dlg_Custom != null) {
                            dlg_Custom.dismiss();
                        }
                    }
                };

                final Context finalContext = context;
                // The listener is created on the calling thread and captured by the posted
                // runnable, which only builds and shows the notice.
                handler.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dlg_Custom = new CustomDialog(finalContext, finalContext.getString(R.string.dialog_title_file_send), finalContext.getString(R.string.Dialog_AlreadyFileTransfer), finalContext.getString(R.string.Caption_Button_Ok), leftListener);
                        if (dlg_Custom != null && dlg_Custom.isShowing()) {
                            dlg_Custom.dismiss();
                        }

                        dlg_Custom.show();
                    }
                });
            } else if (!isRunning()) {
                // Stored before the worker starts, as in the list overload, so concurrent calls
                // see isRunning() true and do nothing.
                setRunning(true);
                setHandler(handler);
                setContext(context);
                if (FileProgressDialog.instance != null) {
                    if (!FileProgressDialog.instance.isShowing()) {
                        FileProgressDialog.instance = new FileProgressDialog(context);
                    }
                } else {
                    FileProgressDialog.instance = new FileProgressDialog(context);
                }


                final UDPMessageRequestFactory.MessageSendJobCallback messagesendCallback = messageSendjobCallback;
                final forceStartListener forceStartListener1 = startListener;
                final BackgroundService finalService = service;
                final FileInfoItem_PC finalFileInfo_PC = fileInfo_PC;
                final Context finalContext = context;
                final Activity finalHandler = handler;

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        long nTotalFileSize = 0;

                        FileTransfer.STATIC_qSelectedPCFile.clear();
                        // A directory leaves nTotalFileSize at 0, so quota and free-space checks
                        // never block a single folder.
                        if (!finalFileInfo_PC.isDirectory()) nTotalFileSize = finalFileInfo_PC.get_Integer_FileSize();
                        FileTransfer.STATIC_qSelectedPCFile.add(finalFileInfo_PC);


                        try {
                            // The worker swallows any exception here, including one raised when
                            // the progress dialog reference has become null.
                            FileProgressDialog.instance.setStrExecuteTarget("");
                        } catch (Exception e) {
                            //do_nothing
                        }

                        FileTransfer.setStrCurrentDownloadFilePath("");

                        // The progress total uses the item's own reported size even for a
                        // directory, while the checks below use nTotalFileSize, which stays 0 for
                        // one.
                        long nFinalTotalFileSize = finalFileInfo_PC.get_Integer_FileSize();
                        Log.d("FileTransferUtil", "[startPCFileDownload] nFinalTotalFileSize : " + nFinalTotalFileSize);
                        // The count passed here is the queue size, which is 1 right after the
                        // clear and single add above.
                        FileProgressDialog.setInitTempCountValue(FileTransfer.STATIC_qSelectedPCFile.size(), nFinalTotalFileSize, MyApplication.getInstance().getReceivedStorage(finalContext));
                        // Quota check on the 372 relay value, as in the list overload; this one
                        // reads account and password from the method's context parameter rather
                        // than the captured copy.
                        if (finalService.getSessionInformation().getMessageParam().isServerrelay() == 372 && !ProductionUtil.getInstance().isAbleFileTransfer(SharedPreferenceUtil.getInstance().getAccount(context), SharedPreferenceUtil.getInstance().getPassword(context), nTotalFileSize)) {
                            // This OK listener also clears the running flag, in addition to the
                            // clear done on the worker just after posting.
                            View.OnClickListener leftListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (dlg_Custom != null) {
                                        dlg_Custom.dismiss();
                                    }
                                    if (FileProgressDialog.instance != null) {
                                        FileProgressDialog.instance.dismiss();
                                        FileProgressDialog.instance = null;
                                    }
                                    setRunning(false);
                                }
                            };

                            finalHandler.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    long nMaxSize = SharedPreferenceUtil.getInstance().getMaxStorage(context);
                                    if (nMaxSize == 0) {
                                        nMaxSize = 209715200L;
                                    }

                                    String strMaxSize = UnitTransfer.getInstance().memoryConverseToMB(nMaxSize);
                                    String strFormat = context.getString(R.string.FileDialog_CapacityOver);

                                    strFormat = String.format(strFormat, strMaxSize);
                                    dlg_Custom = new CustomDialog(context, context.getString(R.string.dialog_title_file_send), strFormat, context.getString(R.string.Caption_Button_Ok), leftListener);
                                    if (dlg_Custom != null && dlg_Custom.isShowing()) {
                                        dlg_Custom.dismiss();
                                    }

                                    dlg_Custom.show();
                                }
                            });

                            // Clears the flag on the worker immediately, so it is already false
                            // before the user reaches the OK button.
                            setRunning(false);
                        } else {
                            // Storage choice and free-space reading follow the same rule as the
                            // list overload, keyed on the receive storage path.
                            String str_UpperSavePath = MyApplication.getInstance().getReceivedStorage(context);
                            long availMemory;

                            if (SDMemoryChecker.getInstance().isExternalStorage(context, str_UpperSavePath)) {
                                availMemory = SDMemoryChecker.getInstance().getExternalFreeMemory(context);
                            } else {
                                availMemory = SDMemoryChecker.getInstance().getInternalFreeMemory(context);
                            }
                            // On this overload the worker does not clear the running flag when
                            // space is short; it stays true until the user taps OK on the notice.
                            if (nTotalFileSize > availMemory) {
                                finalHandler.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        View.OnClickListener leftListener = new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                if (dlg_Custom != null) {
                                                    dlg_Custom.dismiss();
                                                }
                                                if (FileProgressDialog.instance != null) {
                                                    FileProgressDialog.instance.dismiss();
                                                    FileProgressDialog.instance = null;
                                                }
                                                // The only place this no-memory path resets the
                                                // flag, so further starts are ignored while the
                                                // notice is left open.
                                                setRunning(false);
                                            }
                                        };
                                        dlg_Custom = new CustomDialog(context, context.getString(R.string.Dialog_Password_Title), context.getString(R.string.Dialog_Fileview_NoMemoryAvailable), context.getString(R.string.Caption_Button_Ok), leftListener);
                                        if (dlg_Custom != null && dlg_Custom.isShowing()) {
                                            dlg_Custom.dismiss();
                                        }
                                        dlg_Custom.show();

                                    }
                                });
                            } else {
                                // Both branches send the same kind of download request using the
                                // next sequence number and the caller's callback.
                                if (!finalService.getSessionInformation().isSameNetwork() && !finalService.getSessionInformation().isAutoSending()) {
                                    char sequence = finalService.getSequence();
                                    String strEmail = finalService.getSessionInformation().getEmail();
                                    DatagramPacket packet = UDPMessageRequestFactory.getInstance().buildRequestPCFileDownload(finalService.getSessionInformation().getMessageParam(), sequence, strEmail, finalService);
                                    UDPMessageRequestFactory.getInstance().callSendJob(finalService, packet, sequence, messagesendCallback);
                                } else {
                                    char sequence = finalService.getSequence();
                                    String strEmail = finalService.getSessionInformation().getEmail();

                                    DatagramPacket packet = UDPMessageRequestFactory.getInstance().buildRequestPCFileDownload(finalService.getSessionInformation().getMessageParam(), sequence, strEmail, finalService);
                                    UDPMessageRequestFactory.getInstance().callSendJob(finalService, packet, sequence, messagesendCallback);
                                }

                                if (finalService.getSessionInformation().getMessageParam().isServerrelay() == 372) {
                                }
                            }

                        }
                    }
                }).start();

                // Invoked without a null check, so callers of this overload must pass a non-null
                // startListener when the start path is reached.
                forceStartListener1.onForceStart();
            }
        }
    }

    // File_PC 다운로드시 파일을 받을때
    public void setFileReceiveJobCallback(FileReceiveJobCallback fileRecvCallbakc) {
        // Stored for the download cancel handler, which calls cancelFileRecv() on it when the
        // transfer is stopped on the 371 relay path.
        this.fileRecvCallbakc = fileRecvCallbakc;
    }

    public FileSendJobCallback getFileSendJobCallback() {
        return fileSendJobCallback;
    }

    /**
     * Stored for the send cancel handler, which calls cancelFilesend() on it before stopping the
     * executor.
     */
    public void setFileSendJobCallback(FileSendJobCallback fileSendJobCallback) {
        this.fileSendJobCallback = fileSendJobCallback;
    }

    public FileReceiveJobCancelCallback getFileReceiveJobCancelCallback() {
        return fileReceiveJobCancelCallback;
    }

    /**
     * Stored for the download cancel handler, which calls cancelTimerFileRecv() on it first on the
     * 371 relay path.
     */
    public void setFileReceiveJobCancelCallback(FileReceiveJobCancelCallback fileReceiveJobCancelCallback) {
        this.fileReceiveJobCancelCallback = fileReceiveJobCancelCallback;
    }

    /**
     * Passed to the start methods and notified once the worker thread for a start has been
     * launched.
     */
    public interface forceStartListener {
        public void onForceStart();
    }

    /**
     * Prepares the shared FileProgressDialog.instance for a running download and shows it. The
     * title depends on whether the session is auto-sending, and the cancel button gets a handler
     * that stops the transfer. Does nothing at all if no progress dialog instance exists.
     */
    public void showPCFileDownloadDialog(final Context context, final BackgroundService service, final String sessionName, final String mac) {
        Log.d("KHY", "showPCFileDownloadDialog()");
        if (FileProgressDialog.instance != null) {
            // Turning off cancelable stops the back key and outside taps from closing the dialog,
            // so its cancel button is the way out.
            FileProgressDialog.instance.setCancelable(false);
            // Auto-sending sessions get the dialog's auto text; all others get the download title
            // string.
            if (service.getSessionInformation().isAutoSending()) {
                FileProgressDialog.instance.setAutoText(context);
            } else {
                FileProgressDialog.instance.setTitle(context.getString(R.string.Dialog_FileDownload_Title));
            }
            // Rebinding the listener on each call replaces any earlier cancel handler on the same
            // dialog instance.
            FileProgressDialog.instance.setOnCancelListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UDPMessageRequestFactory.MessageSendJobCallback currentMsgSendJobCallback;
                    Log.d("KHY", "showPCFileDownloadDialog() onClick");
                    if (FileProgressDialog.instance != null) {

                        if (service.getSessionInformation() != null && service.getSessionInformation().isAutoSending()) {
                            FileProgressDialog.instance.setAutoText(context);
                        } else {
                            FileProgressDialog.instance.setTitle(context.getString(R.string.Dialog_FileDownload_Title));
                        }

                        // The first tap marks the dialog cancelled below; a later tap that finds
                        // it already cancelled only dismisses it and does nothing else.
                        if (FileProgressDialog.instance.isCanceled()) {
                            FileProgressDialog.instance.dismiss();
                        } else {

                            // With UDP version 2 or later, every item from the current receive
                            // index to the end is marked failed. Example: 5 items with index 2
                            // marks items 2, 3 and 4. The receive list for this MAC is then
                            // cleared.
                            if (service.getSessionInformation().getUdpVersion() >= 2) {

                                // The index and list are looked up per remote MAC address in
                                // AutoSendingUtil.
                                int idx = AutoSendingUtil.getInstance().getReceiveIdx(service, mac);
                                List<FileInfoItem_PC> sendlist = AutoSendingUtil.getInstance().getReceiveList(service, mac);
                                if (sendlist != null) {
                                    for (int i = idx; i < sendlist.size(); i++) {
                                        FileProgressDialog.instance.setFailedCountValue(sendlist.get(i).getStr_FileAbsolutePath(), null);
                                    }
                                }

                                AutoSendingUtil.getInstance().setReceiveList(service, mac, null);
                            }

                            // 소켓을 닫아서 바로 끊게 하자.
                            if (service.isServerRelay() == 371) {
                                if (fileReceiveJobCancelCallback != null) {
                                    fileReceiveJobCancelCallback.cancelTimerFileRecv();
                                }

                                // 전송이 멈췄다는것을 알려야 한다.
                                if (service.getExecutorFileThread() != null) {
                                    // The running executor is interrupted with shutdownNow(); a
                                    // fresh cached pool is installed and shut down at once, so
                                    // getExecutorFileThread() stays non-null but rejects new tasks
                                    // until something replaces it.
                                    if (service.getExecutorFileThread() != null) {
                                        service.getExecutorFileThread().shutdownNow();
                                        service.setExecutorFileThread(Executors.newCachedThreadPool());
                                        service.getExecutorFileThread().shutdown();
                                        // The running flag is cleared only inside the executor
                                        // check, so with no executor it stays as it was.
                                        setRunning(false);
                                    }
                                }

                                // The cancel request is sent without reacting to its outcome; both
                                // callbacks are empty.
                                currentMsgSendJobCallback = new UDPMessageRequestFactory.MessageSendJobCallback() {
                                    @Override
                                    public void onSuccess(char sequence) {
                                    }

                                    @Override
                                    public void onFailed(char sequence) {
                                    }
                                };
                                // The cancel request uses the next sequence number and the
                                // session's message parameters.
                                char sequence = service.getSequence();
                                DatagramPacket packet = UDPMessageRequestFactory.getInstance().buildRequestRudpSendFileCancle(service.getSessionInformation().getMessageParam(), sequence, service);
                                UDPMessageRequestFactory.getInstance().callSendJob(service, packet, sequence, currentMsgSendJobCallback);

                                // Finishes the RUDP socket only if one exists and is still open,
                                // so a cancel after it closed does not call finish() again.
                                if (service.getRudpSocket() != null) {
                                    if (!service.getRudpSocket().isClosed()) {
                                        service.getRudpSocket().finish();
                                    }
                                }

                                // The receive callback is told last, after the executor, cancel
                                // message and socket have been handled.
                                if (fileRecvCallbakc != null) {
                                    fileRecvCallbakc.cancelFileRecv();
                                }
                            }

                            // Marks the dialog cancelled so the next tap takes the dismiss-only
                            // branch above.
                            FileProgressDialog.instance.setCancel(true);

                            // Without a session name nothing is closed here; with one, the TCP
                            // session is closed only when the message parameters exist and their
                            // relay value is not 371.
                            if (sessionName != null) {
                                // 서버전송이 아닐 경우 다른 함수를 호출해야 한다.
                                if (service.getSessionInformation().getMessageParam() != null && service.getSessionInformation().getMessageParam().isServerrelay() != 371) {
                                    // 세션 끊어주자.
                                    service.closeTCPSocket(sessionName);
                                }
                            }

                            Log.i("FileTransfer.txt", "[showPCFileDownloadDialog] 파일전송 수행중 플래그 변경 시도 : FileTransferUtil.showPCFileDownloadDialog()");
                            // Hands the cancel reason string to FileTransfer, which records the
                            // transfer as cancelled for this context and service.
                            FileTransfer.setDialogFileTransferCancel(context, service, context.getString(R.string.FileDownloadDialog_FailReason_Cancel), null, true);

                            // The dialog closes here only when isForceJump() is set; otherwise it
                            // stays visible in its cancelled state until a further tap.
                            if (FileProgressDialog.instance.isForceJump()) {
                                FileProgressDialog.instance.dismiss();
                            }
                        }
                    }
                }
            });

            // Shows the dialog only if it is not already on screen, so calling this again just
            // updates the title and listener.
            if (!FileProgressDialog.instance.isShowing()) {
                FileProgressDialog.instance.show();
            }
        }
    }

    /**
     * Prepares the shared progress dialog for a running send, in the same way as the download
     * version, but its cancel handler sends a cancel-button request on a background thread and
     * stops the send side. Only logs when no progress dialog instance exists.
     */
    public void showPCFileSendDialog(final Context context, final BackgroundService service, final String sessionName, final String mac) {
        if (FileProgressDialog.instance == null) {
            Log.d("KHY", "showPCFileSendDialog() instance == null");
        } else {
            FileProgressDialog.instance.setCancelable(false);
            if (service.getSessionInformation().isAutoSending()) {
                FileProgressDialog.instance.setAutoText(context);
            } else {
                FileProgressDialog.instance.setTitle(context.getString(R.string.Dialog_FileDownload_Title));
            }
            // Replaces any earlier cancel handler on the same dialog instance.
            FileProgressDialog.instance.setOnCancelListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UDPMessageRequestFactory.MessageSendJobCallback currentMsgSendJobCallback;
                    if (FileProgressDialog.instance == null) {
                        Log.d("KHY", "showPCFileSendDialog() instance == null");
                    } else {
                        if (service.getSessionInformation().isAutoSending()) {
                            FileProgressDialog.instance.setAutoText(context);
                        } else {
                            FileProgressDialog.instance.setTitle(context.getString(R.string.Dialog_FileDownload_Title));
                        }

                        Log.d("KHY", "showPCFileSendDialog() isCanceled: " + FileProgressDialog.instance.isCanceled());
                        // A tap after cancellation only dismisses the dialog, as in the download
                        // handler.
                        if (FileProgressDialog.instance.isCanceled()) {
                            FileProgressDialog.instance.dismiss();
                        } else {

                            // Unlike the receive side, marking starts one past the current send
                            // index. Example: 5 items with index 2 marks only items 3 and 4
                            // failed, then the send list for this MAC is cleared.
                            if (service.getSessionInformation().getUdpVersion() >= 2) {

                                int idx = AutoSendingUtil.getInstance().getSendIdx(service, mac);

                                List<FileItem> sendlist = AutoSendingUtil.getInstance().getSendList(service, mac);

                                if (sendlist != null) {
                                    for (int i = idx + 1; i < sendlist.size(); i++) {
                                        FileProgressDialog.instance.setFailedCountValue(sendlist.get(i).getAbsolutePath(), null);
                                    }
                                }

                                AutoSendingUtil.getInstance().setSendList(service, mac, null);
                            }

                            // The cancel-button request goes out on its own thread, because
                            // Android does not allow network work on the UI thread this click
                            // handler runs on.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    DatagramPacket packet = UDPMessageRequestFactory.getInstance().buildRequestCancleBtn(service.getSessionInformation().getMessageParam(), service.getSequence(), service);
                                    UDPMessageRequestFactory.getInstance().callSendJob(service, packet, service.getSequence(), new UDPMessageRequestFactory.MessageSendJobCallback() {
                                        @Override
                                        public void onSuccess(char sequence) {
                                        }

                                        @Override
                                        public void onFailed(char sequence) {
                                        }
                                    });
                                }
                            }).start();
                            // Set before the relay check, so the dialog counts as cancelled even
                            // when the block below does not run.
                            FileProgressDialog.instance.setCancel(true);

                            // 소켓을 닫아서 바로 끊게 하자.
                            if (service.isServerRelay() == 371) {
                                // The send callback is notified first, and even when no file
                                // executor exists.
                                if (fileSendJobCallback != null) {
                                    fileSendJobCallback.cancelFilesend();
                                }

                                // Everything from the executor shutdown to the RUDP socket finish,
                                // including the running flag and isSendStop, happens only when an
                                // executor exists; without one, none of these steps run.
                                if (service.getExecutorFileThread() != null) {
                                    service.getExecutorFileThread().shutdownNow();
                                    service.setExecutorFileThread(Executors.newCachedThreadPool());
                                    service.getExecutorFileThread().shutdown();
                                    setRunning(false);
                                    // Sets the static send-stop flag of FileTransfer along with
                                    // clearing the running flag.
                                    FileTransfer.isSendStop = true;
                                    Log.d("KHY", "showPCFileSendDialog() Thread Not null");
                                    currentMsgSendJobCallback = new UDPMessageRequestFactory.MessageSendJobCallback() {
                                        @Override
                                        public void onSuccess(char sequence) {
                                        }

                                        @Override
                                        public void onFailed(char sequence) {
                                        }
                                    };
                                    char sequence = service.getSequence();
                                    DatagramPacket packet = UDPMessageRequestFactory.getInstance().buildRequestRudpSendFileCancle(service.getSessionInformation().getMessageParam(), sequence, service);
                                    UDPMessageRequestFactory.getInstance().callSendJob(service, packet, sequence, currentMsgSendJobCallback);
                                    if (service.getRudpSocket() != null) {
                                        if (!service.getRudpSocket().isClosed()) {
                                            service.getRudpSocket().finish();
                                        }
                                    }
                                }


                            }

                            // The TCP session is closed only when a session name was given and the
                            // session and its message parameters exist with a relay value other
                            // than 371.
                            if (sessionName != null) {
                                // 서버전송이 아닐 경우 다른 함수를 호출해야 한다.
                                if (service.getSessionInformation() != null && service.getSessionInformation().getMessageParam() != null && service.getSessionInformation().getMessageParam().isServerrelay() != 371) {
                                    // 세션 끊어주자.
                                    service.closeTCPSocket(sessionName);
                                }
                            }

                            Log.output("FileTransfer.txt", "[showPCFileSendDialog] 파일전송 수행중 플래그 변경 시도 : FileTransferUtil.showPCFileSendDialog()");


                            // Reports the cancel for the current mobile selection, passing the
                            // shared static list and the service as the context for the reason
                            // string.
                            FileTransfer.setDialogFileSendCancel(service, service.getString(R.string.FileDownloadDialog_FailReason_Cancel), FileTransfer.STATIC_listSelectedMobileFile, null);

                            // As on the download side, the dialog is dismissed here only when
                            // isForceJump() is set.
                            if (FileProgressDialog.instance.isForceJump()) {
                                FileProgressDialog.instance.dismiss();
                            }
                        }
                    }
                }
            });

            // Only shows the dialog if it is not already visible, so repeated calls never stack
            // it.
            if (!FileProgressDialog.instance.isShowing()) {
                FileProgressDialog.instance.show();
            }
        }
    }

    /**
     * Upload entry point: sends checked device files and folders to the PC. After the prompt
     * handling it requires a connected session, reports a busy service, ignores a call while the
     * running flag is set, and otherwise starts a worker that expands folders, checks for empty
     * selections and quota, and sends the upload request.
     */
    public synchronized void startMobileFileSend(Context context, BackgroundService service, Activity handler, List<FileItem> alFileItem, UDPMessageRequestFactory.MessageSendJobCallback messageSendJobCallback, final forceStartListener startListener, boolean isMobileNetworkForceStart, boolean isResending) {
        Log.d("KHY", "startMobileFileSend()");
        int nNetworkMode = NetworkUtil.getInstance().getNetworkMode(context);
        // Same prompt rule as the downloads; the OK button re-enters with the force flag so the
        // prompt is skipped the second time.
        if (!isMobileNetworkForceStart && nNetworkMode == 2000 && !isResending && SharedPreferenceUtil.getInstance().getFileTransferInWifi(context)) {
            final Context finalContext = context;
            final BackgroundService finalService = service;
            final Activity finalHandler = handler;
            final List<FileItem> finalAlFileItem = alFileItem;
            final UDPMessageRequestFactory.MessageSendJobCallback finalMessageSendJobCallback = messageSendJobCallback;
            final boolean finalIsResending = isResending;
            handler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TwoButtonDialogOKCallback okBtnCallback = new TwoButtonDialogOKCallback() {
                        @Override
                        public void onOK(DialogTwoButton dialog) {
                            if (FileProgressDialog.instance != null) {
                                if (!FileProgressDialog.instance.isShowing()) {
                                    FileProgressDialog.instance = new FileProgressDialog(finalContext);
                                }
                            } else {
                                FileProgressDialog.instance = new FileProgressDialog(finalContext);
                            }

                            startMobileFileSend(finalContext, finalService, finalHandler, finalAlFileItem, finalMessageSendJobCallback, startListener, true, finalIsResending);
                        }
                    };

                    DialogTwoButtonUtil.getInstance().showMobileNetworkFileTransfer(finalContext, okBtnCallback, null, null);
                }
            });
            // Logged after the prompt has only been posted, so nothing has been started at this
            // point.
            Log.d("KHY", "startMobileFileSend() handler In");
        } else {
            Log.output("FileTransfer.txt", "[startMobileFileSend_001] 보내기 함수 시작 : startMobileFileSend");
            // Without session information or an active connection, the error dialog at the end is
            // shown and nothing else runs.
            if (service.getSessionInformation() != null && service.getSessionInformation().isConnect()) {
                // The busy notice is posted through the handler and leaves the running flag as it
                // is.
                if (service.isFileTransferring()) {
                    Log.output("FileTransfer.txt", "[startMobileFileSend_003] 이미 파일 전송중 : isFileTransferRunning is true");
                    View.OnClickListener leftListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (dlg_Custom != null) {
                                dlg_Custom.dismiss();
                            }
                        }
                    };

                    final Context finalContext = context;
                    handler.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dlg_Custom = new CustomDialog(finalContext, finalContext.getString(R.string.dialog_title_file_send), finalContext.getString(R.string.Dialog_AlreadyFileTransfer), finalContext.getString(R.string.Caption_Button_Ok), leftListener);
                            if (dlg_Custom != null && dlg_Custom.isShowing()) {
                                dlg_Custom.dismiss();
                            }
                            dlg_Custom.show();
                        }
                    });

                    Log.d("KHY", "startMobileFileSend() isFileTransferring");
                } else if (isRunning()) {
                    Log.d("KHY", "startMobileFileSend() isRunning");
                    Log.output("FileTransfer.txt", "[startMobileFileSend_003] 이미 파일 전송중 : isRunning is true");
                } else {

                    Log.output("FileTransfer.txt", "[startMobileFileSend_004] 다이얼로그 실행중이라는 플래그를 true로 바꿈");

                    // Set before the worker starts, inside the synchronized method, so overlapping
                    // calls take the isRunning() branch above.
                    setRunning(true);
                    setHandler(handler);
                    setContext(context);

                    if (FileProgressDialog.instance != null) {
                        if (!FileProgressDialog.instance.isShowing()) {
                            FileProgressDialog.instance = new FileProgressDialog(context);
                        }
                    } else {
                        FileProgressDialog.instance = new FileProgressDialog(context);
                    }

                    final UDPMessageRequestFactory.MessageSendJobCallback messageSendJobCallback1 = messageSendJobCallback;
                    final BackgroundService finalService = service;
                    final List<FileItem> finalAlFileItem = alFileItem;
                    final Activity finalHandler = handler;
                    final Context finalContext = context;
                    // Folder expansion, size totals and the network request all run off the
                    // calling thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            long nTotalFileSize = 0;
                            int nFileCnt = 0;
                            // The shared static selection is emptied before being refilled from
                            // this call's checked items.
                            FileTransfer.STATIC_listSelectedMobileFile.clear();

                            FileItem item;
                            // Collects the expanded file list and supplies the byte total, the
                            // count and the folder count used below.
                            FileItemList listFileItem = new FileItemList<FileItem>();

                            // Unchecked items are skipped; checked folders are expanded
                            // recursively and checked files added directly.
                            for (int i = 0; i < finalAlFileItem.size(); i++) {
                                item = finalAlFileItem.get(i);

                                if (item.isCheck()) {
                                    if (item.isDirectory()) {
                                        try {
                                            // An exception from the recursive search is swallowed,
                                            // so the rest of the selection still goes ahead with
                                            // whatever was collected.
                                            FileManager.getInstance().searchRecursiveAllPath(listFileItem, item);
                                        } catch (Exception e) {
                                            //do nothing
                                        }
                                    } else {
                                        listFileItem.add(item);
                                    }
                                }
                            }

                            // The static list receives the expanded entries, not the items as they
                            // were first selected.
                            FileTransfer.STATIC_listSelectedMobileFile.addAll(listFileItem);
                            nTotalFileSize = listFileItem.getTotalsize();
                            nFileCnt = listFileItem.size();

                            try {
                                FileProgressDialog.instance.setStrExecuteTarget(null);
                            } catch (Exception e) {
                                //do_nothing
                            }

                            FileTransfer.setStrCurrentDownloadFilePath(null);

                            // Only empty folders were selected
                            if (nTotalFileSize == 0 && listFileItem.getFolderCnt() > 0) {
                                // The check needs both a zero byte total and a positive folder
                                // count; when getFolderCnt() is also 0, the else branch runs and
                                // the upload request is still sent.
                                View.OnClickListener leftListener = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if (dlg_Custom != null) {
                                            dlg_Custom.dismiss();
                                        }
                                        if (FileProgressDialog.instance != null) {
                                            FileProgressDialog.instance.dismiss();
                                            FileProgressDialog.instance = null;
                                        }
                                    }
                                };

                                finalHandler.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        dlg_Custom = new CustomDialog(finalContext, finalContext.getString(R.string.dialog_title_file_send), finalContext.getString(R.string.Dialog_Fileview_EmptyFolderRequest), finalContext.getString(R.string.Caption_Button_Ok), leftListener);
                                        if (dlg_Custom != null && dlg_Custom.isShowing()) {
                                            dlg_Custom.dismiss();
                                        }

                                        dlg_Custom.show();
                                    }
                                });
                                // Cleared on the worker right after posting the notice, so a new
                                // send can start while the notice is still open.
                                setRunning(false);
                            } else {
                                long nFinalTotalFileSize = nTotalFileSize;
                                int nFinalFileCnt = nFileCnt;

                                // The upload seeds the counters with an empty string instead of a
                                // receive storage path.
                                FileProgressDialog.setInitTempCountValue(nFinalFileCnt, nFinalTotalFileSize, "");

                                // Same 372 quota gate as the downloads; there is no free-space
                                // check on the send path.
                                if (finalService.getSessionInformation().getMessageParam().isServerrelay() == 372 && !ProductionUtil.getInstance().isAbleFileTransfer(SharedPreferenceUtil.getInstance().getAccount(finalContext), SharedPreferenceUtil.getInstance().getPassword(finalContext), nTotalFileSize)) {
                                    finalHandler.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            View.OnClickListener leftListener = new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    if (dlg_Custom != null) {
                                                        dlg_Custom.dismiss();
                                                    }
                                                    if (FileProgressDialog.instance != null) {
                                                        FileProgressDialog.instance.dismiss();
                                                        FileProgressDialog.instance = null;
                                                    }
                                                }
                                            };

                                            long nMaxSize = SharedPreferenceUtil.getInstance().getMaxStorage(finalContext);

                                            if (nMaxSize == 0) {
                                                nMaxSize = 209715200L;
                                            }

                                            String strMaxSize = UnitTransfer.getInstance().memoryConverseToMB(nMaxSize);
                                            String strFormat = finalContext.getString(R.string.FileDialog_CapacityOver);

                                            strFormat = String.format(strFormat, strMaxSize);
                                            dlg_Custom = new CustomDialog(finalContext, finalContext.getString(R.string.dialog_title_file_send), strFormat, finalContext.getString(R.string.Caption_Button_Ok), leftListener);
                                            if (dlg_Custom != null && dlg_Custom.isShowing()) {
                                                dlg_Custom.dismiss();
                                            }

                                            dlg_Custom.show();
                                        }
                                    });

                                    // As on the download paths, the flag is cleared on the worker
                                    // before the quota notice is dismissed.
                                    setRunning(false);
                                } else {
                                    // The char sequence is cast to int in the log so its numeric
                                    // value is printed rather than a character.
                                    char sequence = finalService.getSequence();
                                    Log.e("KHY", "File Send Sequence : " + (int) sequence);
                                    String strEmail = finalService.getSessionInformation().getEmail();

                                    // The upload request carries the session's message parameters,
                                    // the sequence and the email; the files themselves stay in
                                    // STATIC_listSelectedMobileFile.
                                    DatagramPacket packet = UDPMessageRequestFactory.getInstance().buildRequestPCFileUpload(finalService.getSessionInformation().getMessageParam(), sequence, strEmail, finalService);
                                    UDPMessageRequestFactory.getInstance().callSendJob(finalService, packet, sequence, messageSendJobCallback1);
                                }
                            }
                        }
                    }).start();

                    // Reached only on the start path, right after the worker is launched, so it
                    // fires before the empty-folder and quota checks have run.
                    if (startListener != null) {
                        startListener.onForceStart();
                    }
                }
            } else {
                Log.d("KHY", "startMobileFileSend() 메세지 소켓이 없음 : 실패");
                Log.output("FileTransfer.txt", "[startMobileFileSend_002] 메세지 소켓이 없음 : 실패");
                // Shown directly on the calling thread when there is no connected session; the
                // running flag is not touched.
                DialogOneButtonUtil.getInstance().showPCTabError(context, null, null);
            }
        }
    }
}
