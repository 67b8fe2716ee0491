/*
 * Declares one method for each kind of incoming agent message. The request handlers carry the
 * fields needed to answer, such as the account email, a TCP port and a session name for a data
 * connection, and paths. The response handlers mostly carry just the message and its sequence.
 * Every method receives the UDPMessageDomain and the message sequence, which
 * UDPMessageResponseFactory reuses when it builds a reply.
 */
package velvato.jiran.com.flyingfile.pctransfer.udp;

/**
 * UDPMessageReceiver 가 받은 메세지를 리시버 대신 받을 콜백 (설정되면 리시버의 메소드 대신 불린다)
 */
public interface UDPMessageReceiverCallback {
    void onAgentLogout(UDPMessageDomain param, char nSequence, String strEmail);
    void onAgentShutdown(UDPMessageDomain param, char nSequence, String strEmail);
    /**
     * isRetry tells a repeated connect apart from the first one.
     */
    void onConnect(UDPMessageDomain param, char nSequence, boolean isRetry);
    void onDropAccount(UDPMessageDomain param, char nSequence);
    void onEmailChange(UDPMessageDomain param, char nSequence, String strEmail);
    void onEventPCReceivedPathChange(UDPMessageDomain param, char nSequence, String strEmail, String path);
    /**
     * Delivers the PC's name, IP, received-files path, UDP version and two integer flags, passed
     * as they were decoded.
     */
    void onPCInformation(UDPMessageDomain param, char nSequence, String pcname, String ip, String receivedpath, int udpVersion, int isExplorer, int iAutoSending);
    void onPasswordChange(UDPMessageDomain param, char nSequence, String strEmail);
    /**
     * port is a char, so it holds an unsigned 16-bit value from 0 to 65535.
     */
    void onRequestMobileFileDelete(UDPMessageDomain param, char nSequence, String strEmail, char port, String sessionName);
    /**
     * Parameter order differs here: the email comes before the sequence, unlike most other
     * handlers. Callers and implementers must match it.
     */
    void onRequestMobileFileDownload(UDPMessageDomain param, String strEmail, char nSequence, char port, String sessionName);
    void onRequestMobileFileRename(UDPMessageDomain param, char nSequence, String strEmail, String originPath, String renamePath);
    /**
     * Same email-before-sequence order as the download handler, plus a boolean for whether the
     * transfer is encrypted.
     */
    void onRequestMobileFileUpload(UDPMessageDomain param, String strEmail, char nSequence, char port, String sessionName, boolean isCrypt);
    /**
     * The most detailed request: list type, folder path and an expand flag, along with the port
     * and session for the connection that carries the list.
     */
    void onRequestMobileFilelist(UDPMessageDomain param, char nSequence, String strEmail, char port, String sessionName, int listtype, String strPath, boolean isExpand);
    void onRequestMobileFolderCreate(UDPMessageDomain param, char nSequence, String strEmail, String strPath);
    void onRequestMobileSendListCancle(UDPMessageDomain param, char nSequence);
    /**
     * Like the file-list request, but path and connection come last, after the list type and
     * folder.
     */
    void onRequestMobileThumbnail(UDPMessageDomain param, char nSequence, String strEmail, int listtype2, String strFolder, char port, String sessionName);
    void onRequestStorageinfo(UDPMessageDomain param, char nSequence, String strEmail);
    void onResponseFileDownloadRequestIsAlready(UDPMessageDomain param, char nSequence);
    void onResponseFileUploadRequestIsAlready(UDPMessageDomain param, char nSequence);
    void onResponseHeartbeat(UDPMessageDomain param, char nSequence);
    void onResponseMobileLogout(UDPMessageDomain param, char nSequence);
    void onResponseMobileReceivedPathChange(UDPMessageDomain param, char nSequence);
    void onResponseMountEvent(UDPMessageDomain param, char nSequence);
    void onResponsePCFileDownload(UDPMessageDomain param, char nSequence, char port, String sessionName);
    void onResponsePCFileUpload(UDPMessageDomain param, char nSequence, char port, String sessionName, String strPath);
    void onResponsePCFilelist(UDPMessageDomain param, char nSequence, char port, String sessionName);
    void onResponsePCShutdown(UDPMessageDomain param, char nSequence);
    void onResponseReceivePCCancleBtn(UDPMessageDomain param, char nSequence);
    void onResponseUnmountEvent(UDPMessageDomain param, char nSequence);
    void onResponseWifiTransfer(UDPMessageDomain param, char nSequence);
}
