package io.sightly.java.api;

import io.sightly.java.impl.slingAdapter.ObjectModelAdapter;

/**
 * The context of a rendering, as handed to the deprecated extensions and use providers.
 */
@Deprecated
public class RenderContext {

    private final ObjectModel objectModel;

    public RenderContext(final org.apache.sling.scripting.sightly.render.RenderContext renderContext) {
        this.objectModel = new ObjectModelAdapter(renderContext);
    }

    /**
     * @return the object model of the rendering
     */
    public ObjectModel getObjectModel() {
        return objectModel;
    }
}
