/*
 * Wraps a servlet input stream so at most totalExpected bytes can be read through it. Once
 * totalRead reaches that limit, every read method returns -1 without touching the underlying
 * stream, and totalRead grows only by bytes actually returned.
 */
package ru.seltevo.server.servlet.multipart;

import java.io.IOException;

import javax.servlet.ServletInputStream;

public class LimitedServletInputStream extends ServletInputStream {
    private ServletInputStream servletInputStream;
    private int totalExpected;
    private int totalRead = 0;

    public LimitedServletInputStream(ServletInputStream servletInputStream, int totalExpected) {
        this.servletInputStream = servletInputStream;
        this.totalExpected = totalExpected;
    }

    @Override
    public int read() throws IOException {
        int result = -1;
        if (totalRead < totalExpected) {
            result = servletInputStream.read();
            // The end-of-stream result -1 is not counted, so totalRead stays equal to the bytes
            // really delivered.
            if (result != -1) {
                totalRead++;
            }
        }
        return result;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int result = -1;
        int left = totalExpected - totalRead;
        if (left > 0) {
            // len is cut to the remaining allowance: with 100 expected, 90 read and len 50, only
            // 10 bytes are requested.
            result = servletInputStream.read(b, off, Math.min(left, len));
            if (result > 0) {
                totalRead += result;
            }
        }
        return result;
    }

    @Override
    public int readLine(byte[] b, int off, int len) throws IOException {
        int result = -1;
        int left = totalExpected - totalRead;
        if (left > 0) {
            // The same cap applies to readLine, so a line crossing the limit comes back cut short
            // at the boundary.
            result = servletInputStream.readLine(b, off, Math.min(left, len));
            if (result > 0) {
                totalRead += result;
            }
        }
        return result;
    }
}
