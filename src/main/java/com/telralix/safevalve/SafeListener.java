/*
 * On the before-init event of a StandardService, adds a new SafeValve to the pipeline of the
 * service's container. Other events are ignored, and before-init from any other lifecycle is only
 * logged.
 */
package com.telralix.safevalve;

import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.Pipeline;
import org.apache.catalina.core.StandardService;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class SafeListener implements LifecycleListener {


    private static final Log log = LogFactory.getLog(SafeListener.class);

    @Override
    public void lifecycleEvent(LifecycleEvent event) {
        // Every other event type returns here, so a valve is only added on BEFORE_INIT.
        if (!Lifecycle.BEFORE_INIT_EVENT.equals(event.getType())) {
            return;
        }

        log.info(String.format("Received lifecycle event: %s", Lifecycle.BEFORE_INIT_EVENT));

        Lifecycle lifecycle = event.getLifecycle();

        if (lifecycle instanceof StandardService) {
            StandardService standardService = (StandardService) lifecycle;

            // The valve goes on the service's container pipeline, ahead of request handling below
            // it.
            Pipeline pipeline = standardService.getContainer().getPipeline();
            pipeline.addValve(new SafeValve());
            log.info("SafeValve added successfully.");
        } else {
            log.info("Lifecycle is not an instance of StandardService.");
        }
    }
}
