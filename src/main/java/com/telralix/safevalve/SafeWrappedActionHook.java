package com.telralix.safevalve;

import org.apache.coyote.ActionCode;
import org.apache.coyote.ActionHook;
import org.apache.coyote.OutputBuffer;
import org.apache.coyote.Response;
import org.apache.coyote.SafeResponseWrapper;
import org.apache.coyote.http11.Http11OutputBuffer;
import org.apache.coyote.http11.SafeOutputBufferWrapper;
import org.apache.juli.logging.Log;
import org.apache.tomcat.util.net.Nio2Channel;
import org.apache.tomcat.util.net.Nio2Endpoint;
import org.apache.tomcat.util.net.SocketBufferHandler;
import org.apache.tomcat.util.net.SocketWrapperBase;

/**
 * Action hook that acts on COMMIT and passes every other action code on to the original hook.
 */
public class SafeWrappedActionHook implements ActionHook {

    private final ActionHook originalActionHook;
    private final Log logger;
    private final Response coyoteResponse;
    private final org.apache.catalina.connector.Response servletResponse;
    private final SafeResponseWrapper safeResponseWrapper;

    public SafeWrappedActionHook(
            ActionHook originalActionHook,
            Log logger,
            Response coyoteResponse,
            org.apache.catalina.connector.Response servletResponse,
            SafeResponseWrapper safeResponseWrapper) {
        this.originalActionHook = originalActionHook;
        this.logger = logger;
        this.coyoteResponse = coyoteResponse;
        this.servletResponse = servletResponse;
        this.safeResponseWrapper = safeResponseWrapper;

    }

    public ActionHook getOriginalActionHook() {
        return originalActionHook;
    }

    public Log getLogger() {
        return logger;
    }

    public org.apache.catalina.connector.Response getServletResponse() {
        return servletResponse;
    }

    public SafeResponseWrapper getSafeResponseWrapper() {
        return safeResponseWrapper;
    }

    /**
     * On COMMIT, installs an ErrorParsingOutputFilter on the HTTP/1.1 output buffer and
     * then delegates to the original ActionHook.
     */
    @Override
    public void action(ActionCode actionCode, Object param) {
        if (actionCode == ActionCode.COMMIT) {
            OutputBuffer outputBuffer = safeResponseWrapper.getOutputBuffer();
            if (outputBuffer instanceof Http11OutputBuffer) {
                Http11OutputBuffer http11OutputBuffer = (Http11OutputBuffer) outputBuffer;

                // Create a SafeOutputBufferWrapper around the original Http11OutputBuffer
                SafeOutputBufferWrapper safeOutputBufferWrapper = new SafeOutputBufferWrapper(http11OutputBuffer);

                SocketWrapperBase<?> originalSocketWrapper = safeOutputBufferWrapper.getSocketWrapper();

                // Restore the original ActionHook
                safeResponseWrapper.setActionHook(this.originalActionHook);

                // this for disconnecting the original socketWrapper
                // Initialize a detached Nio2Channel whose write buffer holds the whole header buffer
                Nio2Channel nio2Channel = new Nio2Channel(new SocketBufferHandler(1024, safeOutputBufferWrapper.getHeaderBuffer().capacity(), true));
                // The detached Nio2 wrapper takes the header bytes the original hook writes on
                // commit, so they are kept off the client's socket until the filter decides what
                // to send.
                Nio2Endpoint.Nio2SocketWrapper nio2SocketWrapper = new Nio2Endpoint.Nio2SocketWrapper(nio2Channel, new Nio2Endpoint());

                // Set the new socket wrapper
                safeOutputBufferWrapper.setSocketWrapper(nio2SocketWrapper);


                // Create the ErrorParsingOutputFilter with the response and the original socket wrapper
                ErrorParsingOutputFilter errorParsingOutputFilter
                        = new ErrorParsingOutputFilter(safeOutputBufferWrapper, coyoteResponse, logger, originalSocketWrapper);
                safeOutputBufferWrapper.addActiveFilter(errorParsingOutputFilter);

                // Call the action() method of the original ActionHook
                logger.debug("Executing action method of original Action Hook.");
                // This writes the status line and headers into the header buffer, which the filter
                // reads in commit().
                originalActionHook.action(actionCode, param);

                // Call the commit method, this will set ErrorParsingOutputFilter.isForbiddenError to true if we encounter an expected error code.
                try {
                    logger.debug("Committing errorParsingOutputFilter.");
                    // commit() must run after the original action, because it inspects the headers
                    // that action produced.
                    errorParsingOutputFilter.commit();
                } catch (Exception e) {
                    logger.error("Error occurred during errorParsingOutputFilter commit: ", e);

                    // Restore the original socket wrapper
                    safeOutputBufferWrapper.setSocketWrapper(originalSocketWrapper);
                }
            } else {
                // If the original OutputBuffer is not Http11OutputBuffer, don't create the
                // ErrorParsingOutputFilter and leave the response untouched.
                logger.info("OutputBuffer is not an instance of Http11OutputBuffer.");
                logger.info("Restoring and executing original Action Hook without creating ErrorParsingOutputFilter.");
                // restore original ActionHook
                safeResponseWrapper.setActionHook(this.originalActionHook);
                originalActionHook.action(actionCode, param);
            }
        } else {
            originalActionHook.action(actionCode, param);
        }
    }
}
