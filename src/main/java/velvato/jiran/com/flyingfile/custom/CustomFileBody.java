/*
 * Multipart file part that reports upload progress: writeTo wraps the destination stream in a
 * CountingOutputStream, which tells the listener the file has started and then sends the running
 * byte count after each write. The other overrides only delegate to FileBody. The nested
 * ProgressListener is its own type, separate from the callback package's interface of the same
 * shape.
 */
package velvato.jiran.com.flyingfile.custom;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.entity.mime.content.FileBody;

public class CustomFileBody extends FileBody {

    private ProgressListener listener;

    public CustomFileBody(File file, ProgressListener l) {
        super(file);
        listener=l;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return super.getInputStream();
    }

    @Override
    public long getContentLength() {
        return super.getContentLength();
    }

    @Override
    public File getFile() {
        return super.getFile();
    }

    @Override
    public String getFilename() {
        return super.getFilename();
    }

    @Override
    public String getTransferEncoding() {
        return super.getTransferEncoding();
    }

    @Override
    public void writeTo(final OutputStream out) throws IOException {
        // A new counter is made on each writeTo call, so the count restarts at zero if the body is
        // written again, and creating it fires started.
        CountingOutputStream countingOutputStream = new CountingOutputStream(out, listener);
        super.writeTo(countingOutputStream);
    }

    /**
     * Listener type the counting stream reports to; implementations are called on whatever thread
     * writes the body.
     */
    public interface ProgressListener{
        public void transferred(File file, long num);

        public void started(File file);
    }

    /**
     * Inner, non-static class so it can call getFile() of the enclosing body when reporting.
     */
    public class CountingOutputStream extends BufferedOutputStream {
        private final ProgressListener listener;
        private long transferred;

        private static final int bufferSize = 256 * 1024;

        public CountingOutputStream(final OutputStream out, ProgressListener l) {
            super(out, bufferSize);
            this.listener = l;
            this.transferred = 0;
            // started fires in the constructor, before any byte has been written.
            this.listener.started(getFile());

        }

        /**
         * Sends the range straight to the underlying stream in one call, then reports once per
         * call rather than once per byte.
         */
        public void write(byte[] b, int off, int len) throws IOException{
            out.write(b, off, len);
            // The count is cumulative: writes of 4096 and then 1000 bytes make the listener
            // receive 4096 and then 5096.
            this.transferred +=  len;
            this.listener.transferred(getFile(), this.transferred);
        }

        public void write(int b) throws IOException {
            out.write(b);
            this.transferred++;
            this.listener.transferred(getFile(), this.transferred);
        }
    }

}
