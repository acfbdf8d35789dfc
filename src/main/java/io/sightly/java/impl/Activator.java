/*
 * Uninstalls the bundle with symbolic name io.sightly.js.bundle whenever the OSGi framework
 * reports it as active, and logs the outcome. start opens a BundleTracker limited to the ACTIVE
 * state whose addingBundle hook checks each tracked bundle, and stop closes that tracker so no
 * further bundles are inspected.
 */
package io.sightly.java.impl;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.util.tracker.BundleTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks active bundles and uninstalls the deprecated sightly.js bundle from the OSGi runtime, since it may
 * conflict with the org.apache.sling.scripting.sightly.* bundles.
 */
public class Activator implements BundleActivator {

    private static final Logger LOG = LoggerFactory.getLogger(Activator.class);
    private static final String SIGHTLY_JS_BUNDLE = "io.sightly.js.bundle";

    private BundleTracker bundleTracker;

    @Override
    public void start(BundleContext bundleContext) throws Exception {
        // Passing null as the customizer makes the tracker call its own addingBundle, which this
        // anonymous subclass overrides; the ACTIVE mask means bundles in other states are never
        // handed to it.
        bundleTracker = new BundleTracker(bundleContext, Bundle.ACTIVE, null) {
            @Override
            public Object addingBundle(Bundle bundle, BundleEvent event) {
                if (SIGHTLY_JS_BUNDLE.equals(bundle.getSymbolicName())) {
                    try {
                        // Any exception here is logged rather than rethrown, so the tracker keeps
                        // running and the activator still starts.
                        bundle.uninstall();
                        LOG.info("Uninstalled the {} bundle due to its potential conflicts with the org.apache.sling" +
                                        ".scripting.sightly.* bundles. The same functionality is provided by org.apache" +
                                        ".sling.scripting.sightly.js.provider.",
                                SIGHTLY_JS_BUNDLE);
                    } catch (Exception e) {
                        LOG.error("Unable to uninstall deprecated bundle " + SIGHTLY_JS_BUNDLE + ". Please remove the" +
                                " bundle manually due to its potential conflicts with the org.apache.sling" +
                                ".scripting.sightly.* bundles. The same functionality is provided by org.apache.sling" +
                                ".scripting.sightly.js.provider.", e);
                    }
                }
                // Delegating to the superclass keeps the default tracking behaviour, so the bundle
                // is still returned as tracked whether or not it matched.
                return super.addingBundle(bundle, event);
            }
        };
        bundleTracker.open();

    }

    @Override
    public void stop(BundleContext bundleContext) throws Exception {
        // Guards against stop being called when start failed before the tracker was assigned.
        if (bundleTracker != null) {
            bundleTracker.close();
        }
    }
}
