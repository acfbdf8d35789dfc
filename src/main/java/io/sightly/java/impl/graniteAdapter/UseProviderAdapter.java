/*
 * Lets a deprecated io.sightly UseProvider serve as a Sling UseProvider by forwarding the
 * identifier and arguments with the render context wrapped in the deprecated type, then
 * translating the deprecated outcome into a Sling ProviderOutcome.
 */
package io.sightly.java.impl.graniteAdapter;

import javax.script.Bindings;

import org.apache.sling.scripting.sightly.render.RenderContext;
import org.apache.sling.scripting.sightly.use.ProviderOutcome;
import org.apache.sling.scripting.sightly.use.UseProvider;

public class UseProviderAdapter implements UseProvider {

    private final io.sightly.java.api.UseProvider delegatee;

    public UseProviderAdapter(final io.sightly.java.api.UseProvider delegatee) {
        this.delegatee = delegatee;
    }

    @Override
    public ProviderOutcome provide(final String identifier, final RenderContext renderContext,
                                   final Bindings arguments) {
        io.sightly.java.api.ProviderOutcome result = delegatee.provide(identifier, new io.sightly.java.api
                .RenderContext(renderContext), arguments);
        // Only the failure flag and the result object cross over: a failed outcome becomes a Sling
        // failure without a result, and anything else a success holding the same result.
        return result.isFailure() ? ProviderOutcome.failure() : ProviderOutcome.success(result.getResult());
    }
}
