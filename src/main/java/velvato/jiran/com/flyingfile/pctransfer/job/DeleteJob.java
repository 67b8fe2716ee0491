/*
 * Serves one delete request from the PC side. It first opens a byte stream over a transport chosen
 * by param.isServerRelay(): 372 connects to the relay server and looks up a session, 371 reuses
 * the service's RUDP socket, and any other value connects directly to host and port. It then reads
 * a 4-byte length and a UTF-8, newline-separated path list and tries to delete each path. Entries
 * blocked by a storage restriction are retried through the document API when a default URI is
 * stored. Finally it writes a status byte, followed for partial results by a 4-byte length and the
 * newline-separated indexes of entries still present. The TCP socket is registered in the
 * service's map under mSessionName and closed through closeTCPSocket on every exit except the RUDP
 * path.
 */
package velvato.jiran.com.flyingfile.pctransfer.job;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import velvato.jiran.com.flyingfile.callback.WithAgentFragmentCallback;
import velvato.jiran.com.flyingfile.fileid.http.TcpUtil;
import velvato.jiran.com.flyingfile.model.DeleteJobDomain;
import velvato.jiran.com.flyingfile.model.FileItem;
import velvato.jiran.com.flyingfile.model.TcpConnectDomain;
import velvato.jiran.com.flyingfile.pctransfer.service.BackgroundService;
import velvato.jiran.com.flyingfile.pctransfer.udp.UDP;
import velvato.jiran.com.flyingfile.util.DocumentUtil;
import velvato.jiran.com.flyingfile.util.FileManager;
import velvato.jiran.com.flyingfile.util.Log;
import velvato.jiran.com.flyingfile.util.SharedPreferenceUtil;
import velvato.jiran.com.flyingfile.util.TcpConnectUtil;
import velvato.jiran.com.flyingfile.util.UnitTransfer;

public class DeleteJob implements Runnable {
    /**
     * Values of the reply's first byte. UNKNOWN wins over PERMISSION_DENY when both error counters
     * are nonzero, and SUCCESS_ALL is sent only when both are zero.
     */
    public static final int DELETE_FLAG_UNKNOWN = 0;
    public static final int DELETE_FLAG_SUCCESS_ALL = 1;
    public static final int DELETE_FLAG_PERMISSION_DENY = 2;

    /**
     * Static and may be null. When set, any path it contains is left untouched and its index is
     * listed in the reply as not deleted.
     */
    public static ArrayList<String> m_FileSendingItemList = null;

    private BackgroundService service;
    private TcpConnectDomain param;

    private WithAgentFragmentCallback mWithPCFragmentListener = null;
    private Socket socket = null;
    /**
     * Key under which the TCP socket is stored in the service's socket map and later closed. It
     * stays null on the RUDP path, where nothing is registered.
     */
    private String mSessionName;

    /**
     * Absolute path of the last list entry visited, reported to onDeleteFromPC.
     */
    String strLastFilePath;

    public DeleteJob(BackgroundService service, TcpConnectDomain param, WithAgentFragmentCallback listener) {
        this.service = service;
        this.param = param;
        this.mWithPCFragmentListener = listener;
    }

    @Override
    public synchronized void run() {
        socket = new Socket();
        BufferedOutputStream bos = null;
        BufferedInputStream bis = null;

        // For TCP transports, the request's session name is used when present; otherwise a random
        // UUID without dashes (32 hex characters) is used. The socket is registered before
        // connecting so that any failure below can close it by name.
        if (param.isServerRelay() != 371) {
            if (param.getStrSessionName() == null) {
                mSessionName = UUID.randomUUID().toString();
                mSessionName = mSessionName.replace("-", "");
            } else {
                mSessionName = param.getStrSessionName();
            }

            service.putSocketMap(mSessionName, socket);
        }


        // Relay mode: connect to the fixed relay host and TCP port with a 30 s timeout, then
        // findSession must succeed on the new streams before the request data is read.
        if (param.isServerRelay() == 372) {

            InetSocketAddress addr = new InetSocketAddress(UDP.VALUE_OF_RELAYSERVER_HOST, UDP.VALUE_OF_RELAYSERVER_TCPPORT);
            try {
                socket.connect(addr, 30000);
                bos = new BufferedOutputStream(socket.getOutputStream(), 262144);
                bis = new BufferedInputStream(socket.getInputStream(), 262144);
            } catch (Exception e) {
                service.closeTCPSocket(mSessionName);
                return;
            }

            boolean res = TcpConnectUtil.getInstance().findSession(bis, bos, param.getSessionName());
            // A failed session lookup closes the socket and ends the job without sending any
            // reply.
            if (socket == null || !res) {
                service.closeTCPSocket(mSessionName);
                return;
            }
        } else if (param.isServerRelay() == 371) {
            try {
                if (service.getRudpSocket() != null && !service.getRudpSocket().isClosed()) {
                    service.getRudpSocket().init();
                    service.getRudpSocket().initStream();
                    bos = new BufferedOutputStream(service.getRudpSocket().getOutputStream(), 262144);
                    bis = new BufferedInputStream(service.getRudpSocket().getInputStream(), 262144);
                }
            } catch (Exception e) {
                return;
            }

        } else {
            try {
                // Replaces the socket created at the top and re-registers it under the same name,
                // so the map holds the socket that actually connects.
                socket = new Socket();
                service.putSocketMap(mSessionName, socket);
                SocketAddress socketAddress = new InetSocketAddress(param.getHost(), param.getPort());
                socket.connect(socketAddress, 30000);
                bos = new BufferedOutputStream(socket.getOutputStream(), 262144);
                bis = new BufferedInputStream(socket.getInputStream(), 262144);
            } catch (IOException e) {
                service.closeTCPSocket(mSessionName);
                return;
            }
        }

        if (param.isServerRelay() != 371) {
            try {
                // A 30 s read timeout makes a stalled peer fail the recv calls below, which close
                // the socket and return.
                socket.setSoTimeout(30000);
            } catch (Exception e) {
                if(param.isServerRelay() != 371) {
                    service.closeTCPSocket(mSessionName);
                }
                return;
            }
        }

        Log.d("KHY", "DeleteJob -Start");

        int nFilelistLen;
        byte[] bFilelistLen = new byte[4];
        try {
            Log.d("KHY", "DeleteJob Recv -S");

            //---------------------------------------------------------------------------------------------
            // 삭제할 파일 리스트의 길이를 알려주는 데이터를 받는다. (4Byte)
            //---------------------------------------------------------------------------------------------
            if (!new TcpUtil().recv(bFilelistLen.length, bis, bFilelistLen))
                throw new Exception();
            // Byte order is whatever UnitTransfer.byteArrayToInt uses; the value sizes the list
            // buffer below exactly.
            nFilelistLen = UnitTransfer.getInstance().byteArrayToInt(bFilelistLen);
            Log.d("KHY", "nFilelistLen: " + nFilelistLen);
        } catch (Exception e) {
            if(param.isServerRelay() != 371) {
                service.closeTCPSocket(mSessionName);
            }
            return;
        }

        String strFilelist;
        // The size comes straight from the peer; the whole list must arrive before parsing starts.
        byte[] bFilelist = new byte[nFilelistLen];
        try {
            //---------------------------------------------------------------------------------------------
            // byte 값으로 들어오는 File List를 String형으로 변환시켜 온다.
            //---------------------------------------------------------------------------------------------
            if (!new TcpUtil().recv(bFilelist.length, bis, bFilelist))
                throw new Exception();
            strFilelist = new String(bFilelist, "utf-8");
            Log.d("KHY", "strFilelist: " + strFilelist);

        } catch (Exception e) {
            if(param.isServerRelay() != 371) {
                service.closeTCPSocket(mSessionName);
            }
            return;
        }

        //---------------------------------------------------------------------------------------------
        // 받아온 File List를 String Array형으로 변환시켜 준다.
        //---------------------------------------------------------------------------------------------
        ArrayList<DeleteJobDomain> arrayList_DeleteFileItem = stringToFileListStringArray2(strFilelist);

        //---------------------------------------------------------------------------------------------
        // 삭제될 파일리스트 Path들을 실질적으로 삭제하는 부분과 삭제 수신이 성공했으니, File 지울때의 결과와 결과파일 리스트를 준다.
        //---------------------------------------------------------------------------------------------
        StringBuffer sb_Result = new StringBuffer();
        int nUnknownErrorCnt = 0;
        int nPermssionErrorCnt = 0;
        int i = 0;
        List<DeleteJobDomain> failList = new ArrayList<DeleteJobDomain>();

        // Every entry either adds its index to sb_Result (not deleted), adds nothing (gone), or is
        // queued in failList for the document-API pass. Only deletions that lead to a count change
        // the status byte.
        for(i = 0; i < arrayList_DeleteFileItem.size(); i++) {
            String strPath = arrayList_DeleteFileItem.get(i).getStrPath();
            FileItem file = new FileItem(strPath);
            strLastFilePath = file.getAbsolutePath();

            // 전송 중인 삭제 인지 확인
            boolean isSending = (m_FileSendingItemList == null) ? false : m_FileSendingItemList.contains(strPath);
            if(isSending) {
                // An index is followed by "\n" unless it belongs to the last list entry, so the
                // text looks like "0\n2".
                if ((arrayList_DeleteFileItem.size() - 1) == i)
                    sb_Result.append(""+arrayList_DeleteFileItem.get(i).getnIdx());
                else
                    sb_Result.append("" + arrayList_DeleteFileItem.get(i).getnIdx() + "\n");

                continue;
            }

            try {
                int bDelResult = -1;
                // A path that does not exist adds nothing to the reply and counts as deleted.
                if (file.exists()) {
                    int nRes = 0;
                    // Directories marked as restricted by isExternelURI get RESTRICTION. Others
                    // are removed only when getDeleteFolderSize reports 0; non-empty ones become
                    // NONEMPTY, which is listed and counted as an unknown error.
                    if (file.isDirectory()) {
                        long size = DocumentUtil.getDeleteFolderSize(file);
                        boolean isRestriction = FileManager.getInstance().isExternelURI(service, file); // 최상위 폴더 인 경우.
                        if(isRestriction) {
                            nRes = FileItem.DELETE.RESTRICTION.ordinal();
                        } else {
                            if (size == 0) {
                                if (file.delete() || (file == null || !file.exists())) {
                                    nRes = FileItem.DELETE.SUCCESS.ordinal();
                                } else {
                                    nRes = FileItem.DELETE.FAIL.ordinal();
                                }
                            } else {
                                nRes = FileItem.DELETE.NONEMPTY.ordinal();
                            }
                        }
                    } else {
                        // For files, FileItem.delete(service) returns the DELETE ordinal directly.
                        nRes = file.delete(service);

                    }

                    if (nRes == FileItem.DELETE.SUCCESS.ordinal()) {
                        bDelResult = 1;
                    } else if (nRes == FileItem.DELETE.RESTRICTION.ordinal()) {
                        // A restriction with no stored default URI counts as a permission error.
                        // With a stored URI, the entry is queued for the document-API pass and
                        // nothing is appended yet.
                        if(SharedPreferenceUtil.getInstance().getMobileDefaultUri(service) == null) {
                            bDelResult = 0;
                            nPermssionErrorCnt++;
                        } else {
                            bDelResult = -1; // 재삭제 요청 필요
                            failList.add(arrayList_DeleteFileItem.get(i));
                        }
                    } else {
                        bDelResult = 0;
                        nUnknownErrorCnt++;
                    }

                    // A reported success whose file still exists is listed but increments no
                    // counter, so the status can still be SUCCESS_ALL.
                    if (bDelResult == 1) {
                        if (file.exists() == false) {
                            continue;
                        } else {
                            if ((arrayList_DeleteFileItem.size() - 1) == i)
                                sb_Result.append("" + arrayList_DeleteFileItem.get(i).getnIdx());
                            else
                                sb_Result.append("" + arrayList_DeleteFileItem.get(i).getnIdx() + "\n");
                        }
                    } else if (bDelResult == 0) {
                        if ((arrayList_DeleteFileItem.size() - 1) == i)
                            sb_Result.append("" + arrayList_DeleteFileItem.get(i).getnIdx());
                        else
                            sb_Result.append("" + arrayList_DeleteFileItem.get(i).getnIdx() + "\n");
                    }
                }
            } catch (Exception e) {
                // Any exception lists the entry without touching the counters.
                if ((arrayList_DeleteFileItem.size() - 1) == i)
                    sb_Result.append("" + arrayList_DeleteFileItem.get(i).getnIdx());
                else
                    sb_Result.append("" + arrayList_DeleteFileItem.get(i).getnIdx() + "\n");

                continue;
            }
        }
        // Retry pass through the document API, run only when a default URI is stored.
        if(SharedPreferenceUtil.getInstance().getMobileDefaultUri(service) != null) {
            HashMap<String, String> hash = new HashMap<String, String>();
            for(i = 0; i < failList.size(); i++) {
                String path = failList.get(i).getStrPath();
                // Strips the file name to get the parent folder, e.g. "/a/b/c.txt" becomes "/a/b".
                // Using the map keys removes duplicate parents, so each folder is scanned once.
                path = path.substring(0, path.lastIndexOf("/"));

                hash.put(path, path);
            }

            HashMap<String, Uri> alName = new HashMap<String, Uri>();
            for (String originalPath : hash.values()) {
                // The parent path relative to the card root (root "/x" and parent "/x/a" give
                // "/a") is used to collect child URIs into one shared alName map. Parents with no
                // card root are skipped.
                String defaultPath = DocumentUtil.getExtSdCardFolder(service, originalPath);

                if (defaultPath != null) {
                    DocumentUtil.getChildAllUri(service, originalPath.replace(defaultPath, ""), alName); // originalPath 에서 defaultPath를 "" 으로 변환
                }
            }

            for ( i = 0; i < failList.size(); i++) {
                FileItem file = new FileItem(failList.get(i).getStrPath());
                FileItem.DELETE nRes = DocumentUtil.documentDelete(service, file, alName);
                boolean bDelResult = false;

                try {
                    // A null result counts as a permission error, and any other non-success counts
                    // as an unknown error; both are listed.
                    if (nRes != null && nRes == FileItem.DELETE.SUCCESS) {
                        bDelResult = true;
                    } else if(nRes != null) {
                        bDelResult = false;
                        nUnknownErrorCnt++;
                    } else {
                        bDelResult = false;
                        nPermssionErrorCnt++;
                    }

                    if (bDelResult) {
                        if (file.exists() == false) {
                            continue;
                        } else {
                            if ((arrayList_DeleteFileItem.size() - 1) == i)
                                sb_Result.append("" + failList.get(i).getnIdx());
                            else
                                sb_Result.append("" + failList.get(i).getnIdx() + "\n");
                        }
                    } else {
                        if ((failList.size() - 1) == i)
                            sb_Result.append("" + failList.get(i).getnIdx());
                        else
                            sb_Result.append("" + failList.get(i).getnIdx() + "\n");
                    }
                } catch (Exception e) {
                    if ((failList.size() - 1) == i)
                        sb_Result.append("" + failList.get(i).getnIdx());
                    else
                        sb_Result.append("" + failList.get(i).getnIdx() + "\n");

                    continue;
                }
            }

        }
        // Only the last visited path is reported, and callback exceptions are ignored so the reply
        // is still sent.
        if (mWithPCFragmentListener != null) {
            try {
                mWithPCFragmentListener.onDeleteFromPC(strLastFilePath);
            } catch (Exception e) {
            }
        }

        if (sb_Result.length() == 0L) {
            sb_Result.append("");
        }

        try {
            byte[] b_DeleteResultList = sb_Result.toString().getBytes("utf-8");
            byte[] b_DeleteResultListLen = UnitTransfer.getInstance().intToByteArray(b_DeleteResultList.length);
            byte[] bStatus = new byte[1];

            // Example: one NONEMPTY folder and one permission error give status UNKNOWN.
            if (nUnknownErrorCnt > 0) {
                bStatus[0] = (byte) DELETE_FLAG_UNKNOWN;
            } else if (nPermssionErrorCnt > 0) {
                bStatus[0] = (byte) DELETE_FLAG_PERMISSION_DENY;
            } else {
                bStatus[0] = (byte) DELETE_FLAG_SUCCESS_ALL;
            }


            int capacity;
            ByteBuffer byteBuffer;

            // On full success the reply is a single byte and any listed indexes are dropped.
            // Otherwise, with entries 0 and 2 failing out of 3, the text "0\n2" is 3 bytes, so the
            // reply is 1 + 4 + 3 = 8 bytes.
            if(bStatus[0] == (byte)DELETE_FLAG_SUCCESS_ALL) {
                capacity = bStatus.length;
                byteBuffer = ByteBuffer.allocate(capacity);

                byteBuffer.put(bStatus);
            } else {
                capacity = b_DeleteResultList.length + b_DeleteResultListLen.length+bStatus.length;
                byteBuffer = ByteBuffer.allocate(capacity);

                byteBuffer.put(bStatus);
                byteBuffer.put(b_DeleteResultListLen);
                byteBuffer.put(b_DeleteResultList);
            }

            // A write failure is ignored; the socket is closed below in either case.
            bos.write(byteBuffer.array(), 0, byteBuffer.array().length);
            bos.flush();

        } catch (IOException e) {

        }
        service.closeTCPSocket(mSessionName);

    }

    /**
     * String.split drops trailing empty strings, and an empty input yields one empty element.
     */
    public ArrayList<String> stringToFileListStringArray(String str) {
        ArrayList<String> result = new ArrayList<String>();
        String str_FilePathList = str;

        String[] arr_FilePathList = str_FilePathList.split("\n");

        for (int i = 0; i < arr_FilePathList.length; i++) {
            result.add(arr_FilePathList[i]);
        }

        return result;
    }


    /**
     * Same split as above, but each path is paired with its position as nIdx. For "p\nq\n" this
     * gives p at index 0 and q at index 1.
     */
    public ArrayList<DeleteJobDomain> stringToFileListStringArray2(String str) {
        ArrayList<DeleteJobDomain> result = new ArrayList<DeleteJobDomain>();
        String str_FilePathList = str;

        String[] arr_FilePathList = str_FilePathList.split("\n");

        for (int i = 0; i < arr_FilePathList.length; i++) {
            DeleteJobDomain item = new DeleteJobDomain();
            item.setnIdx(i);
            item.setStrPath(arr_FilePathList[i]);

            result.add(item);
        }

        return result;
    }
}
