package io.sightly.java.api;

/**
 * An instance of a runtime extension, provided for one rendering.
 */
@Deprecated
public interface ExtensionInstance {

    /**
     * Calls the extension.
     *
     * @param arguments the arguments of the call
     * @return the result of the call
     */
    Object call(Object... arguments);
}
