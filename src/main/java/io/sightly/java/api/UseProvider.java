package io.sightly.java.api;

import javax.script.Bindings;

/**
 * Provides the objects of the Sightly use statement (<code>data-sly-use</code>).
 */
@Deprecated
public interface UseProvider {

    /**
     * Provides the object for an identifier.
     *
     * @param identifier    the identifier of the use statement
     * @param renderContext the context of the rendering
     * @param arguments     the arguments of the use statement
     * @return the outcome, a success with the object or a failure
     */
    ProviderOutcome provide(String identifier, RenderContext renderContext, Bindings arguments);

    /**
     * @return the priority of this provider; providers of higher priority are asked first
     */
    int priority();
}
