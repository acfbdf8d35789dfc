package io.sightly.java.api;

import javax.script.Bindings;

/**
 * Encapsulates the logic for the Sightly use statement (<code>data-sly-use</code>)
 * <p>
 * Implementors of this interface can act as scripts or be used as helper objects that provide additional logic
 * to an underlying script.
 * </p>
 */
@Deprecated
public interface Use extends org.apache.sling.scripting.sightly.pojo.Use {

    /**
     * Initializes the use instance. This method is called by the Sightly engine with a (possibly empty) set of bindings
     * pertaining to the use statement.  The implementation of this method should interpret the bindings and
     * initialize the object accordingly.
     *
     * @param bindings the Sightly supplied bindings
     */
    void init(Bindings bindings);
}
