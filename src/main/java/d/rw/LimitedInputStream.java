/*
 * Wraps a stream so at most limit bytes can be read from it; once the count reaches limit, reads
 * report end of stream and skip returns 0, while available and close pass straight through.
 */
package d.rw;

import java.io.IOException;
import java.io.InputStream;

final class LimitedInputStream extends InputStream {

    private final InputStream src;
    private final int limit;

    /**
     * Counts bytes actually delivered or skipped; end-of-stream results add nothing.
     */
    private int read = 0;
    private int marked = 0;

    // constructors --------------------------

    protected LimitedInputStream(final InputStream src, final int limit) {
        this.src = src;
        this.limit = limit;
    }

    // override ------------------------------

    @Override public int available() throws IOException {
        return src.available();
    }

    @Override public int read() throws IOException {
        if (read < limit) {
            final int result = src.read();
            if (result >= 0) read++;
            return result;
        }
        return -1;
    }

    @Override public int read(final byte[] buf) throws IOException {
        if (read < limit) {
            // Requests are cut to the remaining quota: with limit 1024, 1000 already read and a
            // 64-byte buffer, only 24 bytes are asked of the source.
            final int result = src.read(buf, 0, Math.min(limit - read, buf.length));
            if (result > 0) read += result;
            return result;
        }
        return -1;
    }

    @Override public int read(final byte[] buf, final int offset, final int length) throws IOException {
        if (read < limit) {
            final int result = src.read(buf, offset, Math.min(limit - read, length));
            if (result > 0) read += result;
            return result;
        }
        return -1;
    }

    @Override public boolean markSupported() {
        return src.markSupported();
    }

    @Override public void mark(final int read_limit) {
        src.mark(read_limit);
        // Remembering the count lets reset restore the quota along with the source position.
        marked = read;
    }

    @Override public void reset() throws IOException {
        src.reset();
        read = marked;
    }

    @Override public long skip(final long n) throws IOException {
        if (read < limit) {
            final long result = src.skip(Math.min(limit - read, n));
            if (result > 0) read += result;
            return result;
        }
        return 0;
    }

    @Override public void close() throws IOException {
        src.close();
    }
}
