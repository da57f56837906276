package com.telralix.safevalve;

import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.coyote.Response;
import org.apache.coyote.http11.HttpOutputBuffer;
import org.apache.coyote.http11.OutputFilter;
import org.apache.coyote.http11.SafeOutputBufferWrapper;
import org.apache.juli.logging.Log;
import org.apache.tomcat.util.json.JSONParser;
import org.apache.tomcat.util.json.ParseException;
import org.apache.tomcat.util.net.SocketWrapperBase;

/**
 * Output filter that holds back 403 and 409 responses so the reason phrase can be rewritten from
 * the JSON body before anything reaches the client. Headers are first written to a detached socket
 * wrapper and replayed through the original one.
 */
public class ErrorParsingOutputFilter implements OutputFilter {

    private final SafeOutputBufferWrapper safeOutputBufferWrapper;

    private final ByteBuffer headerBuffer;

    private final Response coyoteResponse;

    private final Log logger;

    private final SocketWrapperBase<?> originalSocketWrapper;

    private static final byte[] EXPECTED_403 = "HTTP/1.1 403".getBytes(StandardCharsets.UTF_8);

    private static final byte[] EXPECTED_409 = "HTTP/1.1 409".getBytes(StandardCharsets.UTF_8);

    private boolean isForbiddenError = false;

    private String body = "";

    protected long contentLength = -1;

    protected long remaining = 0;

    private long bytesWritten = 0;

    protected HttpOutputBuffer buffer;

    public ErrorParsingOutputFilter(
            SafeOutputBufferWrapper safeOutputBufferWrapper,
            Response coyoteResponse,
            Log logger,
            SocketWrapperBase<?> originalSocketWrapper
    ) {
        this.safeOutputBufferWrapper = safeOutputBufferWrapper;
        this.headerBuffer = safeOutputBufferWrapper.getHeaderBuffer();
        this.originalSocketWrapper = originalSocketWrapper;
        this.coyoteResponse = coyoteResponse;
        this.logger = logger;
    }

    public boolean isForbiddenError() {
        return isForbiddenError;
    }

    public void setForbiddenError(boolean forbiddenError) {
        isForbiddenError = forbiddenError;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    @Override
    public int doWrite(ByteBuffer chunk) throws IOException {
        int result;
        if (contentLength >= 0) {
            // If contentLength is set, just return the number of bytes specified.
            if (remaining > 0) {
                // Bytes past the declared content length are cut off by lowering the limit, so
                // only `remaining` bytes are passed on.
                result = chunk.remaining();
                if (result > remaining) {
                    // Ignore the additional bytes.
                    chunk.limit(chunk.position() + (int) remaining);
                    result = (int) remaining;
                    remaining = 0;
                } else {
                    remaining = remaining - result;
                }
                writeChunk(chunk);
            } else {
                // No more bytes left to be written : return -1 and clear the
                // buffer
                chunk.position(0);
                chunk.limit(0);
                // -1 tells the caller the declared length has already been written.
                result = -1;
            }
        } else {
            // If contentLength is negative, consume the full chunk.
            result = chunk.remaining();
            writeChunk(chunk);
            // The return value is what the next buffer actually consumed, which can be less than
            // the whole chunk.
            result -= chunk.remaining();
        }
        return result;
    }

    private void writeChunk(ByteBuffer chunk) throws IOException {
        if (isForbiddenError) {
            // This needs an array-backed buffer. ISO-8859-1 maps each byte to one char, so the body
            // is written back byte for byte.
            String nextPart = new String(chunk.array(), chunk.position(), chunk.remaining(), StandardCharsets.ISO_8859_1);
            body += nextPart;
            chunk.position(chunk.limit());
        } else {
            bytesWritten += buffer.doWrite(chunk);
        }
    }

    @Override
    public long getBytesWritten() {
        // The body bytes passed on to the next buffer, or the held-back body.
        return bytesWritten + body.getBytes(StandardCharsets.ISO_8859_1).length;
    }

    @Override
    public void setResponse(Response response) {
        contentLength = response.getContentLengthLong();
        // A negative content length means the length is unknown, and doWrite then passes every
        // chunk through whole.
        remaining = contentLength;
    }

    @Override
    public void setBuffer(HttpOutputBuffer buffer) {
        this.buffer = buffer;
    }

    @Override
    public void flush() throws IOException {
        // Error bodies are held back until end(), so only flush otherwise
        if (!isForbiddenError) {
            this.buffer.flush();
        }
    }

    public void commit() throws IOException {
        if (headerBuffer != null && headerBuffer.hasArray()) {
            // Compare the start of the status line against the expected error codes.
            byte[] startOfHeader = Arrays.copyOfRange(headerBuffer.array(), headerBuffer.position(), EXPECTED_403.length);
            if (Arrays.equals(EXPECTED_403, startOfHeader) || Arrays.equals(EXPECTED_409, startOfHeader)) {
                isForbiddenError = true;
            } else {
                // Reset to the original socket wrapper
                safeOutputBufferWrapper.setSocketWrapper(originalSocketWrapper);
                // Write the buffered headers out through the original socket wrapper.
                String headers = readHeaderBuffer(Function.identity());
                buffer.doWrite(ByteBuffer.wrap(headers.getBytes(StandardCharsets.ISO_8859_1)));
            }
        } else {
            logger.error("Error parsing header: headerBuffer is null or hasArray is false.");
        }
    }

    @Override
    public void end() throws IOException {
        if (isForbiddenError) {

            // If the held-back body reports a quarantined item, replace the reason phrase
            // with the message from the JSON payload before writing headers and body.
            String newHeaders;
            String quarantineMessage = "REQUESTED ITEM IS QUARANTINED";
            // Case-insensitive search for the quarantine message in the body
            boolean containsQuarantineMessage = Pattern.compile(quarantineMessage, Pattern.CASE_INSENSITIVE)
                    .matcher(this.body)
                    .find();
            if (containsQuarantineMessage) {
                // A missing or empty message from the JSON leaves no reason phrase, as Tomcat sends it.
                String errorMessage = toReasonPhrase(parseErrorMessage(this.body));
                newHeaders = readHeaderBuffer(line -> updateReasonPhrase(line, errorMessage));
            } else {
                newHeaders = readHeaderBuffer(Function.identity());
            }

            // Set the socket wrapper to the original one and write what we've queued
            safeOutputBufferWrapper.setSocketWrapper(originalSocketWrapper);
            buffer.doWrite(ByteBuffer.wrap(newHeaders.getBytes(StandardCharsets.ISO_8859_1)));
            buffer.doWrite(ByteBuffer.wrap(body.getBytes(StandardCharsets.ISO_8859_1)));
        }
        // This is reached for every response, so the next buffer is always ended, whether or not
        // the body was held back.
        buffer.end();
    }

    /**
     * Parses the JSON object contained in the given body and returns the "message" value
     * of the first entry in its "errors" list, or an empty string if no JSON is found or it can't be parsed.
     */
    public String parseErrorMessage(String body) {
        try {
            int jsonStart = body.indexOf('{');
            int jsonEnd = body.lastIndexOf('}');

            if (jsonStart < 0) {
                return "";
            } else {
                // Everything from the first '{' to the last '}' is treated as a single JSON
                // object.
                String jsonMessage = body.substring(jsonStart, jsonEnd + 1);
                JSONParser jsonParser = new JSONParser(jsonMessage);
                Map<String, Object> parsedMap = jsonParser.parseObject();
                List<Object> errors = (List<Object>) parsedMap.get("errors");
                Map<String, Object> firstError = (Map<String, Object>) errors.get(0);
                return (String) firstError.get("message");
            }
        } catch (ParseException | RuntimeException e) {
            // A missing "errors" key, an empty list or an unexpected type is JSON that can't be read.
            logger.error("Unable to parse error message: ", e);
            logger.error("Payload: \"" + body + "\"");
            return "";
        }
    }

    @VisibleForTesting
    String readHeaderBuffer(Function<String, String> headerRewriter) {
        // This decodes the whole backing array, not just up to position. Parsing stops at the
        // first empty line, so stale bytes after the header block are ignored.
        String headers = new String(headerBuffer.array(), StandardCharsets.ISO_8859_1);
        return headers
                // lines strips trailing newlines by design
                .lines()
                .takeWhile(line -> !line.isEmpty())
                .collect(Collectors.collectingAndThen(
                        // lines kills trailing newlines so we always need to put them back
                        Collectors.mapping(headerRewriter, Collectors.joining("\r\n")),
                        // one of these for the in-between newlines, one of these for the empty line that terminates an HTTP/1.1 message
                        x -> x + "\r\n\r\n"
                ));
    }

    private static String toReasonPhrase(String text) {
        // A reason phrase may only hold HTAB, SP and visible characters
        return text == null ? "" : text.replaceAll("[\\x00-\\x08\\x0A-\\x1F\\x7F]", " ");
    }

    @VisibleForTesting
    String updateReasonPhrase(String line, String message) {
        // Only the status line is rewritten; all other header lines pass through unchanged.
        if (line.startsWith("HTTP/1.1 403")) {
            return "HTTP/1.1 403 " + message;
        } else if (line.startsWith("HTTP/1.1 409")) {
            return "HTTP/1.1 409 " + message;
        }
        return line;
    }

    @Override
    public void recycle() {
        this.body = "";
        // clear() resets position and limit but leaves the old bytes in place, which
        // readHeaderBuffer tolerates only because it stops at the blank line.
        headerBuffer.clear();
        isForbiddenError = false;
        contentLength = -1L;
        remaining = 0L;
        bytesWritten = 0L;
    }
}
