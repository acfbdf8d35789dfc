package io.sightly.java.api;

/**
 * The outcome of a {@link UseProvider}.
 */
@Deprecated
public interface ProviderOutcome {

    /**
     * @return <code>true</code> if the provider could not provide an object
     */
    boolean isFailure();

    /**
     * @return the provided object
     */
    Object getResult();
}
