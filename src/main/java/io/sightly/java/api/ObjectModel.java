package io.sightly.java.api;

import java.util.Collection;
import java.util.Map;

/**
 * The object model of the Sightly engine: property resolution, coercion and comparison.
 */
@Deprecated
public interface ObjectModel {

    Object resolveProperty(Object target, Object property);

    String coerceToString(Object target);

    boolean coerceToBoolean(Object object);

    Number coerceNumeric(Object object);

    Collection<Object> coerceToCollection(Object object);

    Map coerceToMap(Object object);

    boolean strictEq(Object left, Object right);

    boolean lt(Object left, Object right);

    boolean leq(Object left, Object right);
}
