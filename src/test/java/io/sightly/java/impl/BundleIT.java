/*
 * Integration tests for the bundle under test, run in an embedded OSGi framework holding the other
 * bundles from target/bundles. Each test starts that bundle at a chosen point and then, acting as
 * the Sling engine, looks up the Sling services it registers and calls them. Services of the
 * deprecated io.sightly.java.api types are JDK proxies of the bundle's own interfaces, registered
 * with an "own" property, so the matching adapter can be found by a filter on it. Lookups poll
 * until services appear or vanish. The framework, its context and the bundle are set up fresh
 * before each test and stopped after it.
 */
package io.sightly.java.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.sling.scripting.sightly.SightlyException;
import org.apache.sling.scripting.sightly.extension.RuntimeExtension;
import org.apache.sling.scripting.sightly.pojo.Use;
import org.apache.sling.scripting.sightly.use.ProviderOutcome;
import org.apache.sling.scripting.sightly.use.UseProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Runs the built bundle in an embedded Felix with SCR, registers deprecated services and does the Sling
 * engine's part by calling the adapters that the bundle registers.
 */
public class BundleIT {

    private Framework framework;
    private BundleContext context;
    /**
     * Installed by startFramework but not started, so each test can register services before and
     * after its activation.
     */
    private Bundle bundle;

    @Before
    public void startFramework() throws Exception {
        Map<String, String> config = new HashMap<String, String>();
        config.put(Constants.FRAMEWORK_STORAGE, "target/felix-test");
        // The storage directory is wiped when the framework is first initialised, so leftovers
        // from an earlier run are not reinstalled.
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        // The system bundle exports the packages named in the system property sling.packages, so
        // bundles and this test share one copy of those classes; the casts of looked-up services
        // to the Sling interfaces rely on that.
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, System.getProperty("sling.packages"));
        // Uses the first FrameworkFactory found on the class path; with none, next() throws.
        framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        context = framework.getBundleContext();
        List<Bundle> bundles = new ArrayList<Bundle>();
        for (File file : new File("target/bundles").listFiles()) {
            // Any file whose name contains "gogo" is left out.
            if (!file.getName().contains("gogo")) {
                bundles.add(context.installBundle(file.toURI().toString()));
            }
        }
        for (Bundle other : bundles) {
            // Fragments cannot be started, so only bundles without a Fragment-Host header are
            // started.
            if (other.getHeaders().get(Constants.FRAGMENT_HOST) == null) {
                other.start();
            }
        }
        bundle = context.installBundle(new File(System.getProperty("bundle")).toURI().toString());
    }

    @After
    public void stopFramework() throws Exception {
        framework.stop();
        // Waits at most ten seconds for the framework to stop.
        framework.waitForStop(10000);
    }

    @Test
    public void activatorUninstallsTheSightlyJsBundleOnceActive() throws Exception {
        Bundle before = installAndStart("io.sightly.js.bundle");
        Bundle other = installAndStart("other.bundle");
        bundle.start();
        Bundle after = installAndStart("io.sightly.js.bundle");
        // Both bundles named io.sightly.js.bundle, installed before and after the start, are
        // expected gone, while an unrelated bundle stays active; none of the states is polled.
        assertEquals(Bundle.UNINSTALLED, before.getState());
        assertEquals(Bundle.UNINSTALLED, after.getState());
        assertEquals(Bundle.ACTIVE, other.getState());
    }

    @Test
    public void runtimeExtensionsAreAdaptedUnderTheirNames() throws Exception {
        ServiceRegistration<?> before = register("RuntimeExtension", "before");
        bundle.start();
        register("RuntimeExtension", "after");
        // A deprecated extension registered after the start is adapted too; the adapter carries
        // the extension's name() as extension.name and keeps the original's own property.
        assertNotNull(await(RuntimeExtension.class, "(&(org.apache.sling.scripting.sightly.extension.name=after)(own=after))", true));
        ServiceReference<?>[] refs = await(RuntimeExtension.class, "(&(org.apache.sling.scripting.sightly.extension.name=before)(own=before))", true);
        RuntimeExtension adapter = (RuntimeExtension) context.getService(refs[0]);
        // The adapter hands its arguments on to the deprecated extension instance, which returns
        // them as a list: "a" and 1 give ["a", 1].
        assertEquals(Arrays.asList("a", 1), adapter.call(null, "a", 1));
        before.unregister();
        // Not polled: the adapter must be gone once unregister returns; getServiceReferences gives
        // null when nothing matches.
        assertNull(context.getServiceReferences(RuntimeExtension.class.getName(), "(own=before)"));
    }

    @Test
    public void useProvidersAreAdaptedByPriority() throws Exception {
        register("UseProvider", "provider");
        bundle.start();
        // The provider's priority() of 7 is expected as the adapter's service.ranking.
        ServiceReference<?>[] refs = await(UseProvider.class, "(&(service.ranking=7)(own=provider))", true);
        UseProvider adapter = (UseProvider) context.getService(refs[0]);
        // The identifier "result" becomes the value of the proxied outcome, and getResult returns
        // it; the identifier "failure" gives a failed outcome.
        ProviderOutcome outcome = adapter.provide("result", null, null);
        assertTrue(outcome.isSuccess());
        assertEquals("result", outcome.getResult());
        assertTrue(adapter.provide("failure", null, null).isFailure());
    }

    @Test
    public void objectModelRefusesInternalOperations() throws Exception {
        bundle.start();
        register("RuntimeExtension", "model");
        RuntimeExtension adapter = (RuntimeExtension) context.getService(await(RuntimeExtension.class, null, true)[0]);
        try {
            // A single null becomes the render context with an empty argument array, so the
            // deprecated instance asks its object model to coerce and the adapter's exception must
            // reach this call.
            adapter.call(null);
            fail();
        } catch (SightlyException e) {
            assertEquals("coerceToString is an internal method", e.getMessage());
        }
    }

    @Test
    public void deprecatedUseObjectsAreSlingUseObjects() throws Exception {
        // Loaded through the bundle's class loader, so it is the bundle's own Use type that must
        // extend the Sling Use interface.
        assertTrue(Use.class.isAssignableFrom(bundle.loadClass("io.sightly.java.api.Use")));
    }

    @Test
    public void disablingTheComponentRemovesItsAdapters() throws Exception {
        bundle.start();
        register("RuntimeExtension", "extension");
        register("UseProvider", "provider");
        assertNotNull(await(RuntimeExtension.class, null, true));
        assertNotNull(await(UseProvider.class, null, true));
        Object scr = context.getService(context.getServiceReference("org.osgi.service.component.runtime.ServiceComponentRuntime"));
        // The SCR runtime is called through reflection by method name; the component is looked up
        // under the AdapterRegistrar class name.
        Object description = scr.getClass().getMethod("getComponentDescriptionDTO", Bundle.class, String.class)
                .invoke(scr, bundle, AdapterRegistrar.class.getName());
        scr.getClass().getMethod("disableComponent", description.getClass()).invoke(scr, description);
        assertNull(await(RuntimeExtension.class, null, false));
        assertNull(await(UseProvider.class, null, false));
        // Disabling the component must remove both adapters while the bundle itself stays active.
        assertEquals(Bundle.ACTIVE, bundle.getState());
    }

    private Bundle installAndStart(String symbolicName) throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue(Constants.BUNDLE_MANIFESTVERSION, "2");
        manifest.getMainAttributes().putValue(Constants.BUNDLE_SYMBOLICNAME, symbolicName);
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        new JarOutputStream(jar, manifest).close();
        // The nanoTime suffix gives each install its own location, since installing at an existing
        // location returns the already installed bundle instead of a new one.
        Bundle installed = context.installBundle(symbolicName + System.nanoTime(), new ByteArrayInputStream(jar.toByteArray()));
        installed.start();
        return installed;
    }

    /**
     * Registers a deprecated service of this bundle's API whose name() is the given name, also put under
     * the property "own".
     */
    private ServiceRegistration<?> register(String type, String name) throws Exception {
        Hashtable<String, Object> properties = new Hashtable<String, Object>();
        properties.put("own", name);
        return context.registerService("io.sightly.java.api." + type, deprecated(type, name), properties);
    }

    /**
     * A deprecated extension, provider, extension instance or outcome: an extension instance returns its
     * arguments, or with none asks the object model of its render context to coerce; an outcome fails for
     * the identifier "failure"; providers have the priority 7.
     */
    private Object deprecated(String type, final Object value) throws Exception {
        // The interface is loaded from the bundle, so the proxy implements the same class the
        // bundle's code sees.
        Class<?> api = bundle.loadClass("io.sightly.java.api." + type);
        return Proxy.newProxyInstance(api.getClassLoader(), new Class<?>[]{api}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                String name = method.getName();
                if (name.equals("provide")) {
                    // One argument means RuntimeExtension.provide, giving an instance that holds
                    // the render context; otherwise it is UseProvider.provide, giving an outcome
                    // that holds the identifier.
                    return args.length == 1 ? deprecated("ExtensionInstance", args[0]) : deprecated("ProviderOutcome", args[0]);
                } else if (name.equals("call")) {
                    // The proxy receives a varargs call as a single Object array.
                    Object[] arguments = (Object[]) args[0];
                    if (arguments.length > 0) {
                        return Arrays.asList(arguments);
                    }
                    Object model = value.getClass().getMethod("getObjectModel").invoke(value);
                    try {
                        return model.getClass().getMethod("coerceToString", Object.class).invoke(model, "text");
                    } catch (InvocationTargetException e) {
                        // Rethrows the object model's own exception instead of the reflection
                        // wrapper, so the test can catch it by type.
                        throw e.getCause();
                    }
                } else if (name.equals("isFailure")) {
                    return value.equals("failure");
                } else if (name.equals("priority")) {
                    return 7;
                } else if (name.equals("hashCode")) {
                    // Identity-based hashCode and equals; without them the fallthrough below would
                    // return the value, and a String returned from hashCode fails the proxy with a
                    // ClassCastException.
                    return System.identityHashCode(proxy);
                } else if (name.equals("equals")) {
                    return proxy == args[0];
                }
                // Serves name() and getResult(), both of which yield the value given at creation.
                return value;
            }
        });
    }

    /**
     * The Sling services of a type and filter, once they are there, or null once there are none; waits
     * five seconds at most.
     */
    private ServiceReference<?>[] await(Class<?> type, String filter, boolean there) throws Exception {
        ServiceReference<?>[] refs = context.getServiceReferences(type.getName(), filter);
        // Checks at most fifty more times, 100 ms apart, about five seconds in all; if the wait
        // runs out, the last lookup is returned as it stands and the caller's assertion fails.
        for (int i = 0; i < 50 && (refs != null) != there; i++) {
            Thread.sleep(100);
            refs = context.getServiceReferences(type.getName(), filter);
        }
        return refs;
    }
}
