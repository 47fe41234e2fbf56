/*
 * Turns one input object into a new output object of another type.
 */
package com.valmevia.store.factory;

public interface Builder<I, O>
{
    O build(I object);
}
