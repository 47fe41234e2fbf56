package com.valmevia.store.factory;

/**
 * Builds objects O from their stored form I, and transcribes them back.
 */
public interface Factory<I, O> extends Builder<I, O>, Transcriber<I, O>
{
}
