package com.valmevia.store.query;

/**
 * An IdentityMarker is an interface specifying classes that possess a mean to attribute an identifier to objects being
 * persisted.
 * An identifier is here meant as some attribute, an id for instance, that can be used to identify one record in a DB.
 * The generic types O and I stand for Output and Input, O being the type for an identifier and I the type for the object
 * on which the identification process is applied.
 */
public interface IdentityMarker<I,O>
{
    O identify(I object);
}
