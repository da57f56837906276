/*
 * Per request, wraps the coyote response and swaps its action hook for a SafeWrappedActionHook
 * that holds the original hook, then hands the request to the next valve. On COMMIT, that hook
 * puts the original back and installs the error-parsing output filter.
 */
package com.telralix.safevalve;

import jakarta.servlet.ServletException;

import java.io.IOException;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;
import org.apache.coyote.ActionHook;
import org.apache.coyote.SafeResponseWrapper;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class SafeValve extends ValveBase {

    private static final Log log = LogFactory.getLog(SafeValve.class);


    @Override
    public void invoke(Request request, Response response) throws IOException, ServletException {
        log.debug("SafeValve invoke method started.");

        org.apache.coyote.Response coyoteResponse = response.getCoyoteResponse();
        Log logger = getContainer().getLogger();

        SafeResponseWrapper safeResponseWrapper = new SafeResponseWrapper(coyoteResponse);
        // The original hook is read before replacement; the wrapper forwards every other action
        // code to it.
        ActionHook originalActionHook = safeResponseWrapper.getActionHook();
        SafeWrappedActionHook newActionHook = new SafeWrappedActionHook(
                originalActionHook,
                logger,
                coyoteResponse,
                response,
                safeResponseWrapper
        );

        // The hook must be in place before the next valve runs, because COMMIT is raised during
        // downstream processing.
        safeResponseWrapper.setActionHook(newActionHook);

        // Continue processing the request
        getNext().invoke(request, response);


        log.debug(String.format("SafeValve invoke method Completed. Response content length: %s", response.getContentLength()));

    }
}
