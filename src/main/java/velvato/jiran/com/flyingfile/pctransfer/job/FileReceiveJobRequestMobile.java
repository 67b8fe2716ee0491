/*
 * Pulls files from a PC agent onto the device on a worker thread. It opens a stream pair whose
 * kind depends on the relay mode in the TcpConnectDomain, reads one encryption flag byte, then
 * drains a queue of requested items. For each folder item it sends the PC path and reads back
 * paged, newline-separated "path|size" text; plain file items go straight into a list. Once the
 * queue is empty it parses the collected text, creates local folders, and for each file agrees a
 * save status and start offset through processStep1Send before handing the stream to receiveFile.
 * Progress goes to FileProgressDialog, resume state goes to AutoSendingUtil keyed by the agent
 * MAC, and the error helpers close the shared bis/bos fields.
 */
package velvato.jiran.com.flyingfile.pctransfer.job;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

import velvato.jiran.com.flyingfile.callback.FileReceiveJobCallback;
import velvato.jiran.com.flyingfile.config.FileTransfer;
import velvato.jiran.com.flyingfile.dialog.CustomDialog;
import velvato.jiran.com.flyingfile.dialog.FileProgressDialog;
import velvato.jiran.com.flyingfile.fileid.http.TcpUtil;
import velvato.jiran.com.flyingfile.model.DomainFileInfo;
import velvato.jiran.com.flyingfile.model.FileInfoItem_PC;
import velvato.jiran.com.flyingfile.model.TcpConnectDomain;
import velvato.jiran.com.flyingfile.pctransfer.service.BackgroundService;
import velvato.jiran.com.flyingfile.pctransfer.udp.UDP;
import velvato.jiran.com.flyingfile.util.AutoSendingUtil;
import velvato.jiran.com.flyingfile.util.DocumentUtil;
import velvato.jiran.com.flyingfile.util.FileManager;
import velvato.jiran.com.flyingfile.util.FileTransferUtil;
import velvato.jiran.com.flyingfile.util.Log;
import velvato.jiran.com.flyingfile.util.PermissionUtil;
import velvato.jiran.com.flyingfile.util.SDMemoryChecker;
import velvato.jiran.com.flyingfile.util.SharedPreferenceUtil;
import velvato.jiran.com.flyingfile.util.TcpConnectUtil;
import velvato.jiran.com.flyingfile.util.UnitTransfer;
import velvato.jiran.com.velvato.MyApplication;
import velvato.jiran.com.velvato.R;

/**
 * <p>
 * 모바일 단말에서 PC로 파일을 요청하는 JOB 객체.
 * </p>
 *
 */
@SuppressLint("NewApi")
public class FileReceiveJobRequestMobile extends FileTransfer implements Runnable {
    /**
     * Static, so it is shared by every instance; the constructor replaces it with a new list.
     * run() polls items out of it, so it shrinks as folders and files are taken up, and
     * getQueueFileInfo shows what is still unprocessed.
     */
    private static Queue<FileInfoItem_PC> qFileInfo = null;

    /**
     * Agent MAC captured at the start of run(); used as the key for the failure index and
     * receive-list records in AutoSendingUtil.
     */
    private String mac;
    /**
     * Account email taken from the session information at the start of run().
     */
    private String revEmail;

    /**
     * Set from the first byte the peer sends (1 means true) and passed to receiveFile for every
     * file.
     */
    private boolean isCrypt = false;

    /**
     * Result of the most recent TcpUtil.recv call; each read overwrites it and is checked right
     * after.
     */
    private boolean         bTcpRes         = false;
    /**
     * Flat list of files to download, built in run() from folder listings and plain queue items;
     * nListIdx walks through it and the error helpers read it.
     */
    private List<FileInfoItem_PC>  listPCItem = null;
    private HashMap<String, String> folderRenameMap = null;
    /**
     * PC-side base folder; joined to each relative path with a backslash to form the absolute PC
     * path sent back in requests.
     */
    private String strCurrentPath = null;
    /**
     * Start time of the current step, used only for the duration logs.
     */
    private long nSaveTime = 0;
    /**
     * Index into listPCItem of the file now in progress. It is advanced after every file, failed
     * or not, and the resume replay can preset it so downloading starts after files already
     * handled.
     */
    private int nListIdx = 0;
    /**
     * Resume mode flag, copied from the session's auto-sending setting only when the UDP version
     * is 2 or higher; otherwise it stays false.
     */
    private boolean isForceJump = false;

    private BackgroundService   service         = null;
    private String              mSessionName    = null;
    private TcpConnectDomain param = null;

    /**
     * Static path chosen by the last processStep1Send call; after a successful receive it is used
     * for the media scan broadcast.
     */
    public static String strFilePathResult = null;
    /**
     * 클라이언트 서버와의 TCP 연결 객체
     */
    private Socket socket = null;
    /**
     * 수신한 파일을 저장할 OutputStream 객체
     */
    private FileOutputStream fos = null;
    /**
     * 수신한 파일을 저장할 OutputStream 객체
     */
    private FileOutputWrapper fosWrapper = null;
    /**
     * 클라이언트 서버로 부터 정보를 수신하기 위한 객체
     */
    private java.io.BufferedInputStream     bis             = null;
    /**
     * 클라이언트 서버로 정보를 송신하기 위한 객체
     */
    private java.io.BufferedOutputStream    bos             = null;

    /**
     * Copies the caller's items into a fresh static LinkedList, so later changes to the caller's
     * queue do not reach this job. Resets both transfer byte counters to zero before run() starts.
     */
    public FileReceiveJobRequestMobile(BackgroundService service, TcpConnectDomain param, Queue<FileInfoItem_PC> qFileInfo, String strCurrentPath) {
        super(service);
        this.service = service;
        this.param = param;
        this.strCurrentPath = strCurrentPath;
        setqFileInfo(new LinkedList<FileInfoItem_PC>());
        getqFileInfo().addAll(qFileInfo);
        Log.d("KHY", "[FileReceiveJobRequestMobile]생성자 초기화");
        setTransferData(0);
        setTransferTotalData(0);
    }

    /**
     * Static view of the shared queue, so other code can see which items have not yet been polled.
     */
    public static Queue<FileInfoItem_PC> getQueueFileInfo(){
        return getqFileInfo();
    }

    /**
     * Swaps the output stream inside the current wrapper. Has no effect until run() has created
     * the first wrapper for a file, because fosWrapper starts as null.
     */
    public void setFileOutputStream(OutputStream fos){
        if(fosWrapper != null){
            fosWrapper.setFos(fos);
        }
    }

    public FileOutputWrapper getFosWrapper(){
        return fosWrapper;
    }

    @Override
    public void run()
    {
        // With no session name supplied, a random UUID with its dashes removed (32 hex characters)
        // becomes the key for the service socket map and for closeTCPSocket.
        if (param.getStrSessionName() == null) {
            mSessionName = java.util.UUID.randomUUID().toString();
            mSessionName = mSessionName.replace("-", "");
        }
        else {
            mSessionName = param.getStrSessionName();
        }

        if (service.getWitPCFragmentListener() != null) {
            service.getWitPCFragmentListener().onStartFileDownloadOnMobile();
        }

        // Posted to the UI thread, so the progress dialog is created asynchronously; later code
        // checks FileProgressDialog.instance for null before use.
        FileTransferUtil.getInstance().getHandler().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FileTransferUtil.getInstance().showPCFileDownloadDialog(FileTransferUtil.getInstance().getContext(), service, mSessionName, service.getSelectedAgentInfo().getStrMac());
            }
        });

        // Mode 371 uses no Socket; every other mode creates one and registers it under the session
        // name so closeTCPSocket can close it from elsewhere.
        if (param.isServerRelay() != 371)
        {
            socket = new Socket();
            service.putSocketMap(mSessionName, socket);
        }
        // Relay mode: connect to the fixed relay host and TCP port from UDP with a 120000 ms (2
        // minute) timeout, and wrap both directions in 256 KiB (262144 byte) buffers.
        if (param.isServerRelay() == 372)
        {
            InetSocketAddress addr = new InetSocketAddress(UDP.VALUE_OF_RELAYSERVER_HOST, UDP.VALUE_OF_RELAYSERVER_TCPPORT);
            try {
                socket.connect(addr, 120000);
                bos = new BufferedOutputStream(socket.getOutputStream(), 262144);
                bis = new BufferedInputStream(socket.getInputStream(), 262144);
            } catch (SocketTimeoutException e)  {
                socketTimeOutError();
                return;
            } catch (Exception e) {
                processSocketError();
                processThreadExit();
                service.closeTCPSocket(mSessionName);
                return;
            }
            // The relay must match this connection to the session name in param; if it cannot, the
            // job ends the same way as a failed connect.
            if (!TcpConnectUtil.getInstance().findSession(bis, bos, param.getSessionName())) {
                processSocketError();
                processThreadExit();
                service.closeTCPSocket(mSessionName);
                return;
            }
        }
        else if (param.isServerRelay() == 370)
        {
            try {
                InetSocketAddress addr = new InetSocketAddress(param.getHost(), param.getPort());
                socket.connect(addr, 120000);
                bos = new BufferedOutputStream(socket.getOutputStream(), 262144);
                bis = new BufferedInputStream(socket.getInputStream(), 262144);
            } catch (SocketTimeoutException e) {
                socketTimeOutError();
                return;
            } catch (Exception e) {
                processSocketError();
                processThreadExit();
                service.closeTCPSocket(mSessionName);
                return;
            }
        }
        else
        {
            // Any remaining mode (including 371) reuses the service's RUDP socket, initialising it
            // and its streams before wrapping them. If the service has none, bis and bos stay
            // null.
            try {
                if(service.getRudpSocket() != null) {
                    service.getRudpSocket().init();
                    service.getRudpSocket().initStream();
                    bos = new BufferedOutputStream(service.getRudpSocket().getOutputStream(), 262144);
                    bis = new BufferedInputStream(service.getRudpSocket().getInputStream(), 262144);
                }
            } catch (Exception e) {
                processSocketError();
                processThreadExit();
            }
        }

        // A 120000 ms read timeout on the TCP socket makes any stalled read throw
        // SocketTimeoutException, which the later catch blocks send to socketTimeOutError.
        if (param.isServerRelay() != 371)
        {
            try {
                socket.setSoTimeout(120000);//2분만에 패킷이 안들어 오면 에러처리
            } catch (Exception e) {
                processSocketError();
                processThreadExit();
                service.closeTCPSocket(mSessionName);
                return;
            }
        }

        // Resume mode is honoured only for UDP version 2 and above; older peers always get a plain
        // download.
        if(service.getSessionInformation().getUdpVersion() >= 2) {
            isForceJump = service.getSessionInformation().isAutoSending();
        }
        mac = service.getSelectedAgentInfo().getStrMac();
        revEmail = service.getSessionInformation().getEmail();

        // Filled in two phases: plain file items while the queue is drained, then parsed folder
        // listings once it is empty.
        listPCItem = new ArrayList<>();

        // Running totals of bytes and of non-folder items across the whole request; they feed the
        // dialog counters and the empty-request check.
        long nTotalSize = 0;
        int nItemCntNotFolder = 0;
        /* FileInfoList*/
        StringBuffer sb_Temp = new StringBuffer();

        try
        {
            /* 암호화 여부 수신 */
            byte[] bCrypt = new byte[1];
            {
                // The first byte from the peer carries the encryption flag: 1 means encrypted, any
                // other value means plain. A failed read ends the job before any item is
                // processed.
                bTcpRes = new TcpUtil().recv(bCrypt.length, bis, bCrypt);
                isCrypt = (bCrypt[0] == 1) ? true : false;
                if (!bTcpRes) {
                    throw new Exception();
                }
            }
        }
        catch (Exception e)
        {
            processSocketError();
            processThreadExit();
            return;
        }
        Log.d("KHY", "[FileReceiveJobRequestMobile] isCrypt : " + isCrypt);

        // Each pass polls one queue item: folders fetch their listings and files are appended.
        // When poll returns null, the whole download phase runs and the loop breaks.
        while (true)
        {
            FileInfoItem_PC itemPC = getqFileInfo().poll();
            if (itemPC ==null)  {
                // In resume mode the stored receive list, if present, replaces the counts
                // collected so far; for example, a stored list of three files of 10, 20 and 30
                // bytes gives a total of 60 and a count of 3.
                List<FileInfoItem_PC>  forceList = null;
                if(service.getSessionInformation().getUdpVersion() >= 2 && isForceJump) {
                    forceList = AutoSendingUtil.getInstance().getReceiveList(service, service.getSelectedAgentInfo().getStrMac());
                    if(forceList != null) {
                        nTotalSize = 0;
                        for (int i = 0; i < forceList.size(); i++) {
                            nTotalSize += forceList.get(i).get_Integer_FileSize();
                        }

                        nItemCntNotFolder = forceList.size();
                    }
                }
                // Final copies so the UI-thread Runnable can read the totals.
                final int finalFileCnt = nItemCntNotFolder;
                final long finalTotalSize = nTotalSize;
                FileTransferUtil.getInstance().getHandler().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (FileProgressDialog.instance != null && FileProgressDialog.instance.isShowing()) {
                            FileProgressDialog.instance.setInitCountValue(finalFileCnt, finalTotalSize, MyApplication.getInstance().getReceivedStorage(service), isForceJump);
                        }
                    }
                });

                // Nothing to download: the progress dialog is dismissed, an empty-folder dialog
                // replaces any one already showing, its OK button clears the running flag, and the
                // loop is left.
                if (nItemCntNotFolder == 0)
                {
                    FileTransferUtil.getInstance().getHandler().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //download progress 진행중인지 판별하여 종료한다.
                            if (FileProgressDialog.instance != null && FileProgressDialog.instance.isShowing()) {
                                FileProgressDialog.instance.dismiss();
                            }

                            View.OnClickListener leftListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (FileTransferUtil.getInstance().getDlg_Custom() != null) {
                                        FileTransferUtil.getInstance().getDlg_Custom().dismiss();
                                    }
                                    FileTransferUtil.getInstance().setRunning(false);
                                }
                            };
                            CustomDialog dlg_Custom = new CustomDialog(FileTransferUtil.getInstance().getContext(), service.getString(R.string.dialog_title_file_send), service.getString(R.string.Dialog_Fileview_EmptyFolderRequest), service.getString(R.string.Caption_Button_Ok), leftListener);

                            if (FileTransferUtil.getInstance().getDlg_Custom() != null) {
                                if (FileTransferUtil.getInstance().getDlg_Custom().isShowing()) {
                                    FileTransferUtil.getInstance().getDlg_Custom().dismiss();
                                }
                            }
                            dlg_Custom.show();
                            FileTransferUtil.getInstance().setDlg_Custom(dlg_Custom);
                        }
                    });
                    break;
                }

                long nTempTime = System.currentTimeMillis();
                Log.d("FolderTransfer","[job] filelist split START");
                // Each non-empty line of the listing text is "relativePath|size". A line that does
                // not split into exactly two parts on '|' is taken as a folder path and created
                // locally instead. For example, "docs\a.txt|120" gives relative path "docs/a.txt",
                // PC path strCurrentPath + "\docs/a.txt" and size "120".
                if(nItemCntNotFolder > 0)
                {
                    String[] strFileInfoItems = sb_Temp.toString().split("\n");
                    for (int j = 0; j < strFileInfoItems.length; j++)
                    {
                        String item = strFileInfoItems[j];
                        if(item.length() == 0)
                        {
                            continue;
                        }

                        // The regex "\\|" matches a literal pipe; a plain "|" would be an empty
                        // alternation in the regex.
                        String[] strFileInfoPair = item.split("\\|");
                        if (strFileInfoPair.length == 2)
                        {
                            FileInfoItem_PC pcItem = new FileInfoItem_PC();
                            // 역슬래시 경로 구분자를 슬래시로 변환한다.
                            String strRelativePath = strFileInfoPair[0];
                            // The regex "\\\\" matches one backslash, so every backslash becomes
                            // '/'.
                            strRelativePath = strRelativePath.replaceAll("\\\\", "/");
                            pcItem.setRelativePath(strRelativePath);
                            //strFileInfoPair[0]//-> 경로 + 이름명까지
                            if(strCurrentPath != null)
                            {
                                // The PC path joins the base folder with a backslash, while the
                                // relative part keeps the forward slashes produced above.
                                pcItem.setStr_FileAbsolutePath(strCurrentPath +    "\\" + strRelativePath);
                            }
                            else
                            {
                                pcItem.setStr_FileAbsolutePath(strRelativePath);
                            }
                            pcItem.setCheck(true);
                            pcItem.setDirectory(false);
                            pcItem.setStr_FileSize(strFileInfoPair[1]);
                            listPCItem.add(pcItem);
                        }
                        else
                        {
                            /**
                             * 모바일 내부에 Folder 생성
                             */
                            String strFolderPath = MyApplication.getInstance().getReceivedStorage(service) + File.separator + item;
                            // 역슬래시 경로 구분자를 슬래시로 변환한다.
                            strFolderPath = strFolderPath.replaceAll("\\\\", "/");
                            File fileFolderPath = new File(strFolderPath);
                            // Folders are created only when their canonical path stays inside
                            // received storage, so listing entries with ".." that lead outside the
                            // root are skipped.
                            if(!fileFolderPath.exists() && isInsideReceivedStorage(fileFolderPath)) {
                                mkdirs(service, fileFolderPath);
                            }
                        }
                    }
                }
                Log.d("FolderTransfer","[job] filelist split FINISH : " + (System.currentTimeMillis() - nTempTime) + " ms");

                // The cancel callback closes this job's streams, so reads and writes that use them
                // fail and reach the IOException handling below.
                FileTransferUtil.getInstance().setFileReceiveJobCallback(new FileReceiveJobCallback() {
                    @Override
                    public void cancelFileRecv() {
                        processSocketcancel();

                    }
                });

                // Resume replay: the first sendCount entries of the stored list are shown as done.
                // Each counts as a success unless its index equals the head of the stored failure
                // list, which is removed as it matches. For example, with sendCount 3 and failures
                // [1], items 0 and 2 succeed, item 1 fails, and nListIdx ends at 3. The replay
                // happens only while the dialog exists and is not canceled; otherwise nListIdx
                // stays at 0.
                if (service.getSessionInformation().getUdpVersion() >= 2)
                {
                    // 이어받기 시 이미 처리된 항목을 진행 상태에 반영한다.
                    if (listPCItem.size() > 0 && isForceJump && forceList != null) {
                        int sendCount = AutoSendingUtil.getInstance().getReceiveIdx(service, service.getSelectedAgentInfo().getStrMac());
                        List<Integer> alError = AutoSendingUtil.getInstance().getReceiveFailIdx(service, mac);
                        for (int i = 0; i < sendCount && i < forceList.size(); i++) {
                            FileInfoItem_PC item = forceList.get(i);
                            if (FileProgressDialog.instance != null && !FileProgressDialog.instance.isCanceled()) {
                                boolean isError = false;
                                if (alError != null && alError.size() > 0 && nListIdx == alError.get(0).intValue()) {
                                    isError = true;
                                    alError.remove(0);
                                }
                                nListIdx = i + 1;
                                FileProgressDialog.instance.setStartCountValue(service.getString(R.string.Cloud_Upload_Running));
                                if (!isError) {
                                    FileProgressDialog.instance.setSuccessedCountValue(item.getFileName());
                                    FileProgressDialog.instance.setDownLoadingCountValue(Long.parseLong(item.getStr_FileSize()));
                                } else {
                                    FileProgressDialog.instance.setFailedCountValue(item.getRelativePath(), service.getString(R.string.FileDialog_FileWriteFail));
                                }
                            }
                        }
                    }
                    // After the replay, the stored send list and PC receive index are cleared and
                    // the freshly built listPCItem becomes the stored receive list, so a later
                    // resume works from this list.
                    AutoSendingUtil.getInstance().setSendList(service, mac, null);
                    AutoSendingUtil.getInstance().removePCReceiveIdx(service, mac);
                    AutoSendingUtil.getInstance().setReceiveList(service, mac, listPCItem);
                }

                // Stored receive index; only the file at this index may continue a partial local
                // copy in the first resume branch below.
                int preSendCount = AutoSendingUtil.getInstance().getReceiveIdx(service, service.getSelectedAgentInfo().getStrMac());

                while (nListIdx < listPCItem.size())
                {
                    FileInfoItem_PC fileInfoPC = listPCItem.get(nListIdx);
                    Log.d("KHY", "[run] fileInfoPC.getFileName()" + fileInfoPC.getFileName());
                    if (FileProgressDialog.instance != null) {
                        if (!FileProgressDialog.instance.isCanceled()) {
                            // The dialog shows only the part after the last '/'; for example
                            // "docs/a.txt" becomes "a.txt".
                            String strName = fileInfoPC.getFileName();
                            String[] strNames = strName.split("/");
                            if (strNames.length >1) {
                                strName = strNames[strNames.length-1];
                            }
                            else {
                                strName = fileInfoPC.getFileName();
                            }
                            FileProgressDialog.instance.setStartCountValue(strName);
                            Log.d("KHY", "[run] DownloadDialog.instance setStartCountValue");
                        }
                    } else {
                        Log.d("KHY", "[run] DownloadDialog.instance is null");
                    }

                    // A new wrapper for each file; processStep1Send's result or
                    // setFileOutputStream puts the output stream into it.
                    fosWrapper = new FileOutputWrapper();

                    try
                    {
                        nSaveTime = System.currentTimeMillis();

                        DomainFileInfo domainFileInfoWrite = null;

                        String strRelativePath = fileInfoPC.getRelativePath();
                        // Local target is received storage + "/" + relative path. If it resolves
                        // outside storage, the IOException falls into the generic catch below,
                        // which ends the whole job.
                        String strMobileSavePath = MyApplication.getInstance().getReceivedStorage(service) + "/" + strRelativePath;
                        if (!isInsideReceivedStorage(new File(strMobileSavePath))) {
                            throw new IOException("Invalid save path");
                        }
                        // A recorded mapping for this PC path overrides the target, so a resumed
                        // file continues in the local file it was written to before.
                        if(service.getSessionInformation().getUdpVersion() >= 2 && AutoSendingUtil.getInstance().getRecvJump(service, service.getSelectedAgentInfo().getStrMac(), fileInfoPC.getStr_FileAbsolutePath()) != null) {
                            strMobileSavePath = AutoSendingUtil.getInstance().getRecvJump(service, service.getSelectedAgentInfo().getStrMac(), fileInfoPC.getStr_FileAbsolutePath());
                        }
                        File fileExistFile = new File(strMobileSavePath);
                        // File.length() returns 0 when the file does not exist, so the size
                        // comparisons below also work for new files.
                        long fileExistSize = fileExistFile.length();

                        if (!fileExistFile.getParentFile().exists()) {
                            DocumentUtil.mkdirs(service, fileExistFile.getParentFile());
                        }

                        // Resume case: resume mode is on, this file is the stored resume index, a
                        // mapping exists and the local copy is shorter. The offset sent is the
                        // existing length; for example, a 1000-byte remote file with 400 local
                        // bytes asks the peer to start at 400. The stream is then opened with the
                        // flag false.
                        if (isForceJump && preSendCount == nListIdx && AutoSendingUtil.getInstance().getRecvJump(service, service.getSelectedAgentInfo().getStrMac(), fileInfoPC.getStr_FileAbsolutePath()) != null && fileExistFile.exists() && fileExistSize < fileInfoPC.get_Integer_FileSize()) {
                            domainFileInfoWrite = processStep1Send(bos, fileInfoPC, strMobileSavePath, fileExistFile.length());
                            // A null result means the status sent was not 1 (space, permission or
                            // unknown error); the file is marked failed and skipped without
                            // reading any data for it.
                            if (domainFileInfoWrite == null) { processFileSaveRefused(); nListIdx++; continue; }
                            File file = domainFileInfoWrite.getFile();
                            if(!FileManager.getInstance().isExternelURI(service)) {
                                fosWrapper.setFos(DocumentUtil.getOutputStream(file, false));
                            }else {
                                fosWrapper.setFos(DocumentUtil.getOutputStream(service, file, false));
                            }
                        }
                        else if (fileExistFile.exists() && fileExistSize != 0 && fileExistSize < fileInfoPC.get_Integer_FileSize()) {
                            if (service.getPCTabFragmentListener() != null) {
                                 service.getPCTabFragmentListener().onFileAppendReceive(service, this, bos, fileExistFile, fileInfoPC, isForceJump);
                            }
                            else {
                                domainFileInfoWrite = processStep1Send(bos, fileInfoPC, strMobileSavePath, 0);
                                if (domainFileInfoWrite == null) { processFileSaveRefused(); nListIdx++; continue; }
                                File file = domainFileInfoWrite.getFile();
                                if(!FileManager.getInstance().isExternelURI(service)) {
                                    fosWrapper.setFos(DocumentUtil.getOutputStream(file, true));
                                }else {
                                    fosWrapper.setFos(DocumentUtil.getOutputStream(service, file, true));
                                }
                                if (service.getSessionInformation().getUdpVersion() >= 2) {
                                    AutoSendingUtil.getInstance().putRecvJump(service, service.getSelectedAgentInfo().getStrMac(), fileInfoPC.getStr_FileAbsolutePath(), file.getAbsolutePath());
                                }
                            }
                        }
                        else if (fileExistFile.exists() && fileExistSize == fileInfoPC.get_Integer_FileSize() && SharedPreferenceUtil.getInstance().getDuplication(FileTransferUtil.getInstance().getContext()) == SharedPreferenceUtil.EDuplication.JUMP.ordinal()) {
                            domainFileInfoWrite = processStep1Send(bos, fileInfoPC, strMobileSavePath, fileExistFile.length());
                            if (domainFileInfoWrite == null) { processFileSaveRefused(); nListIdx++; continue; }
                            File file = domainFileInfoWrite.getFile();
                            if(!FileManager.getInstance().isExternelURI(service)) {
                                fosWrapper.setFos(DocumentUtil.getOutputStream(file, false));
                            }else {
                                fosWrapper.setFos(DocumentUtil.getOutputStream(service, file, false));
                            }
                            FileProgressDialog.instance.addJumpCnt(file.getPath());
                        }
                        else {
                            // Any other case is a fresh download at offset 0; processStep1Send
                            // picks the save path from its rename result.
                            domainFileInfoWrite = processStep1Send(bos, fileInfoPC, strMobileSavePath, 0);
                            if (domainFileInfoWrite == null) { processFileSaveRefused(); nListIdx++; continue; }
                            File file = domainFileInfoWrite.getFile();
                            if(!FileManager.getInstance().isExternelURI(service)) {
                                fosWrapper.setFos(DocumentUtil.getOutputStream(file, false));
                            }else {
                                fosWrapper.setFos(DocumentUtil.getOutputStream(service, file, false));
                            }
                        }

                        Log.d("KHY", "[run] 200번 타입 성공 : " + (System.currentTimeMillis() - nSaveTime) + "ms");
                    }
                    catch (SocketTimeoutException e)
                    {
                        // A read timeout during setup closes the streams, asks the service to
                        // reconnect and ends run().
                        socketTimeOutError();
                        return;
                    }
                    catch (Exception e) {
                        Log.output("FileTransfer.txt", "IOException_004 : " + e.getLocalizedMessage());
                        Log.output("FileTransfer.txt", "IOException_004 : " + e.toString());
                        Log.d("KHY", "[run] 200번 타입 실패");
                        processSocketError();
                        processThreadExit();

                        return;
                    }

                    try {

                        Log.d("KHY", "[run] 파일 전송 시작");
                        nSaveTime = System.currentTimeMillis();

                        // Result codes from receiveFile as handled here: 1 and 4 go to
                        // processFileWriteError, 2 marks the file failed, 3 is success, and any
                        // other value only advances the index.
                        int nResult = -1;

                        // In relay mode 372 the per-file byte counter restarts at zero for each
                        // file; on success it is added to the overall total.
                        if (service.isServerRelay() == 372)
                        {
                            setTransferData(0);
                            Log.d("KHY", "[run] 파일 하나당 전송 패킷 량 초기화 : getTransferData() : "  + getTransferData());
                            Log.d("KHY", "[run] 파일 하나당 전송 패킷 량 초기화 : getTransferTotalData() : "  + getTransferTotalData());
                        }
                        // Receives the data for the file at nListIdx into the wrapper's stream,
                        // using the encryption flag read at the start.
                        nResult = receiveFile(nListIdx, this.fosWrapper, bis, true, isCrypt);
                        Log.d("KHY", "[run] receiveHoleFile: " + nResult);

                        Log.d("KHY", "[run] 파일 전송 끝 : " + (System.currentTimeMillis() - nSaveTime) + "ms");
                        if (nResult == 1)
                        {
                            processFileWriteError();
                        }
                        else if (nResult == 2)
                        {
                            if (FileProgressDialog.instance != null) {
                                if (listPCItem.get(nListIdx) != null) {
                                    File fileObj = new File(listPCItem.get(nListIdx).getStr_FileAbsolutePath());
                                    FileProgressDialog.instance.setFailedCountValue(fileObj.getAbsolutePath(), null);
                                }
                            }
                            if(service.getSessionInformation().getUdpVersion() >= 2)
                            {
                                // On newer peers the failed index is stored so a later resume
                                // replay shows this file as failed.
                                AutoSendingUtil.getInstance().putReceiveFailIdx(service,mac, nListIdx);
                            }
                        }
                        else if (nResult == 4)
                        {
                            processFileWriteError();
                        }
                        else if (nResult == 3)
                        {
                            if (strFilePathResult != null ) {
                                service.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + strFilePathResult)));
                            }
                            if (FileProgressDialog.instance != null)
                            {
                                if (!FileProgressDialog.instance.isCanceled()) {
                                    try {
                                        // Resume bookkeeping on newer peers: after the last file
                                        // the stored list is cleared, otherwise the next index is
                                        // stored. For example, with 5 files, finishing index 2
                                        // stores 3 and finishing index 4 clears the list, so an
                                        // interrupted session restarts at the first unfinished
                                        // file.
                                        if (service.getSessionInformation().getUdpVersion() >= 2) {
                                            FileProgressDialog.instance.setSuccessedCountValue(listPCItem.get(nListIdx).getFileName());
                                            if(nListIdx == listPCItem.size()-1) {
                                                AutoSendingUtil.getInstance().setReceiveList(service, mac, null);
                                            } else {
                                                AutoSendingUtil.getInstance().putReceiveIdx(service, mac, nListIdx+1);
                                            }
                                        }
                                        } catch (Exception e) {
                                            Log.output("FileTransfer.txt", "IOException_007 : " + e.getLocalizedMessage());
                                            Log.output("FileTransfer.txt", "IOException_007 : " + e.toString());
                                            FileProgressDialog.instance.setSuccessedCountValue(null);
                                        }
                                }
                            }

                            /**
                             * 전송된 패킷 량을 총합에 더한다.
                             */
                            addTransferTotalData(getTransferData());
                            Log.d("KHY", "[run] 파일 하나당 전송 패킷 량 초기화 : getTransferData() : "  + getTransferData());
                            Log.d("KHY", "[run] 파일 하나당 전송 패킷 량 초기화 : getTransferTotalData() : "  + getTransferTotalData());
                        }
                        // Advances for every result code, so one failed file does not stop the
                        // rest of the list.
                        nListIdx++;
                    }
                    catch (SocketTimeoutException e)
                    {
                        socketTimeOutError();
                        return;
                    }
                    catch (IOException e)
                    {
                        Log.output("FileTransfer.txt", "IOException_006 : " + e.getLocalizedMessage());
                        Log.output("FileTransfer.txt", "IOException_006 : " + e.toString());
                        Log.d("KHY", "[run] 파일 전송중 소켓 에러");
                        try {
                            fos.close();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        processSocketError();
                        processThreadExit();
                        return;
                    }
                } //end of while

                Log.e("KHY", "[FileReceiveJobRequestMobile]Loof를 탈출하자");
                // Finish is shown only while the dialog exists, was not canceled and the queue has
                // nothing left.
                if (FileProgressDialog.instance != null) {
                    if (!FileProgressDialog.instance.isCanceled())  {
                        if (getqFileInfo().isEmpty())  {
                            FileProgressDialog.instance.setFinishCountValue();
                        }
                    }
                }

                // Only mode 371 sends a single 0 byte after the last file; the socket-based modes
                // send nothing here.
                if ( (service.isServerRelay() == 371) && (bos != null)) {

                 /* 모바일 : 완료 T2 */
                    byte[] bFileComplite = new byte[1];
                    bFileComplite[0] = 0;
                    try
                    {
                        bos.write(bFileComplite, 0, bFileComplite.length);
                        bos.flush();
                    }
                    catch (SocketTimeoutException e)
                    {
                        socketTimeOutError();
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }

                }

                {
                    //소켓종료처리
                    service.closeTCPSocket(mSessionName);
                    processThreadExit();

                    Log.i("FileTransfer.txt", "[run_002] 파일전송 수행중 플래그 변경 시도 : FileReceiveJobRequestMobile.run()");
                }
                break;
            }

            // Folder request: a type byte, a 4-byte path length and the UTF-8 PC path are written,
            // each flushed. The reply is a type byte, a 4-byte big-endian file count, an 8-byte
            // total size and then pages of listing text.
            if(itemPC.isDirectory())
            {
                try
                {
                    byte[] bFileInfoType = new byte[1];
                    bFileInfoType[0]  = -113;
                    bos.write(bFileInfoType, 0, bFileInfoType.length);
                    bos.flush();
                    Log.d("FolderTransfer", "[send] TYPE_REQ_FILELIST_DATA_IN_TRANSFER byte : " + bFileInfoType.length);

                    String strPath = itemPC.getStr_FileAbsolutePath();
                    // The length sent is the UTF-8 byte count, not the character count; for
                    // example, a Hangul character takes 3 bytes.
                    byte[] bFileInfoBinData = strPath.getBytes("utf-8");
                    int nPathLen = bFileInfoBinData.length;

                    /* ABSOLUTE_PATH_BYTE_DATA_LENGTH */
                    byte[] bFileInfoBinDataLen = UnitTransfer.getInstance().intToByteArray(nPathLen);
                    bos.write(bFileInfoBinDataLen, 0, bFileInfoBinDataLen.length);
                    bos.flush();

                    Log.d("FolderTransfer", "[send] bFileInfoBinDataLen byte : " + bFileInfoBinDataLen.length);

                    /* ABSOLUTE_PATH_BYTE_DATA */
                    bos.write(bFileInfoBinData, 0, bFileInfoBinData.length);
                    bos.flush();
                    Log.d("FolderTransfer", "[send] bFileInfoBinData byte : " + bFileInfoBinData.length);

                    /* TYPE_PC_FILE_INFO_DATAS_IN_TRANSFER */
                    bFileInfoType = new byte[1];
                    // The reply type byte is read to keep the stream aligned; its value is not
                    // checked.
                    bTcpRes = new TcpUtil().recv(bFileInfoType.length, bis, bFileInfoType);
                    if (!bTcpRes) {
                        throw new Exception();
                    }
                    Log.d("FolderTransfer", "[read] bFileInfoType byte : " + bFileInfoType.length);

                    /* FILE_INFO_LENGTH */
                    byte[] bFileInfoTotalCnt = new byte[4];
                    bTcpRes = new TcpUtil().recv(bFileInfoTotalCnt.length, bis, bFileInfoTotalCnt);
                    if (!bTcpRes) {
                        throw new Exception();
                    }
                    int nFileInfoTotalCnt = UnitTransfer.getInstance().byteArrayToInt(bFileInfoTotalCnt, ByteOrder.BIG_ENDIAN);
                    // Counts and sizes add up across all folder items, so the dialog totals cover
                    // the whole request.
                    nItemCntNotFolder += nFileInfoTotalCnt;

                    Log.d("FolderTransfer", "[read] bFileInfoTotalCnt byte : " + bFileInfoTotalCnt.length);
                    Log.d("FolderTransfer", "[read] nFileInfoTotalCnt : " + nFileInfoTotalCnt);

                    byte[] bFileInfoTotalSize = new byte[8];
                    bTcpRes = new TcpUtil().recv(bFileInfoTotalSize.length, bis, bFileInfoTotalSize);
                    if (!bTcpRes) {
                        throw new Exception();
                    }
                    long nFileInfoTotalSize = UnitTransfer.getInstance().byteArraytoLong(bFileInfoTotalSize);
                    nTotalSize += nFileInfoTotalSize;
                    Log.d("FolderTransfer", "[read] bFileInfoTotalSize byte : " + bFileInfoTotalSize.length);
                    Log.d("FolderTransfer", "[read] nFileInfoTotalSize : " + nFileInfoTotalSize);

                    // A count of 0 is raised to 1 so that at least one page (possibly of zero
                    // length) is still read off the stream.
                    if(nFileInfoTotalCnt == 0){
                        nFileInfoTotalCnt += 1;
                    }

                    // Pages hold up to 100 entries, so the page count is the count divided by 100,
                    // rounded up: 250 gives 3, 100 gives 1, 0 (raised to 1) gives 1.
                    int nPageSize = 100;
                    int nRoofCnt = (int)(nFileInfoTotalCnt / nPageSize);
                    if(nFileInfoTotalCnt % nPageSize > 0){
                        nRoofCnt += 1;
                    }


                    for(int i = 0 ; i < nRoofCnt ; i++)
                    {
                        // Each page is a 4-byte big-endian length followed by that many UTF-8
                        // bytes. A zero length adds nothing. Pages are appended as received and
                        // split into lines only later.
                        byte[] bFileInfoBinDataLen1 = new byte[4];
                        bTcpRes = new TcpUtil().recv(bFileInfoBinDataLen1.length, bis, bFileInfoBinDataLen1);
                        if (!bTcpRes) {
                            throw new Exception();
                        }
                        int nFileInfoBinDataLen = UnitTransfer.getInstance().byteArrayToInt(bFileInfoBinDataLen1, ByteOrder.BIG_ENDIAN);
                        Log.d("FolderTransfer", "[read] bFileInfoBinDataLen byte : " + bFileInfoBinDataLen1.length);
                        Log.d("FolderTransfer", "[read] nFileInfoBinDataLen : " + nFileInfoBinDataLen);

                        if(nFileInfoBinDataLen > 0) {
                            byte[] bFileInfoBinData1= new byte[nFileInfoBinDataLen];
                            bTcpRes = new TcpUtil().recv(bFileInfoBinData1.length, bis, bFileInfoBinData1);
                            if (!bTcpRes) {
                                throw new Exception();
                            }
                            String strFileInfo = new String(bFileInfoBinData1, "utf-8");
                            Log.d("FolderTransfer", "[read] bFileInfoBinData byte : " + bFileInfoBinData1.length);
                            sb_Temp.append(strFileInfo);
                        }
                    }
                }
                catch(SocketTimeoutException e)
                {
                    socketTimeOutError();
                    break;
                }
                catch(Exception e)
                {
                    processSocketError();
                    processThreadExit();
                    break;
                }
            }
            else
            {
                // In resume mode a plain file item is kept as it is and its size is not added
                // here, because the total is recomputed from the stored list once the queue is
                // empty.
                if (isForceJump) {
                    listPCItem.add(itemPC);
                }
                else {
                    // Otherwise a copy is built with a slash-separated relative path and a PC path
                    // of strCurrentPath + "\" + relative path, and its size is added to the total.
                    FileInfoItem_PC pcItem = new FileInfoItem_PC();
                    // 역슬래시 경로 구분자를 슬래시로 변환한다.
                    String strRelativePath = itemPC.getFileName();
                    strRelativePath = strRelativePath.replaceAll("\\\\", "/");
                    pcItem.setRelativePath(strRelativePath);
                    pcItem.setFileName(itemPC.getFileName());

                    pcItem.setStr_FileAbsolutePath(strCurrentPath +    "\\" + strRelativePath);
                    pcItem.setStr_FileSize(itemPC.getStr_FileSize());
                    pcItem.setCheck(true);
                    pcItem.setDirectory(false);
                    pcItem.setFileName(itemPC.getFileName());
                    listPCItem.add(pcItem);
                    nTotalSize += pcItem.get_Integer_FileSize();
                }
                // Every plain file counts as an item, so a request with only files is not treated
                // as empty.
                nItemCntNotFolder++;
            }

        } // end of while
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The target must equal the
     * root or start with the root plus a separator; the separator stops a sibling such as "/root2"
     * from matching "/root". If canonicalisation fails, the answer is false, so callers reject the
     * path.
     */
    private boolean isInsideReceivedStorage(File file) {
        try {
            String strRoot = new File(MyApplication.getInstance().getReceivedStorage(service) + File.separator).getCanonicalPath();
            String strTarget = file.getCanonicalPath();
            return strTarget.equals(strRoot) || strTarget.startsWith(strRoot + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Timeout path: closes the file stream (errors are only printed), runs processSocketError,
     * then asks the service to reconnect. Unlike the other failure paths, it does not call
     * processThreadExit.
     */
    private void socketTimeOutError() {
        try {
            fos.close();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        processSocketError();
        service.reConnect();
    }

    /**
     * Closes and nulls both streams so later null checks see them as gone, closes the registered
     * socket except in mode 371, and clears the running flag. A canceled dialog then gets every
     * remaining list item from nListIdx marked with the no-network reason; otherwise the dialog is
     * set to auto-ready. Any exception in the dialog step, such as a missing dialog instance, is
     * swallowed.
     */
    public void processSocketError()
    {
        if (bos != null)
        {
            try {
                bos.close();
                Log.d("KHY", "[processSocketError] bos close");
            } catch (IOException e) {
                Log.e("FileTransfer.txt", "IOException_009 : " + e.getLocalizedMessage());
                e.printStackTrace();
                Log.d("KHY", "[processSocketError] bos close IOException");
            }
            bos = null;
        }

        if (bis != null)
        {
            try {
                bis.close();
                Log.d("KHY", "[processSocketError] bis close");
            } catch (IOException e) {
                Log.output("FileTransfer.txt", "IOException_010 : " + e.getLocalizedMessage());
                e.printStackTrace();
            }
            bis = null;
        }

        if (param.isServerRelay() != 371)
        {
            service.closeTCPSocket(mSessionName);
        }

        FileTransferUtil.getInstance().setRunning(false);
        Log.e("FileTransfer.txt", "[processSocketError] 파일전송 수행중 플래그 변경 시도 5: FileReceiveJobRequestMobile.processSocketError()");

        try {
        if (FileProgressDialog.instance.isCanceled())
        {
            while (nListIdx < listPCItem.size())
            {
                setDialogFileTransferCancel(FileTransferUtil.getInstance().getContext(), service, service.getString(R.string.FileDownloadDialog_FailReason_NoNetwork), listPCItem.get(nListIdx), true);
                {
                    nListIdx++;
                }
            }
        }
        else
        {
            FileProgressDialog.instance.setAutoReady(service);
        }
        } catch (Exception e) {
        }
    }

    /**
     * Cancel path used by the dialog callback: it only closes and nulls both streams. It does not
     * touch the socket map, the running flag or the dialog; the receive code that then fails on
     * the closed streams goes through its own handlers.
     */
    public void processSocketcancel()
    {
        Log.d("KHY", "[processSocketError] function");
        if (bos != null)
        {
            try {
                bos.close();
                Log.d("KHY", "[processSocketError] bos close");
            } catch (IOException e) {
                Log.output("FileTransfer.txt", "IOException_009 : " + e.getLocalizedMessage());
                Log.output("FileTransfer.txt", "IOException_009 : " + e.toString());
                e.printStackTrace();
                Log.d("KHY", "[processSocketError] bos close IOException");
            }
            bos = null;
        }

        if (bis != null)
        {
            try {
                bis.close();
                Log.d("KHY", "[processSocketError] bis close");
            } catch (IOException e) {
                Log.output("FileTransfer.txt", "IOException_010 : " + e.getLocalizedMessage());
                Log.output("FileTransfer.txt", "IOException_010 : " + e.toString());
                e.printStackTrace();
                Log.d("KHY", "[processSocketError] bis close IOException");
            }
            bis = null;
        }
    }

    /**
     * Closes and nulls both streams like processSocketError, closes the socket except in mode 371,
     * clears the running flag, and reports the file at nListIdx as canceled with the write-failure
     * reason.
     */
    public void processFileWriteError()
    {
        Log.d("KHY", "[processFileWriteError] function");
        if (bos != null)
        {
            Log.d("KHY", "[processFileWriteError] bos is not null");
            try {
                bos.close();
                Log.d("KHY", "[processFileWriteError] bos close");
            } catch (IOException e) {
                Log.output("FileTransfer.txt", "IOException_012 : " + e.getLocalizedMessage());
                Log.output("FileTransfer.txt", "IOException_012 : " + e.toString());
                Log.d("KHY", "[processFileWriteError] bos close IOException");
            }
            bos = null;
        }else{
            Log.d("KHY", "[processFileWriteError] bos is null");
        }

        if (bis != null)
        {
            Log.d("KHY", "[processFileWriteError] bis is not null");
            try {
                bis.close();
                Log.d("KHY", "[processFileWriteError] bis close");
            } catch (IOException e) {
                Log.d("KHY", "[processFileWriteError] bis close IOException");
                Log.output("FileTransfer.txt", "IOException_013 : " + e.getLocalizedMessage());
                Log.output("FileTransfer.txt", "IOException_013 : " + e.toString());
            }
            bis = null;
        }else{
            Log.d("KHY", "[processFileWriteError] bis is null");
        }

        if (param.isServerRelay() != 371)
        {
            service.closeTCPSocket(mSessionName);
        }

        FileTransferUtil.getInstance().setRunning(false);
        Log.output("FileTransfer.txt","[processFileWriteError] 파일전송 수행중 플래그 변경 시도 : FileReceiveJobRequestMobile.processFileWriteError()");

        setDialogFileTransferCancel(FileTransferUtil.getInstance().getContext(), service, service.getString(R.string.FileDialog_FileWriteFail), listPCItem.get(nListIdx), true);
    }

    /**
     * Records the refused file at nListIdx as failed in the dialog and, on newer peers, in the
     * stored failure indices; the caller advances nListIdx afterwards.
     */
    private void processFileSaveRefused()
    {
        if (FileProgressDialog.instance != null) {
            FileProgressDialog.instance.setFailedCountValue(new File(listPCItem.get(nListIdx).getStr_FileAbsolutePath()).getAbsolutePath(), null);
        }
        if (service.getSessionInformation().getUdpVersion() >= 2) {
            AutoSendingUtil.getInstance().putReceiveFailIdx(service, mac, nListIdx);
        }
    }



    /**
     * Decides whether the file can be saved and tells the peer. The path is NFC-normalised, a save
     * path is chosen (the given path when resuming, otherwise the rename result), the PC-to-local
     * mapping is recorded, and space and permission are checked. The reply is a type byte and a
     * status byte; only status 1 adds an 8-byte offset, a 4-byte path length and the UTF-8 PC
     * path. For example, a 10-byte path gives 1+1+8+4+10 = 24 bytes. Any other status sends 2
     * bytes and returns null.
     */
    public DomainFileInfo processStep1Send(java.io.BufferedOutputStream bos, FileInfoItem_PC fileInfoPC, String strMobileSavePath, long nFilePointer) throws IOException
    {
        Log.d("KHY", "[processStep1Send] function, nFilePointer:" + nFilePointer + ", !" + false);

        DomainFileInfo fileInfo = new DomainFileInfo();

        /**
         * NFD로 정규화된 경로는 NFC로 변환한다.
         */
        boolean isNeedNormalize = Normalizer.isNormalized(strMobileSavePath, Normalizer.Form.NFD);
        if ( isNeedNormalize ) {
            strMobileSavePath = Normalizer.normalize(strMobileSavePath, Normalizer.Form.NFC);
        }

        fileInfo.setStrFileSavePath(strMobileSavePath);
        fileInfo.setnFileSize(fileInfoPC.get_Integer_FileSize());
        Log.d("KHY", "[processStep1Send] strMobileSavePath : " + strMobileSavePath);
        Log.d("KHY", "[processStep1Send] fileInfoPC.get_Integer_FileSize() : " + fileInfoPC.get_Integer_FileSize());

        byte    nStatus = 1; //성공 시
        int     nSendPacketSize = 0;

        fileInfo.setnFilePointer(nFilePointer);

        String strMobileRenameSavePath;
        // With a non-zero offset the existing path must be kept so the data continues in the same
        // file; at offset 0 the rename result is used.
        if (nFilePointer > 0)
        {
            strMobileRenameSavePath = fileInfo.getStrFileSavePath();
        }
        else
        {
            strMobileRenameSavePath = fileInfo.getRenameFileSavePath();
        }
        // The mapping from PC path to local path lets a later resume find the file chosen here.
        if (service != null && service.getSelectedAgentInfo() != null && service.getSelectedAgentInfo().getStrMac() != null) {
            AutoSendingUtil.getInstance().putRecvJump(service, service.getSelectedAgentInfo().getStrMac(), fileInfoPC.getStr_FileAbsolutePath(), strMobileRenameSavePath);
        }
        // Bytes already present count as downloaded, so resumed progress starts at the offset.
        if (FileProgressDialog.instance != null && nFilePointer > 0 && !FileProgressDialog.instance.isCanceled()) {
            FileProgressDialog.instance.setDownLoadingCountValue(nFilePointer);
        }
        strFilePathResult = strMobileRenameSavePath;
        Log.d("KHY", "[processStep1Send] strMobileRenameSavePath : " + strMobileRenameSavePath);

        File            file            = null;
        file = new File(strMobileRenameSavePath);
        String          str_UpperSavePath               = null;
        str_UpperSavePath               = file.getParent();

        if (!file.getParentFile().exists()) {
            mkdirs(service, file.getParentFile());
        }

        // If the free-space query fails, availMemory stays 0, so any file with bytes remaining
        // gets status 2.
        long            availMemory                     = 0;

        try {
            if(SDMemoryChecker.getInstance().isExternalStorage(service, str_UpperSavePath)) {
                availMemory = SDMemoryChecker.getInstance().getExternalFreeMemory(service);
            } else {
                availMemory = SDMemoryChecker.getInstance().getInternalFreeMemory(service);
            }
        }
        catch (Exception e) {
            Log.output("FileTransfer.txt", "IOException_015 : " + e.getLocalizedMessage());
            Log.output("FileTransfer.txt", "IOException_015 : " + e.toString());
            availMemory = 0;
        }

        Log.d("KHY", "[processStep1Send] availMemory : " + availMemory);

        // Only the remaining bytes need space: size 1000, offset 400 and 500 free gives 600 > 500,
        // so status 2. An offset equal to the size needs 0 bytes and passes even with no space.
        if (fileInfo.getnFileSize()-nFilePointer > availMemory)
        {
            nStatus = 2; //공간부족
        }
        else if (!PermissionUtil.getInstance().isFileWritePermission(fileInfo.getStrFileSavePath()))
        {
            nStatus = 3; //권한에러
        }
        else
        {
            try {
                /**
                 * 현재 다운로드 중인 파일 경로를 갱신한다.
                 */
                if (FileTransfer.getStrCurrentDownloadFilePath() != null)
                {
                    setStrCurrentDownloadFilePath(file.getAbsolutePath());
                    Log.d("KHY", "[processStep1Send] will execute for save ExecutePath");
                }
                fileInfo.setFile(file);
            }
            catch (Exception e) {
                Log.d("KHY", "[processStep1Send] Unknown Error");
                nStatus = 4; //알 수 없는 에러
            }

        }

    /* TYPE_SAVE_AVAILABLE */
        byte[]	bType = new byte[1];
        bType[0] = -56;
        nSendPacketSize += bType.length;

        byte bStatus[] = new byte[1];
        bStatus[0] = nStatus;
        nSendPacketSize += bStatus.length;
        Log.d("KHY", "[processStep1Send] nStatus" + nStatus);
        // The offset is placed before the path length and path, even though the size sum adds them
        // in a different order; the total is the same.
        if (nStatus == 1)
        {

            String strPCPath = fileInfoPC.getStr_FileAbsolutePath();
            byte[] bPCPath = strPCPath.getBytes("utf-8");
            byte[] bPCPathLen = UnitTransfer.getInstance().intToByteArray(bPCPath.length);

            /* ABSOLUTE_PATH_BYTE_DATA_LENGTH */
            nSendPacketSize += bPCPathLen.length;

            /* ABSOLUTE_PATH_BYTE_DATA */
            nSendPacketSize += bPCPath.length;

            byte[] bFilePointer = UnitTransfer.getInstance().longtoByteArray(nFilePointer);
            nSendPacketSize += bFilePointer.length;

            ByteBuffer bSendPacket = ByteBuffer.allocate(nSendPacketSize);
            bSendPacket.put(bType);
            bSendPacket.put(bStatus);
            bSendPacket.put(bFilePointer);
            bSendPacket.put(bPCPathLen);
            bSendPacket.put(bPCPath);
            Log.d("KHY", "[processStep1Send] type : " + bType[0] +
                    ", send Packet : " + nSendPacketSize + ", nFilePointer length" + bFilePointer.length);

            bos.write(bSendPacket.array(), 0, nSendPacketSize);
            bos.flush();
            Log.d("KHY", "[processStep1Send] return");
        }
        else
        {
            ByteBuffer bSendPacket = ByteBuffer.allocate(nSendPacketSize);
            bSendPacket.put(bType);
            bSendPacket.put(bStatus);
            Log.d("KHY", "[processStep1Send] type : " + bType[0] +
                    ", send Packet : " + nSendPacketSize);

            bos.write(bSendPacket.array(), 0, nSendPacketSize);
            bos.flush();
            Log.d("KHY", "[processStep1Send] return null");
            fileInfo = null;

        }
        return fileInfo;
    }


    /**
     * Reads a type byte as unsigned (Java bytes are signed, so -55 becomes 201). Type 255 returns
     * -1 at once without reading further. Any other type reads 8 more bytes, which become the
     * return value only for type 201. Any other type, or a failed read, returns 0.
     */
    public long processStep2Receive(java.io.BufferedInputStream bis, FileInfoItem_PC fileInfoPC) throws IOException
    {
        long nFileCryptSize = 0;
        Log.d("KHY", "[processStep2Receive] function");

    /* 201 or 255 */
        byte[] bType = new byte[1];
        int nType = -1;
        byte[] bFileCryptSize = new byte[8];

        int nDesCnt = bType.length;
        bTcpRes = new TcpUtil().recv(nDesCnt, bis, bType);
        if (bTcpRes == true) {
            if (bType[0] < 0) {
                nType = bType[0] + 256;
            } else {
                nType = (int) bType[0];
            }

            if (nType == 255) {
                return -1;
            }

            nDesCnt = bFileCryptSize.length;
            bTcpRes = new TcpUtil().recv(nDesCnt, bis, bFileCryptSize);
            if (bTcpRes == true) {
                Log.d("KHY", "[processStep2Receive] nType : " + nType);
                if (nType == 201) {
                    nFileCryptSize = UnitTransfer.getInstance().byteArraytoLong(bFileCryptSize);
                    Log.d("KHY", "[processStep2Receive] nFileCryptSize : " + nFileCryptSize);
                    Log.d("KHY", "[processStep2Receive] return");
                }
            }
        }
        return nFileCryptSize;
    }


    /**
     * Clears the running flag and reports the dialog's success state to the listener. Exceptions,
     * such as from a missing dialog instance, are swallowed so the exit steps never throw.
     */
    private void processThreadExit()
    {
        try {
        FileTransferUtil.getInstance().setRunning(false);
            if (service.getWitPCFragmentListener() != null) {
                service.getWitPCFragmentListener().onFinishFileDownloadOnMobile((FileProgressDialog.instance.isSuccess()));
            }
        } catch (Exception e){
        }
    }

    public static Queue<FileInfoItem_PC> getqFileInfo() {
        return qFileInfo;
    }

    /**
     * Replaces the shared static queue for all instances; the constructor calls it with a new
     * list.
     */
    public static void setqFileInfo(Queue<FileInfoItem_PC> qFileInfo) {
        FileReceiveJobRequestMobile.qFileInfo = qFileInfo;
    }
}
