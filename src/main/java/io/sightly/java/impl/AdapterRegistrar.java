/*
 * Wraps each deprecated io.sightly RuntimeExtension and UseProvider service in a Sling adapter and
 * registers the adapter as the matching Sling service, copying the original service properties.
 * SCR binds each reference through bindRuntimeExtension or bindUseProvider, which either register
 * at once or, before activation, record a null placeholder in adapterRegistrations; activate then
 * completes those placeholders. unregister, used for every unbind and by deactivate, removes the
 * map entry and withdraws any registration, so the map tracks the currently bound references.
 */
package io.sightly.java.impl;

import io.sightly.java.api.RuntimeExtension;
import io.sightly.java.api.UseProvider;
import io.sightly.java.impl.graniteAdapter.RuntimeExtensionAdapter;
import io.sightly.java.impl.graniteAdapter.UseProviderAdapter;

import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.References;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.component.ComponentContext;

/**
 * Registers Sling adapters for the deprecated Sightly extensions.
 */
@Component
@References({
        // The reference names double as the suffix of the default bind method names, so SCR calls
        // bindRuntimeExtension and bindUseProvider, while the unbind attribute sends both kinds to
        // unregister.
        @Reference(name = AdapterRegistrar.RUNTIME_EXTENSION_NAME, referenceInterface = RuntimeExtension.class,
                cardinality = ReferenceCardinality
                        .OPTIONAL_MULTIPLE,
                policy = ReferencePolicy.DYNAMIC, unbind = "unregister"),
        @Reference(name = AdapterRegistrar.USE_PROVIDER_NAME, referenceInterface = UseProvider.class,
                cardinality = ReferenceCardinality
                        .OPTIONAL_MULTIPLE,
                policy = ReferencePolicy.DYNAMIC, unbind = "unregister"),
})
public class AdapterRegistrar {

    static final String RUNTIME_EXTENSION_NAME = "RuntimeExtension";
    static final String USE_PROVIDER_NAME = "UseProvider";

    // A null value stands for a reference bound while no component context was available; activate
    // retries the binding for those entries. The map is synchronized, and takes the null values,
    // because the DYNAMIC references bind and unbind concurrently with activate and deactivate.
    private final Map<ServiceReference, ServiceRegistration> adapterRegistrations =
            Collections.synchronizedMap(new HashMap<ServiceReference, ServiceRegistration>());

    // Set only between activate and deactivate; the bind methods test it to decide whether they
    // can register now.
    private ComponentContext ctx;

    @Activate
    private void activate(ComponentContext ctx) {
        this.ctx = ctx;

        // Copying the keys into an array first lets the loop call the bind methods, which put into
        // the same map, without iterating over the live key set.
        ServiceReference[] refs =
                adapterRegistrations.keySet().toArray(new ServiceReference[adapterRegistrations.keySet().size()]);
        for (ServiceReference ref : refs) {
            // some services might already be active
            if (adapterRegistrations.get(ref) == null) {
                // OBJECTCLASS holds the interface names the service was registered under; a
                // reference listing RuntimeExtension is rebound as a runtime extension, and any
                // other entry is treated as a UseProvider, since only those two reference kinds
                // are put into the map.
                if (Arrays.asList((String[]) ref.getProperty(Constants.OBJECTCLASS))
                        .contains(RuntimeExtension.class.getName())) {
                    bindRuntimeExtension(ref);
                } else {
                    bindUseProvider(ref);
                }
            }
        }

    }


    @Deactivate
    private void deactivate() {
        ServiceReference[] refs =
                adapterRegistrations.keySet().toArray(new ServiceReference[adapterRegistrations.keySet().size()]);
        for (ServiceReference ref : refs) {
            unregister(ref);
        }
        // Cleared after unregistering so that a bind arriving after deactivation stores a null
        // placeholder instead of registering through a stale context.
        ctx = null;
    }

    private void bindRuntimeExtension(ServiceReference ref) {
        ServiceRegistration reg = null;
        if (ctx != null) {
            // locateService finds the service by the reference name declared in the component
            // annotations, so the name constants must match those declarations.
            RuntimeExtension ext = (RuntimeExtension) this.ctx.locateService(RUNTIME_EXTENSION_NAME, ref);
            org.apache.sling.scripting.sightly.extension.RuntimeExtension slingExt =
                    new RuntimeExtensionAdapter(ext);

            Dictionary<String, Object> props = createServiceProperties(ref);
            // The Sling extension is published under the name the deprecated extension reports,
            // overriding any property of that key copied from the original service.
            props.put(org.apache.sling.scripting.sightly.extension.RuntimeExtension.NAME, ext.name());
            reg = this.ctx.getBundleContext().registerService(org.apache.sling.scripting.sightly.extension
                    .RuntimeExtension.class.getName(), slingExt, props);
        }
        // Stores null when no context exists yet, marking the reference for activate to bind
        // later.
        this.adapterRegistrations.put(ref, reg);
    }

    private void bindUseProvider(ServiceReference ref) {
        ServiceRegistration reg = null;
        if (ctx != null) {
            UseProvider ext = (UseProvider) this.ctx.locateService(USE_PROVIDER_NAME, ref);
            org.apache.sling.scripting.sightly.use.UseProvider slingExt =
                    new UseProviderAdapter(ext);

            Dictionary<String, Object> props = createServiceProperties(ref);
            // The deprecated priority becomes the service ranking, so a provider reporting
            // priority 100 ranks above one reporting 0 under the OSGi ranking order.
            props.put(Constants.SERVICE_RANKING, ext.priority());
            reg = this.ctx.getBundleContext().registerService(org.apache.sling.scripting.sightly.use
                    .UseProvider.class.getName(), slingExt, props);
        }
        this.adapterRegistrations.put(ref, reg);
    }

    private void unregister(ServiceReference ref) {
        // A reference recorded with a null placeholder, or never recorded, is just removed with
        // nothing to unregister.
        ServiceRegistration reg = adapterRegistrations.remove(ref);
        if (reg != null) {
            reg.unregister();
        }
    }

    private Dictionary<String, Object> createServiceProperties(final ServiceReference ref) {
        Dictionary<String, Object> props = new Hashtable<String, Object>();
        // Every property of the original service is copied; on registration the framework sets its
        // own values for keys such as service.id and objectClass.
        for (String prop : ref.getPropertyKeys()) {
            props.put(prop, ref.getProperty(prop));
        }
        return props;
    }

}
