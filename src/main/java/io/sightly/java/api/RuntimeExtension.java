package io.sightly.java.api;

/**
 * A runtime extension of the Sightly engine, registered as an OSGi service and called by its name.
 */
@Deprecated
public interface RuntimeExtension {

    /**
     * @return the name under which the extension is called
     */
    String name();

    /**
     * Provides an instance of the extension for one rendering.
     *
     * @param renderContext the context of the rendering
     * @return the extension instance
     */
    ExtensionInstance provide(RenderContext renderContext);
}
