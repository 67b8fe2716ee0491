/*
 * Sends files from the phone to the selected PC agent and reacts to the transfer events that come
 * back through the callback interface. send starts the mobile send on the UI thread. If a message
 * fails, it queues the file list for automatic resending and asks the service to reconnect.
 * reSendFile calls send again, but only when the session's UDP version is at least 2 and a send
 * list is stored for the agent's MAC. onFileAppendSend decides, for each file that already exists
 * on the target, whether to continue from the given file pointer or restart from 0. It either asks
 * the user or reuses an "apply to all" choice kept in two boolean fields and in AutoSendingUtil.
 * setBackgroundService must be called before send.
 */
package velvato.jiran.com.flyingfile.pctransfer;

import android.annotation.SuppressLint;
import android.app.Activity;

import java.util.List;

import velvato.jiran.com.flyingfile.callback.WithAgentMobileTabModelCallback;
import velvato.jiran.com.flyingfile.dialog.DialogOneButtonUtil;
import velvato.jiran.com.flyingfile.dialog.DialogTwoButton;
import velvato.jiran.com.flyingfile.dialog.DialogTwoButtonUtil;
import velvato.jiran.com.flyingfile.dialog.FileProgressDialog;
import velvato.jiran.com.flyingfile.dialog.TwoButtonDialogCancelCallback;
import velvato.jiran.com.flyingfile.dialog.TwoButtonDialogCheckboxCallback;
import velvato.jiran.com.flyingfile.dialog.TwoButtonDialogOKCallback;
import velvato.jiran.com.flyingfile.model.FileItem;
import velvato.jiran.com.flyingfile.pctransfer.job.FileSendJobRequestMobile;
import velvato.jiran.com.flyingfile.pctransfer.service.BackgroundService;
import velvato.jiran.com.flyingfile.pctransfer.udp.UDPMessageRequestFactory;
import velvato.jiran.com.flyingfile.util.AutoSendingUtil;
import velvato.jiran.com.flyingfile.util.FileTransferUtil;
import velvato.jiran.com.flyingfile.util.Log;

@SuppressLint({"NewApi", "WrongViewCast"})
public class WithAgentMobileTabModel implements WithAgentMobileTabModelCallback {

    private Activity activity;
    private WithAgentActivity fragment;

    // True while an "apply to all" choice is in effect, from the dialog checkbox or from the
    // stored send-all state. onFileAppendSend then skips the dialog. send resets it, so every new
    // send starts without a choice.
    private boolean isFileAppendDialogCheckbox = false;
    // Only read while isFileAppendDialogCheckbox is true. True means resume each existing file at
    // its file pointer; false means restart it at 0.
    private boolean isFileAppendForce = false;

    // send dereferences this field with no null check, so it must be set before send is called.
    private BackgroundService backgroundService;

    WithAgentMobileTabModel(Activity activity, WithAgentActivity fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    public void setBackgroundService(BackgroundService backgroundService) {
        this.backgroundService = backgroundService;
    }

    public void clearAllCheck() {

    }

    // The checks use f.backgroundService, but the session update afterwards uses this model's own
    // field. The && chain short-circuits, so each null check runs before the value it guards is
    // used.
    public void reSendFile(WithAgentActivity f, final List<FileItem> alFileList) {
        if (f.backgroundService.getSessionInformation() != null &&
                f.backgroundService.getSessionInformation().getUdpVersion() >= 2 &&
                f.backgroundService.getSelectedAgentInfo() != null &&
                AutoSendingUtil.getInstance().isSendList(activity, f.backgroundService.getSelectedAgentInfo().getStrMac())) {
            send(alFileList, true);

            if (backgroundService != null) {
                // After a resend starts, sync sending is switched off and the auto-sending mode is
                // set to 1 on the session.
                backgroundService.getSessionInformation().setSyncSending(false);
                backgroundService.getSessionInformation().setAutoSending(1);
            }
        }
    }

    public void send(final List<FileItem> alFileList, boolean isResending) {
        // Clears any "apply to all" choice left from an earlier send, so this send's files are
        // decided afresh.
        isFileAppendDialogCheckbox = false;
        isFileAppendForce = false;

        Log.output("FileTransfer.txt", "[FileFragment_001] 보내기 버튼 클릭함");

        // The MAC is read before the Runnable is posted, so a later failure stores the list under
        // the agent that was selected when sending began. It is null when no agent or no MAC is
        // set.
        final String finalMac;
        if (backgroundService.getSelectedAgentInfo() == null || backgroundService.getSelectedAgentInfo().getStrMac() == null)
            finalMac = null;
        else
            finalMac = backgroundService.getSelectedAgentInfo().getStrMac();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                UDPMessageRequestFactory.MessageSendJobCallback currentMsgSendJobCallback = new UDPMessageRequestFactory.MessageSendJobCallback() {
                    @Override
                    public void onSuccess(char txId) {

                    }

                    @Override
                    public void onFailed(char txId) {
                        if (FileProgressDialog.instance != null) {
                            AutoSendingUtil.getInstance().setSendList(activity, finalMac, alFileList);
                            AutoSendingUtil.getInstance().putSendIdx(activity, finalMac, 0);

                            FileProgressDialog.instance.setAutoReady(activity);
                        }

                        backgroundService.reConnect();
                    }
                };

                FileTransferUtil.getInstance().startMobileFileSend(activity, backgroundService, activity, alFileList, currentMsgSendJobCallback, new FileTransferUtil.forceStartListener() {
                    @Override
                    public void onForceStart() {
                        // Each step has its own try, so if opening the PC send dialog fails, the
                        // target path is still set on the progress dialog.
                        try {
                            FileTransferUtil.getInstance().showPCFileSendDialog(
                                    FileTransferUtil.getInstance().getContext(), backgroundService, null, backgroundService.getSelectedAgentInfo().getStrMac());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            FileProgressDialog.instance.setTargetPath(backgroundService.getSessionInformation().getCurrentPath());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, false, isResending);

            }
        });
    }

    @Override
    public void onFileAppendSend(final BackgroundService service, final FileSendJobRequestMobile job, final FileItem item, final long filePointer, boolean isForceSending) {
        // A stored send-all value above 0 restores an earlier choice: 1 means resume, any other
        // positive value (such as 2) means restart. A value of 0 leaves both fields unchanged, so
        // a choice made earlier in the same send still applies.
        if (service.getSessionInformation().getUdpVersion() >= 2 && isForceSending) {
            int allcheckstate = AutoSendingUtil.getInstance().getSendAll(service, service.getSelectedAgentInfo().getStrMac());

            if (allcheckstate > 0) {
                isFileAppendDialogCheckbox = true;
                isFileAppendForce = (allcheckstate == 1);
            }
        }

        // With no choice in effect, the user is asked only while the fragment is in the
        // foreground. Otherwise the file restarts from 0 without a prompt.
        if (!isFileAppendDialogCheckbox) {

            if (fragment.isForeground()) {
                // Stores a jump flag for this MAC before the dialog is shown. This is skipped when
                // no agent or MAC is set.
                if (service.getSelectedAgentInfo() != null && service.getSelectedAgentInfo().getStrMac() != null)
                    AutoSendingUtil.getInstance().putSendJump(service, service.getSelectedAgentInfo().getStrMac(), true);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        String strFileName = item.getName();

                        TwoButtonDialogOKCallback okBtnCallback = new TwoButtonDialogOKCallback() {
                            @Override
                            public void onOK(DialogTwoButton dialog) {

                                // OK resumes the file at filePointer. For example, a pointer of
                                // 4096 passes 4096, while Cancel would pass 0. If the box was
                                // ticked, force is set to true and 1 is stored for the MAC, so
                                // later files resume without asking. Otherwise 0 clears any stored
                                // choice.
                                if (isFileAppendDialogCheckbox) {

                                    isFileAppendForce = true;
                                    if (service.getSessionInformation().getUdpVersion() >= 2 && service.getSelectedAgentInfo() != null && service.getSelectedAgentInfo().getStrMac() != null)
                                        AutoSendingUtil.getInstance().putSendAll(activity, service.getSelectedAgentInfo().getStrMac(), 1);
                                }
                                else {
                                    if (service.getSessionInformation().getUdpVersion() >= 2 && service.getSelectedAgentInfo() != null && service.getSelectedAgentInfo().getStrMac() != null)
                                        AutoSendingUtil.getInstance().putSendAll(activity, service.getSelectedAgentInfo().getStrMac(), 0);

                                }

                                // The dialog callback runs on the UI thread, so the append request
                                // is moved to a new thread.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        job.processStepAppendRequest(job.getBos(), filePointer);
                                    }
                                }).start();

                            }
                        };

                        TwoButtonDialogCancelCallback cancelBtnCallback = new TwoButtonDialogCancelCallback() {
                            @Override
                            public void onCancel(DialogTwoButton dialog) {

                                // Cancel restarts the file at 0. If the box was ticked, 2 is
                                // stored for the MAC so later files also restart; otherwise 0
                                // clears the stored value.
                                if (isFileAppendDialogCheckbox) {
                                    isFileAppendForce = false;
                                    if (service.getSessionInformation().getUdpVersion() >= 2 && service.getSelectedAgentInfo() != null && service.getSelectedAgentInfo().getStrMac() != null)
                                        AutoSendingUtil.getInstance().putSendAll(activity, service.getSelectedAgentInfo().getStrMac(), 2);

                                }
                                else {
                                    if (service.getSessionInformation().getUdpVersion() >= 2 && service.getSelectedAgentInfo() != null && service.getSelectedAgentInfo().getStrMac() != null)
                                        AutoSendingUtil.getInstance().putSendAll(activity, service.getSelectedAgentInfo().getStrMac(), 0);
                                }

                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        job.processStepAppendRequest(job.getBos(), 0);
                                    }
                                }).start();

                            }
                        };

                        TwoButtonDialogCheckboxCallback checkboxBtnCallback = new TwoButtonDialogCheckboxCallback() {
                            @Override
                            public void onCheck(DialogTwoButton dialog, boolean isChecked) {
                                // Only records the checkbox state. OK and Cancel read it, and
                                // because it stays true after the dialog closes, later files in
                                // the same send skip the prompt and follow isFileAppendForce.
                                isFileAppendDialogCheckbox = isChecked;
                            }
                        };

                        DialogTwoButtonUtil.getInstance().showFileAppendSend(activity, strFileName, okBtnCallback, cancelBtnCallback, checkboxBtnCallback, null);

                    }
                });

            } else {

                // With no visible screen to ask on, the file is sent again from the start.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        job.processStepAppendRequest(job.getBos(), 0);
                    }
                }).start();

            }

        } else {

            // The saved choice picks the offset with no prompt: the file pointer when forced, 0
            // otherwise.
            if (isFileAppendForce) {

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        job.processStepAppendRequest(job.getBos(), filePointer);
                    }
                }).start();

            } else {

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        job.processStepAppendRequest(job.getBos(), 0);
                    }
                }).start();
            }
        }
    }

    @Override
    public void onStartFileUploadOnMobile() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public void onAlreadyFileTransfer() {
        // The running flag is cleared before the UI work is posted, so another transfer can start
        // afterwards.
        FileTransferUtil.getInstance().setRunning(false);
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A progress dialog that is showing is dismissed. One that is not showing has
                    // its static reference dropped, so a stale instance is not reused. After that,
                    // the already-transferring notice is shown.
                    if (FileProgressDialog.instance != null) {
                        if (FileProgressDialog.instance.isShowing())
                            FileProgressDialog.instance.dismiss();
                        else
                            FileProgressDialog.instance = null;
                    }
                    DialogOneButtonUtil.getInstance().showAlreadyFileTransfer(activity, null, null);
                }
            });
        }
    }
}
