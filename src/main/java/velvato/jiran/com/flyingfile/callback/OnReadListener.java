package velvato.jiran.com.flyingfile.callback;

import java.io.File;

// 직접(TCP) 전송 중 읽고 보낸 양을 알려준다
public interface OnReadListener {
    public void onStart(String strName, int idx, long nReadCnt);

    /**
     * nReadCnt is the length of one write, not a running total.
     */
    public void onRead(File file, int nIdx, long nReadCnt);

    public void onFinish(String strName, int idx, long nReadcnt, long nFileSize);
}
