/*
 * Converts an object of type O back into type I, opposite to Builder's direction.
 */
package com.valmevia.store.factory;

public interface Transcriber<I, O>
{
    I transcript(O object);
}
