package org.apache.coyote.http11;

import java.nio.ByteBuffer;

import org.apache.tomcat.util.net.SocketWrapperBase;

/**
 * Reaches the protected header buffer and socket wrapper of an Http11OutputBuffer. This is the
 * plug-in's own class: it lives in Tomcat's package only so that it can reach those fields.
 */
public class SafeOutputBufferWrapper {

    private final Http11OutputBuffer http11OutputBuffer;

    public SafeOutputBufferWrapper(Http11OutputBuffer http11OutputBuffer) {
        this.http11OutputBuffer = http11OutputBuffer;
    }

    public ByteBuffer getHeaderBuffer() {
        // Returns the buffer object itself, not a copy, so anything written or read through it
        // acts on the output buffer's own header bytes.
        return http11OutputBuffer.headerBuffer;
    }

    public SocketWrapperBase<?> getSocketWrapper() {
        return http11OutputBuffer.socketWrapper;
    }

    public void setSocketWrapper(SocketWrapperBase<?> socketWrapper) {
        // Every later write by this output buffer goes through the replaced wrapper.
        http11OutputBuffer.socketWrapper = socketWrapper;
    }

    public void addActiveFilter(OutputFilter filter) {
        http11OutputBuffer.addActiveFilter(filter);
    }
}
