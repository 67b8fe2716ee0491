/*
 * Callbacks a fragment implements to follow a session with a PC agent: message-socket close and
 * connection, start/finish pairs for uploads and downloads on the PC, mobile and agent sides,
 * file-list transfers, and delete, rename and create-folder operations coming from the PC. Only
 * the mobile-side finish callbacks carry a boolean.
 */
package velvato.jiran.com.flyingfile.callback;

public interface WithAgentFragmentCallback {

    void onCloseMessageSocket();

    void onConnected();

    void onStartFileUploadOnPC();

    void onFinishFileUploadOnPC();

    void onDeleteFromPC(String path);

    void onRenameFileFromPC(String oldName, String newName);

    void onCreateFolderFromPC(String folderName);

    void onPCStorageFull();

    void onStartFileUploadOnMobile();

    void onFinishFileUploadOnMobile(boolean bFinished);

    void onStartFileDownloadOnMobile();

    void onFinishFileDownloadOnMobile(boolean bFinished);

    void onStartFileDownloadOnAgent();

    void onFinishFileDownloadOnAgent();

    void onFileTransferringPC(String filePath);

    void onStartFileListUploadOnPC();

    void onFinishFileListUploadOnPC();

    void onStartFilelistSend();

    void onFinishFilelistSend();

}
