/*
 * Unit tests for three helpers of ErrorParsingOutputFilter, called directly rather than through a
 * live response. They check that message extraction yields an empty string when the body is not
 * usable JSON, and that only a status line beginning with 403 or 409 gets a reason phrase. They
 * also check that header text is read only up to the first blank line.
 */
package com.telralix.safevalve;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import org.apache.coyote.Response;
import org.apache.coyote.http11.Http11OutputBuffer;
import org.apache.coyote.http11.SafeOutputBufferWrapper;
import org.apache.juli.logging.LogFactory;
import org.junit.jupiter.api.Test;

class ErrorParsingOutputFilterTest {

    /**
     * The empty braces make an anonymous subclass of Http11OutputBuffer, whose second argument
     * gives a header buffer of 8192 bytes; the same wrapper is shared with the filter, so bytes
     * put into it in a test are what the filter reads.
     */
    private final SafeOutputBufferWrapper safeOutputBufferWrapper =
            new SafeOutputBufferWrapper(new Http11OutputBuffer(new Response(), 8192) { });

    private final ErrorParsingOutputFilter filter = new ErrorParsingOutputFilter(
            safeOutputBufferWrapper, new Response(), LogFactory.getLog(ErrorParsingOutputFilterTest.class), null);

    @Test
    void parseErrorMessageIsEmptyWithoutReadableJson() {
        assertEquals("", filter.parseErrorMessage("Requested item is quarantined"));
        // Malformed JSON, like plain text, must give an empty message rather than an exception.
        assertEquals("", filter.parseErrorMessage("{\"errors\": [{\"message\": }]}"));
    }

    @Test
    void updateReasonPhraseRewritesOnlyForbiddenAndConflictStatusLines() {
        assertEquals("HTTP/1.1 403 Quarantined", filter.updateReasonPhrase("HTTP/1.1 403 ", "Quarantined"));
        assertEquals("HTTP/1.1 409 Quarantined", filter.updateReasonPhrase("HTTP/1.1 409 ", "Quarantined"));
        assertEquals("HTTP/1.1 200 ", filter.updateReasonPhrase("HTTP/1.1 200 ", "Quarantined"));
        // The rewrite depends on where the status text starts, so a header that merely contains
        // "HTTP/1.1 403" stays as it is.
        assertEquals("X-Status: HTTP/1.1 403", filter.updateReasonPhrase("X-Status: HTTP/1.1 403", "Quarantined"));
    }

    @Test
    void readHeaderBufferEndsAtTheBlankLineBeforeStaleBytes() {
        ByteBuffer headerBuffer = safeOutputBufferWrapper.getHeaderBuffer();
        headerBuffer.put("HTTP/1.1 403 \r\nContent-Length: 70\r\nX-Old: stale\r\n\r\n".getBytes(StandardCharsets.UTF_8));
        // clear() resets the position to zero without erasing bytes, so after the shorter header
        // is written the stale tail of the longer one still sits past its blank line.
        headerBuffer.clear();
        headerBuffer.put("HTTP/1.1 200 \r\nContent-Length: 5\r\n\r\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("HTTP/1.1 200 \r\nContent-Length: 5\r\n\r\n", filter.readHeaderBuffer(Function.identity()));
    }
}
