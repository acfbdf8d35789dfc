/*
 * Lets a deprecated io.sightly RuntimeExtension serve as a Sling RuntimeExtension. Each call wraps
 * the Sling render context in the deprecated RenderContext type, asks the delegate for an
 * ExtensionInstance, and passes the arguments straight to it.
 */
package io.sightly.java.impl.graniteAdapter;

import io.sightly.java.api.ExtensionInstance;

import org.apache.sling.scripting.sightly.extension.RuntimeExtension;
import org.apache.sling.scripting.sightly.render.RenderContext;

public class RuntimeExtensionAdapter implements RuntimeExtension {

    private final io.sightly.java.api.RuntimeExtension delegatee;

    public RuntimeExtensionAdapter(final io.sightly.java.api.RuntimeExtension delegatee) {
        this.delegatee = delegatee;
    }

    @Override
    public Object call(final RenderContext renderContext, final Object... arguments) {
        // A new context wrapper is built on every call, and the instance returned by provide is
        // used once and not kept.
        ExtensionInstance instance = delegatee.provide(new io.sightly.java.api.RenderContext(renderContext));
        return instance.call(arguments);
    }
}
