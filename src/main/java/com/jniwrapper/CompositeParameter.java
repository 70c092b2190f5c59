package com.jniwrapper;

/**
 * This interface marks out parameters which can be represented by several
 * independent parameters.
 */

public interface CompositeParameter {
}
