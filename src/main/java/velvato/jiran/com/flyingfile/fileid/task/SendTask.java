/*
 * Sends a list of files for one transfer on a background AsyncTask. If no host is given, it writes
 * them straight to a socket that is already connected. Otherwise it sends them as one multipart
 * HTTP POST to a path built from the host and fileid. Both paths resume each file from a byte
 * offset in a skip map and count files the receiver already holds in full in jumpCnt. Byte counts
 * become Progress objects, which onProgressUpdate hands by flag to the SendTaskListener on the UI
 * thread. The socket, skip string and crypt flag must be set before execute, because
 * doInBackground reads them; the progress callbacks share the size counters below with
 * doInBackground.
 */
package velvato.jiran.com.flyingfile.fileid.task;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import velvato.jiran.com.flyingfile.callback.OnReadListener;
import velvato.jiran.com.flyingfile.callback.ProgressListener;
import velvato.jiran.com.flyingfile.callback.SendTaskListener;
import velvato.jiran.com.flyingfile.custom.Crypt;
import velvato.jiran.com.flyingfile.custom.ProgressHttpEntityWrapper;
import velvato.jiran.com.flyingfile.custom.ProgressOutputStream;
import velvato.jiran.com.flyingfile.dialog.FileStorageTransfer;
import velvato.jiran.com.flyingfile.model.FileItem;
import velvato.jiran.com.flyingfile.model.FileidDel_RealtimeTaskParams;
import velvato.jiran.com.flyingfile.model.Progress;
import velvato.jiran.com.flyingfile.model.SendRealtimeParams;
import velvato.jiran.com.flyingfile.model.SendRealtimeResult;
import velvato.jiran.com.flyingfile.util.LanguageUtil;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * 
 * 파일을 보내기 위한 AsyncTask Class 입니다.
 * 
 */

@SuppressLint("NewApi")
public class SendTask extends AsyncTask<SendRealtimeParams, Progress, SendRealtimeResult> implements ProgressListener,
        OnReadListener {

    /**
     * Flags carried by Progress.getFlag() and switched on in onProgressUpdate; each one selects a
     * single SendTaskListener callback.
     */
    public static final int FLAG_START = 50;
    public static final int FLAG_PROGRESS = 100;
    public static final int FLAG_FINISH = 200;
    public static final int FLAG_ERROR = 300;
    public static final int FLAG_ONEFILE_COMPLETE = 400;
    public static final int FLAG_LOG = 500;

    private SendTaskListener listener = null;

    /**
     * Bytes of files the HTTP path has finished, added up in started from m_TempSentSize;
     * transferred adds the two to get HTTP progress.
     */
    private long m_SentSize = 0;
    /**
     * Latest per-file count from transferred; each call replaces it rather than adding to it.
     */
    private long m_TempSentSize = 0;
    /**
     * Running byte total shown to the listener; onStart and onRead add to it, while transferred
     * overwrites it.
     */
    private long m_ProgressSize = 0;
    /**
     * Sum of the skip offsets of files already processed, i.e. bytes the receiver already holds;
     * in socket mode transferred adds it to the per-file count.
     */
    private long jumpSize = 0;
    private String m_CurrentSendFile = null;
    private int m_idx = 0;
    private long m_TotalSize = 0;
    /**
     * Number of files whose skip offset equals their length, so nothing of them is sent; passed to
     * onSendFinish and onSendError.
     */
    private int jumpCnt=0;
    /**
     * Per-file resume offsets for the HTTP path and onRead, keyed by file index and taken from
     * SendRealtimeParams.
     */
    private Map<Integer, Long> skipList = null;
    private String fileid = null;
    private Socket socket = null;
    /**
     * True on the socket path; it selects the progress formula in transferred and stops started
     * and transferred from shutting down the HTTP client.
     */
    private boolean isTcpConnect=false;
    /**
     * Socket-path resume offsets parsed from SkipfileList by getSkipIndex; stays null when that
     * string is empty.
     */
    Map<Integer, Long> tcpSkipList = null;
    long tcpFilePointer = 0;
    /**
     * Running sum of socket-path skip offsets, used only in the progress published for fully
     * skipped files.
     */
    long showFilePointer = 0;
    /**
     * Index of the file the HTTP upload is currently in; the entity progress callback advances it
     * and passes it to onRead.
     */
    int sendingPosition = 0;
    /**
     * Bytes the HTTP entity has reported written so far, compared against the cumulative sizes in
     * fileSize.
     */
    long sendingData = 0;

    private PackageManager packageManager = null;       // 패키지메니저

    /**
     * 생성자
     * @param listener
     * @param packageManager
     */
    public SendTask(SendTaskListener listener, PackageManager packageManager) {
        this.listener = listener;
        this.packageManager = packageManager;
    }

    /**
     * fileid를 돌려줍니다.
     * @return
     */
    public String getFileid() {
        return fileid;
    }

    /**
     * fileid을 대입합니다.
     * @param strFileid
     */
    public void setFileid(String strFileid) {
        fileid = strFileid;
    }

    /**
     * 소켓을 대입합니다.
     * @param socket
     */
    public void setSocket(Socket socket) {
        this.socket = socket;
    }

    public String getSkipfileList() {
        return SkipfileList;
    }

    /**
     * Expects index:offset pairs joined by '|', e.g. "0:1024|2:500"; see getSkipIndex. Only the
     * socket path reads it.
     */
    public void setSkipfileList(String skipfileList) {
        SkipfileList = skipfileList;
    }
    private boolean isDirect;

    /**
     * Empty by default, which isNullorEmpty treats as having no skip data.
     */
    private String SkipfileList = "";
    private List<FileItem> filelist;
    /**
     * Created for each HTTP send in doInBackground; null on the socket path, so shutdownSession
     * does nothing there.
     */
    private DefaultHttpClient client;
    private boolean isCrypt=false;

    /**
     * 암호화 여부
     * @param crypt
     */
    public void setCrypt(boolean crypt) {
        isCrypt = crypt;
        System.out.println("setcrypt" + isCrypt);
    }

    private boolean isDel = false;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    /**
     * 전송 종료
     * 직접 전송 여부와 전송한 데이터 양을 리스너에 건네줍니다.
     * @param result
     */
    @Override
    protected void onPostExecute(SendRealtimeResult result) {
        // Reports whether the socket path was used, and logData, the byte count gathered by the
        // socket read loop or by onRead.
        listener.onServerLog(isDirect, logData);
        super.onPostExecute(result);
    }


    @Override
    protected void onProgressUpdate(Progress... values) {
        // Only the first Progress is handled, since every publishProgress call here passes exactly
        // one.
        Progress progress = values[0];
        int nFlag = progress.getFlag();

        if (listener != null) {
            switch (nFlag) {
                case FLAG_START:
                    listener.onSendRequest(progress.getTotal());
                    break;

                case FLAG_PROGRESS:
                    listener.onSendProgress(progress.getIdx(), progress.getProgress(),
                            progress.getTotal(), progress.getTarget());
                    break;

                // Finish and error both clear the shared transfer-in-use flag that doInBackground
                // sets at its start.
                case FLAG_FINISH:
                    listener.onSendFinish(jumpCnt);
                    FileStorageTransfer.getInstance().setUseFileTransfer(false);
                    break;

                case FLAG_ERROR:
                    listener.onSendError(jumpCnt);
                    FileStorageTransfer.getInstance().setUseFileTransfer(false);
                    break;

                // Falls through to default, which only breaks.
                case FLAG_ONEFILE_COMPLETE:
                    listener.onOneFileComplete(progress.getIdx(), progress.getProgress(),
                            progress.getTotal(), progress.getTarget());
                default:
                    break;
            }
        }
        super.onProgressUpdate(values);
    }

    /**
     * Clear the current transmission information on a file basis.
     * @param lang
     * @param strFileid
     */
    private void clearFileID(LanguageUtil.Language lang, String strFileid) {
        // Deletes the fileid for the socket path with a 262144-byte buffer and no listener, so the
        // result of the deletion is not observed.
        FileidDel_RealtimeTaskParams param = new FileidDel_RealtimeTaskParams(strFileid, lang);
        param.setnBufsize(262144);
        FileidDel_RealtimeTask fileidDelTask = new FileidDel_RealtimeTask(null);
        // From API 11 on, plain execute runs AsyncTasks one after another; because this call comes
        // from inside a running task, the thread pool lets the deletion run now rather than after
        // this task ends.
        if (Build.VERSION.SDK_INT >= 11) {
            fileidDelTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
        } else {
            fileidDelTask.execute(param);
        }
    }

    /**
     * httpClient 을 종료해 줍니다.
     */
    public void shutdownSession() {
        // Does nothing until the HTTP path has created client.
        if (client != null) {
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Bytes counted as sent: full buffer reads in the socket loop, and every onRead chunk on the
     * HTTP path; passed to onServerLog.
     */
    long logData = 0;


    /**
     * 전송하는 부분입니다.
     * 호스트가 없으면 소켓으로 직접, 호스트가 있으면 서버로 HTTP 전송합니다.
     * @param params
     * @return
     */
    @Override
    protected SendRealtimeResult doInBackground(SendRealtimeParams... params) {

        // Stays marked in use for the whole transfer; FLAG_FINISH and FLAG_ERROR clear it in
        // onProgressUpdate.
        FileStorageTransfer.getInstance().setUseFileTransfer(true);
        String strFileid = params[0].getFileid();
        fileid = strFileid;
        LanguageUtil.Language lang = params[0].getLang();
        filelist = params[0].getFilelist();
        String host = params[0].getHost();
        String strUrl = null;
        m_TotalSize = params[0].getTotalsize();
        skipList = params[0].getSkipList();
        SendRealtimeResult result = null;

        Log.d("KHY", "SendTask host: " + host);

        // 호스트가 없으면 소켓으로 직접 전송
        if (isNullorEmpty(host)) {
            // The socket path clears the fileid first, and the deletion runs alongside the send.
            clearFileID(lang, fileid);
            isDirect = true;
            isTcpConnect = true;

            // Without a socket, the method only logs and returns null.
            if(socket ==  null) {
                Log.d("KHY", "ㅜㅜ 소캣이 널이다 ㅜㅜ");
            } else {
                Log.d("KHY", "아싸 소캣 살아 있다...");
                FileInputStream fis = null;
                Progress progres=new Progress();

                // FLAG_START carries the total size so the listener can set up its progress before
                // any bytes go out.
                progres.setFlag(FLAG_START);
                progres.setTotal(m_TotalSize);
                publishProgress(progres);
                try {
                    OutputStream rawOutStream = socket.getOutputStream();
                    // Wraps the socket stream with this task as its ProgressListener; bos.setFile
                    // names the file being counted.
                    ProgressOutputStream bos = new ProgressOutputStream(rawOutStream, this);

                 // Offsets come from SkipfileList, not from the skipList in params; a malformed
                 // entry throws here and ends in FLAG_ERROR.
                 if(!isNullorEmpty(SkipfileList)) tcpSkipList = getSkipIndex(SkipfileList);
                 for(int i=0;i<filelist.size();i++) {
                     Log.e("KHY", "루프 진입...: ");
                     bos.setFile(filelist.get(i));
                     fis = new FileInputStream(filelist.get(i));
                     // A new 262144-byte buffer is made for each file.
                     final byte[] bBuf = new byte[262144];
                     int nFileReadSize = 0;

                     try {
                         tcpFilePointer = 0;
                         // A file with no entry starts at offset 0, and any failure while reading
                         // the map also falls back to 0.
                         if(tcpSkipList != null && tcpSkipList.get(i) != null ) {
                             tcpFilePointer = tcpSkipList.get(i).longValue();
                             showFilePointer += tcpFilePointer;
                         }
                         Log.e("KHY", "tcpFilePointer: " + tcpFilePointer);
                     } catch (Exception e) {
                         e.printStackTrace();
                         tcpFilePointer = 0;
                     }

                     // Skips the bytes the receiver already has. If the offset equals the file
                     // length, jumpCnt grows, FLAG_ONEFILE_COMPLETE is published, and the read
                     // loop below hits end of file at once and sends nothing.
                     if(tcpFilePointer > 0){
                         fis.skip(tcpFilePointer);
                         if (filelist.get(i).length() == tcpFilePointer) {
                             jumpCnt++;
                             Progress progress = new Progress();
                             progress.setFlag(FLAG_ONEFILE_COMPLETE);
                             progress.setIdx(m_idx);
                             progress.setTarget(m_CurrentSendFile);
                             progress.setTotal(m_TotalSize);
                             progress.setProgress(showFilePointer + m_TempSentSize);
                             publishProgress(progress);
                         }
                         // jumpSize accumulates the offsets; e.g. files resumed at 1024 and 500
                         // give 1524, which transferred adds to the per-file count.
                         jumpSize += tcpFilePointer;
                     }

                     // Display name; for APK files the app label found below replaces it.
                     m_CurrentSendFile = filelist.get(i).getName();

                     // Setting sourceDir and publicSourceDir to the archive path lets loadLabel
                     // read the label from the APK file itself; newlines are dropped and .apk is
                     // appended, e.g. label My App gives My App.apk.
                     if (filelist.get(i).getAbsolutePath().toLowerCase().endsWith(".apk")) {     // APK 파일일경우 앱 이름으로 표시
                         PackageInfo packageInfo = packageManager.getPackageArchiveInfo(filelist.get(i).getAbsolutePath(),
                                 PackageManager.GET_ACTIVITIES);
                         if (packageInfo != null) {
                             ApplicationInfo appInfo = packageInfo.applicationInfo;
                             if (Build.VERSION.SDK_INT >= 8) {
                                 appInfo.sourceDir = filelist.get(i).getAbsolutePath();
                                 appInfo.publicSourceDir = filelist.get(i).getAbsolutePath();
                             }
                             CharSequence appName = packageInfo.applicationInfo.loadLabel(packageManager);
                             m_CurrentSendFile = appName.toString().replace("\n", "") + ".apk";
                         }
                     }


                     System.out.println("setcryptvv" + isCrypt);
                     // Each chunk is written and flushed. A read shorter than the buffer ends the
                     // loop after writing, so a 600000-byte file reads 262144, 262144 and 75712,
                     // and only the first two add to logData. End of file (-1) also ends the loop.
                     while ((nFileReadSize = fis.read(bBuf, 0, bBuf.length)) >= 0) {
                         // With crypt on, a new Crypt encrypts the whole buffer for each chunk,
                         // and only the first nFileReadSize bytes are written.
                         if(isCrypt) {
                             Crypt rc4 = new Crypt();
                             byte[] encrypted = rc4.encrypt(bBuf);
                             bos.write(encrypted, 0, nFileReadSize);
                         }
                         else bos.write(bBuf, 0, nFileReadSize);
                         bos.flush();

                         if(nFileReadSize < 262144) break;
                         if (nFileReadSize != 0) {
                             logData += nFileReadSize;
                         }
                     }
                     fis.close();
                     // m_idx counts the files done on the socket path and tags later progress.
                     m_idx++;
                 }

                    Log.e("KHY", "루프를 탈출했다...: " + m_ProgressSize +  " totalSize = " + m_TotalSize);
                    // After the last file, FLAG_FINISH reports m_ProgressSize, the value
                    // transferred set last.
                    Progress progress = new Progress();
                    progress.setFlag(FLAG_FINISH);
                    progress.setIdx(m_idx);
                    progress.setTarget(m_CurrentSendFile);
                    progress.setTotal(m_TotalSize);
                    progress.setProgress(m_ProgressSize);
                    publishProgress(progress);

                } catch(Exception e) {
                    e.printStackTrace();
                    // Closes the current file, then publishes FLAG_ERROR with no sizes.
                    if (fis != null) try { fis.close(); } catch (Exception e2) { }
                    progres=new Progress();
                    progres.setFlag(FLAG_ERROR);
                    publishProgress(progres);
                }
            }
        } else {
            isDirect = false;

            // HTTP path: one multipart POST carries every file not yet fully received, all under
            // the part name "file".
            strUrl = String.format("http://%s/send/%s", host, strFileid);
            client = new DefaultHttpClient();
            HttpPost post = new HttpPost(strUrl);

            Progress progres=new Progress();
            progres.setFlag(FLAG_START);
            progres.setTotal(m_TotalSize);
            publishProgress(progres);

            try {
                // fileSize[i] is the cumulative number of bytes to send up to and including file
                // i. E.g. sizes 100 and 200 with skipList {0:40}: file 0 sends 60 bytes, so
                // fileSize = [60, 260] and jumpSize = 40.
                final ArrayList<Long> fileSize = new ArrayList<Long>();
                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                long overlapSize = 0;

                // 리스트에 파일 엔트리 추가함. 이미 다 받은 파일은 패스해버림.
                for (int i = 0; i < filelist.size(); i++) {
                    File file = filelist.get(i);

                    long filePointer = 0;
                    try {
                        // A missing entry, or a null skipList, throws while unboxing; the catch
                        // keeps the offset at 0.
                        filePointer = skipList.get(i);
                    } catch (Exception e) {
                    }

                    if (filePointer != 0) {
                        overlapSize += file.length() - filePointer;
                        jumpSize += filePointer;

                        // A fully received file adds no part and no bytes, so its fileSize entry
                        // repeats the previous total.
                        if (filePointer == file.length()) {    // 어차피 다 받은거니 같은 사이즈다. 패스한다.
                            jumpCnt++;
                        } else { // 파일을 스킵테서 스킵걸린다.
                            // The stream is opened at the offset and handed to the builder as the
                            // body of the part.
                            FileInputStream fis = new FileInputStream(file);
                            fis.skip(filePointer);
                            builder.addBinaryBody("file", fis);
                        }
                        fileSize.add(overlapSize);
                    } else {                                    // 스킵포인트가 없다. 그냥 끝까지 받아라!
                        builder.addPart("file", new FileBody(file));
                        overlapSize += file.length();
                        fileSize.add(overlapSize);
                    }
                }

                // Called with byte counts as the entity is written. Starting at sendingPosition,
                // it finds the first file whose cumulative size exceeds sendingData; with fileSize
                // [60, 260], sendingData 80 gives position 1. Fully received files move
                // sendingPosition past themselves, and the chunk goes to onRead.
                ProgressHttpEntityWrapper.ProgressCallback progressCallback = new ProgressHttpEntityWrapper.ProgressCallback() {
                    @Override
                    public void progress(final long num) {
                        sendingData += num;

                        for (int i = sendingPosition; i < fileSize.size(); i++) {
                            try {
                                Long skippoint = skipList.get(i);
                                if (skipList != null && skippoint != null && filelist.get(i).length() == skippoint.longValue()) {
                                    if (sendingPosition < fileSize.size() - 1) sendingPosition++;
                                }
                            } catch (Exception e) {
                            }

                            if (sendingData < fileSize.get(i)) {
                                sendingPosition = i;
                                break;
                            }
                        }

                        File file = filelist.get(sendingPosition);

                        onRead(file, sendingPosition, num);
                    }
                };

                post.setEntity(new ProgressHttpEntityWrapper(builder.build(), progressCallback));
                // Blocks until the whole body is sent and the response arrives.
                HttpResponse response = client.execute(post);

                // The body is read into a string before the connection manager is shut down below.
                String result0 = EntityUtils.toString(response.getEntity());
                JSONParser parser = new JSONParser();
                JSONObject resultJson = (JSONObject) parser.parse(result0);

                boolean bReuslt = false;

                try {
                    if (client != null) {
                        client.getConnectionManager().shutdown();
                    }
                } catch (Exception e) {
                }

                try {
                    // Success needs a Result field equal to "Success"; a missing or non-string
                    // field is swallowed and counts as failure.
                    String strResult = (String) resultJson.get("Result");

                    if (strResult.equals("Success")) {
                        bReuslt = true;
                    }
                } catch (Exception e) {
                }

                // On success, total and progress are both m_ProgressSize, so the listener sees a
                // full bar.
                if (bReuslt) {
                    Progress progress = new Progress();
                    progress.setFlag(FLAG_FINISH);
                    progress.setIdx(m_idx);
                    progress.setTarget(m_CurrentSendFile);
                    progress.setTotal(m_ProgressSize);
                    progress.setProgress(m_ProgressSize);
                    publishProgress(progress);
                } else {
                    Progress progress = new Progress();
                    progress.setFlag(FLAG_ERROR);
                }
                // The parsed JSON is returned whatever Result says; result stays null if an
                // exception was thrown earlier.
                result = new SendRealtimeResult(resultJson);
            } catch (SocketTimeoutException e) {
                Progress progress = new Progress();
                progress.setFlag(FLAG_ERROR);
                publishProgress(progress);
                try {
                    if (client != null) {
                        client.getConnectionManager().shutdown();
                    }
                } catch (Exception e2) {
                }
            } catch (Exception e) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String exceptionAsString = sw.toString();


                Log.i("@@@@", "Exception eee" + e.getMessage() + "\nprint write : " + exceptionAsString);
                Progress progress = new Progress();
                progress.setFlag(FLAG_ERROR);
                publishProgress(progress);
                try {
                    if (client != null) {
                        client.getConnectionManager().shutdown();
                    }
                } catch (Exception e2) {
                }
            }
            return result;
        }

        // The socket path always returns null.
        return null;
    }

    /**
     * ProgressListener callback with the bytes sent so far of the current file. Missing or empty
     * files publish nothing, and on the HTTP path they shut down the client. Socket progress is
     * jumpSize plus num; HTTP progress is m_SentSize plus num, e.g. 500 finished bytes plus 200
     * gives 700.
     */
    @Override
    public void transferred(File file, long num) {
        if (file == null || !file.exists() || file.length() == 0) {
            if (!isTcpConnect) {
                client.getConnectionManager().shutdown();
            }
            return;
        }
        m_TempSentSize = num;

        if(isTcpConnect) m_ProgressSize = jumpSize + m_TempSentSize;
        else m_ProgressSize = m_TempSentSize + m_SentSize;

        Progress progress = new Progress();
        progress.setFlag(FLAG_PROGRESS);
        progress.setIdx(m_idx);
        progress.setProgress(m_ProgressSize);
        progress.setTarget(m_CurrentSendFile);
        progress.setTotal(m_TotalSize);

        try {
            publishProgress(progress);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ProgressListener callback at the start of a file. Once m_CurrentSendFile is set, it adds the
     * previous file's count to m_SentSize, advances m_idx up to the list size, and publishes
     * FLAG_ONEFILE_COMPLETE while files remain.
     */
    @Override
    public void started(File file) {
        if (file == null || !file.exists() || file.length() == 0) {
            if (!isTcpConnect) {
                client.getConnectionManager().shutdown();
            }
            return;
        }
        Log.d("SendTask", "[started] filePath : " + file.getAbsolutePath());
        Log.d("SendTask", "[started] fileexists : " + file.exists());
        Log.d("SendTask", "[started] fileLength : " + file.length());
        if (m_CurrentSendFile != null) {
            m_SentSize += m_TempSentSize;

            if(m_idx < filelist.size())
                m_idx++;

            if(m_idx != filelist.size()) {   // 파일이 더 남아있다면
                Progress progress = new Progress();
                progress.setFlag(FLAG_ONEFILE_COMPLETE);
                progress.setIdx(m_idx);
                progress.setTarget(m_CurrentSendFile);
                progress.setTotal(m_TotalSize);
                progress.setProgress(m_ProgressSize);
                publishProgress(progress);
            } else {
                Progress progress = new Progress();
                progress.setFlag(FLAG_FINISH);
                progress.setIdx(m_idx);
                progress.setTarget(m_CurrentSendFile);
                progress.setTotal(m_TotalSize);
                progress.setProgress(m_ProgressSize);
            }
        }
    }

    /**
     * Adds the read count plus this index's skip offset (0 if absent) to m_ProgressSize, then
     * publishes that total as FLAG_PROGRESS.
     */
    @Override
    public void onStart(String strName, int idx, long nReadCnt) {
        long filePointer = 0;
        try {
            filePointer = skipList.get(idx);
        } catch (Exception e) {
        }

        m_ProgressSize += nReadCnt + filePointer;
        Log.e("KHY", "nReadCnt: " + nReadCnt);
        Log.e("KHY", "index: " + idx);
        Log.e("KHY", "m_ProgressSize: " + m_ProgressSize);
        Progress progress = new Progress();
        progress.setFlag(FLAG_PROGRESS);
        progress.setIdx(idx);
        progress.setProgress(m_ProgressSize);
        progress.setTarget(m_CurrentSendFile);
        progress.setTotal(m_TotalSize);

        try {
            publishProgress(progress);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Index of the file onRead last saw; it starts at -1 so the first call takes the index-changed
     * branch.
     */
    public int finalIdx = -1;
    /**
     * Time of the last onRead call in 100 ms units, used to throttle progress.
     */
    public int preTime = 0;

    /**
     * Receives each chunk size from the HTTP progress callback. On a new index it resets the
     * display name and recomputes filePointer as the sum of the skip offsets of files 0 through
     * nIdx; e.g. {0:40, 1:10} at index 1 gives 50.
     */
    @Override
    public void onRead(File file, int nIdx, long nReadCnt) {
        if (finalIdx != nIdx) { // idx가 바뀜
            filePointer = 0;
            m_CurrentSendFile = file.getName();
            finalIdx = nIdx;

            if (filelist.get(finalIdx).getAbsolutePath().toLowerCase().endsWith(".apk")) {  // APK라면..
                PackageInfo packageInfo = packageManager.getPackageArchiveInfo(filelist.get(finalIdx).getAbsolutePath(),
                        PackageManager.GET_ACTIVITIES);
                if (packageInfo != null) {
                    ApplicationInfo appInfo = packageInfo.applicationInfo;
                    if (Build.VERSION.SDK_INT >= 8) {
                        appInfo.sourceDir = filelist.get(finalIdx).getAbsolutePath();
                        appInfo.publicSourceDir = filelist.get(finalIdx).getAbsolutePath();
                    }
                    CharSequence appName = packageInfo.applicationInfo.loadLabel(packageManager);
                    m_CurrentSendFile = appName.toString().replace("\n", "") + ".apk";
                }
            }

            for(int i = 0; i <= finalIdx; i++) {
                long temp = 0;
                try { temp = skipList.get(i); } catch (Exception e) {}
                filePointer += temp;
            }
        }
        m_ProgressSize += nReadCnt;
        logData += nReadCnt;

        // Publishes only when the 100 ms bucket differs from the previous call's, or once the
        // total is reached, capping the value at m_TotalSize; e.g. m_ProgressSize 250 plus
        // filePointer 50 with a total of 260 reports 260.
        if(preTime != (int)(System.currentTimeMillis()/100) || m_ProgressSize + filePointer >= m_TotalSize) {
            Progress progress = new Progress();
            progress.setFlag(FLAG_PROGRESS);
            progress.setIdx(nIdx);

            if (m_ProgressSize + filePointer > m_TotalSize) progress.setProgress(m_TotalSize);
            else progress.setProgress(m_ProgressSize + filePointer);

            progress.setTarget(m_CurrentSendFile);
            progress.setTotal(m_TotalSize);

            try {
                publishProgress(progress);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Updated on every call, so within one 100 ms bucket only the first chunk publishes.
        preTime = (int)(System.currentTimeMillis()/100);
    }

    /**
     * Publishes FLAG_ONEFILE_COMPLETE for every file except the last, tagged with its index and
     * the current m_ProgressSize.
     */
    @Override
    public void onFinish(String strName, int idx, long nReadcnt, long nFileSize) {
        String strFormat = String.format("[%s] finish", strName);
        Log.i("onRead", strFormat);

        if (idx + 1 == filelist.size()) {
            Progress progress = new Progress();
            progress.setFlag(FLAG_FINISH);
            progress.setIdx(idx);
            progress.setTarget(m_CurrentSendFile);
            progress.setTotal(m_TotalSize);
            progress.setProgress(m_ProgressSize);
        } else {
            Progress progress = new Progress();
            progress.setFlag(FLAG_ONEFILE_COMPLETE);
            progress.setIdx(idx);
            progress.setTarget(m_CurrentSendFile);
            progress.setTotal(m_TotalSize);
            progress.setProgress(m_ProgressSize);
            publishProgress(progress);
        }
    }


    /**
     * 스트링이 널인지 아닌지 판별하는 메소드입니다.
     * 원하는 String을 식별하여 boolean으로 돌려줍니다.
     * @param targetString
     * @return
     */
    private boolean isNullorEmpty(String targetString) {
        // Trims first, so "  " and " null " both count as empty; the "null" check is
        // case-sensitive.
        if ((targetString == null) || targetString.trim().equals("") || targetString.trim().equals("null")) {
            return true;
        }
        return false;
    }

    /**
     * Sum of skip offsets up to the current file; onRead recomputes it whenever the file index
     * changes.
     */
    long filePointer = 0;

    /**
     * Parses index:offset pairs separated by '|', e.g. "0:1024|2:500" gives {0=1024, 2=500}; an
     * empty or "null" string returns null. A duplicate index keeps its last offset, and an entry
     * without ':' or with non-numbers throws.
     */
    private Map<Integer, Long> getSkipIndex(String tempList) {

        Map<Integer, Long> mskipMap = null;
        String[] TempString;

        if (isNullorEmpty(tempList))
            return mskipMap;

        if (mskipMap == null) {
            mskipMap = new HashMap<Integer, Long>();
        }

        // The '|' is escaped because split takes a regular expression.
        TempString = tempList.split("\\|");

        for (int i = 0; i < TempString.length; i++) {
            String[] offsetString = TempString[i].split(":");
            mskipMap.put(Integer.parseInt(offsetString[0]), Long.parseLong(offsetString[1]));
        }

        return mskipMap;
    }
}
