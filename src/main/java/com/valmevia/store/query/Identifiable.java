package com.valmevia.store.query;

/**
 * Identifiable is a completely arbitrary interface attributing the capacity for an object to be identified through an ID
 * of type T.
 */
public interface Identifiable<T>
{
    /**
     * Returns this object's identifier; T is unconstrained, so any type may serve.
     */
    T getId();
}
