/*
 * Checks that SafeListener adds no SafeValve when its lifecycle event comes from a component that
 * is not a Service.
 */
package com.telralix.safevalve;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;

import org.apache.catalina.Lifecycle;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.core.StandardEngine;
import org.junit.jupiter.api.Test;

class SafeListenerTest {

    @Test
    void leavesALifecycleThatIsNotAServiceAlone() {
        // A StandardEngine is a Lifecycle with a pipeline but not a Service, so the listener must
        // leave its valves unchanged.
        StandardEngine engine = new StandardEngine();
        new SafeListener().lifecycleEvent(new LifecycleEvent(engine, Lifecycle.BEFORE_INIT_EVENT, null));
        assertFalse(Arrays.stream(engine.getPipeline().getValves()).anyMatch(valve -> valve instanceof SafeValve));
    }
}
