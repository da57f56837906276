package org.apache.coyote;

/**
 * Reaches the package-level action hook and output buffer of a coyote Response. This is the
 * plug-in's own class: it lives in Tomcat's package only so that it can read those fields.
 */
public class SafeResponseWrapper {

    /**
     * Every call reads or changes this same Response, so a change made here is seen by all code
     * holding it.
     */
    private final Response response;

    public SafeResponseWrapper(Response response) {
        this.response = response;
    }

    public ActionHook getActionHook() {
        return response.hook;
    }

    public void setActionHook(ActionHook actionHook) {
        // Replacing the hook changes where later actions on this response are sent.
        response.setHook(actionHook);
    }

    public OutputBuffer getOutputBuffer() {
        return response.outputBuffer;
    }
}
