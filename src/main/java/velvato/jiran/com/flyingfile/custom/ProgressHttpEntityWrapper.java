/*
 * Wraps an HttpEntity so that writing it reports progress: writeTo routes the wrapped entity's
 * output through a ProgressFilterOutputStream, which calls the ProgressCallback after each write.
 * An out that is already such a stream is passed on as is, so nested wrappers do not stack
 * filters.
 */
package velvato.jiran.com.flyingfile.custom;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

public class ProgressHttpEntityWrapper extends HttpEntityWrapper {

    private final ProgressCallback progressCallback;

    public ProgressHttpEntityWrapper(final HttpEntity entity, final ProgressCallback callback) {
        super(entity);
        this.progressCallback = callback;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        this.wrappedEntity.writeTo(
                out instanceof ProgressFilterOutputStream ? out : new ProgressFilterOutputStream(out, this.progressCallback, getContentLength()));


    }

    /**
     * Receives a long value after each write to the filtered stream.
     */
    public interface ProgressCallback {
        public void progress(long progress);
    }

    static class ProgressFilterOutputStream extends FilterOutputStream {
        private final ProgressCallback progressCallback;
        private long transferred;
        /**
         * Content length taken from the entity when the stream is created; getCurrentProgress
         * divides by it.
         */
        private long totalBytes;

        ProgressFilterOutputStream(OutputStream out,
                                   ProgressCallback progressCallback, long contentLength) {
            super(out);
            this.progressCallback = progressCallback;
            this.transferred = 0;
            this.totalBytes = contentLength;
        }

        /**
         * Overridden so that the whole range goes to the underlying stream in one call instead of
         * FilterOutputStream's default of one write per byte.
         */
        public void write(byte[] buffer, int offset, int length) throws IOException {
            this.out.write(buffer, offset, length);
            this.transferred = length;

            this.progressCallback.progress(this.transferred);
        }

        public void write(int oneByte) throws IOException {
            out.write(oneByte);
            ++this.transferred;

            this.progressCallback.progress(this.transferred);
        }

        /**
         * Percentage via float division: 512 of 2048 bytes gives 25.0; a zero content length gives
         * Infinity or NaN rather than an exception.
         */
        private float getCurrentProgress() {
            float progress = ((float) this.transferred / this.totalBytes) * 100;
            return progress;
        }
    }
}
