/*
 * Passes every block write through to the wrapped stream. Once setFile has been called, it also
 * reports each block to the SendTask given at construction, tagged with the current File and its
 * index.
 */
package velvato.jiran.com.flyingfile.custom;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import velvato.jiran.com.flyingfile.callback.OnReadListener;
import velvato.jiran.com.flyingfile.fileid.task.SendTask;

// 직접(TCP) 전송 스트림: 쓴 만큼 OnReadListener 에 알린다. setFile 할 때마다 파일 순번이 하나씩 오른다.
public class ProgressOutputStream extends FilterOutputStream {

    private OnReadListener listener;
    private File file = null;
    /**
     * Starts at -1, so the first setFile gives index 0 and later files get 1, 2 and so on, in
     * order.
     */
    private int idx = -1;

    public ProgressOutputStream(OutputStream out, SendTask task) {
        super(out);
        this.listener = task;
    }

    public void setFile(File file) {
        this.file = file;
        idx++;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        if (listener != null && file != null) {
            // Reports len, the bytes of this one call, not a running total; before any setFile,
            // nothing is reported.
            listener.onRead(file, idx, len);
        }
    }
}
