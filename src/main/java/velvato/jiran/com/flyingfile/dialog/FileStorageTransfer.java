package velvato.jiran.com.flyingfile.dialog;

/**
 * File ID 전송이 진행 중인지 (진행 중이면 PC 전송과 Wi-Fi Direct 는 기다리거나 거절한다)
 */
public class FileStorageTransfer {

    private static FileStorageTransfer instance = null;

    public static FileStorageTransfer getInstance() {
        if (instance == null) {
            instance = new FileStorageTransfer();
        }
        return instance;
    }

    /**
     * A plain field with no locking. It stays true until a caller sets it back to false, so every
     * end path must reset it.
     */
    private boolean isUseFileTransfer = false;

    public boolean isUseFileTransfer() {
        return isUseFileTransfer;
    }

    public void setUseFileTransfer(boolean isUseFileTransfer) {
        this.isUseFileTransfer = isUseFileTransfer;
    }
}
