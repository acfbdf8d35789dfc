/*
 * Presents a Sling RenderContext as the deprecated ObjectModel type, but each ObjectModel
 * operation here, from property resolution and the coercions to the comparisons, throws
 * SightlyException naming the method as internal. Code written against the deprecated API
 * therefore cannot resolve or coerce values through this object; the wrapped context is only held.
 */
package io.sightly.java.impl.slingAdapter;

import io.sightly.java.api.ObjectModel;

import java.util.Collection;
import java.util.Map;

import org.apache.sling.scripting.sightly.SightlyException;
import org.apache.sling.scripting.sightly.render.RenderContext;

public class ObjectModelAdapter implements ObjectModel {

    private final RenderContext delegatee;

    public ObjectModelAdapter(final RenderContext delegatee) {
        this.delegatee = delegatee;
    }

    @Override
    public Object resolveProperty(final Object target, final Object property) {
        // Throwing rather than returning a default value makes any use fail at once with the
        // method name in the message, instead of yielding a plausible but wrong result.
        throw new SightlyException("resolveProperty is an internal method");
    }

    @Override
    public String coerceToString(final Object target) {
        throw new SightlyException("coerceToString is an internal method");
    }

    @Override
    public boolean coerceToBoolean(final Object object) {
        throw new SightlyException("coerceToBoolean is an internal method");
    }

    @Override
    public Number coerceNumeric(final Object object) {
        throw new SightlyException("coerceNumeric is an internal method");
    }

    @Override
    public Collection<Object> coerceToCollection(final Object object) {
        throw new SightlyException("coerceToCollection is an internal method");
    }

    @Override
    public Map coerceToMap(final Object object) {
        throw new SightlyException("coerceToMap is an internal method");
    }

    @Override
    public boolean strictEq(final Object left, final Object right) {
        throw new SightlyException("strictEq is an internal method");
    }

    @Override
    public boolean lt(final Object left, final Object right) {
        throw new SightlyException("lt is an internal method");
    }

    @Override
    public boolean leq(final Object left, final Object right) {
        throw new SightlyException("leq is an internal method");
    }
}
