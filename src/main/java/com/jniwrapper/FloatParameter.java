package com.jniwrapper;

/**
 * A floating value.
 */
public interface FloatParameter {
    /**
     * The value is widened to double whatever the C type's length.
     */
    double getValue();
}
