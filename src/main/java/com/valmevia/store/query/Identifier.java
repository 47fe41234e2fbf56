package com.valmevia.store.query;

/**
 * Wraps a Query value that is an identifier, so that the store turns it into its stored form.
 */
public class Identifier
{
    private final Object value;

    public Identifier(Object value)
    {
        this.value = value;
    }

    public Object value()
    {
        return this.value;
    }

    public boolean hasType(Class<?> type)
    {
        return type.isInstance(this.value);
    }
}
