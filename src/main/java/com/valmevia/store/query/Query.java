package com.valmevia.store.query;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A Query is an object comparable to a tree, where the leaves are values for which we check some sort of equality or
 * inequality with an object to query.
 *
 */
public class Query
{
    /**
     * The only predicate map created up front; the others stay null until their first setter call,
     * so their whole-map getters can return null.
     */
    private final Map<String,Object> equal;
    private Map<String,Collection<?>> in;
    private Map<String,Collection<?>> notIn;
    private Map<String,Collection<?>> all;
    private Map<String,Object> notEqual;
    private Map<String,Object> greaterThan;
    private Map<String,Object> lowerThan;
    private Map<String,Object> greaterThanOrEqual;
    private Map<String,Object> lowerThanOrEqual;
    private Map<String,Boolean> exists;

    /**
     * Instantiate a new Query object that we'll be able to build upon later on.
     */
    public Query()
    {
        this.equal = new HashMap<>();
    }

    /**
     * Instantiate a new Query object with a simple property equality predicate (i.e. updates the Query tree during the
     * initialization phase).
     *
     * @param property Property from the tree that we wish to check for equality with the value.
     * @param value Object value that we're comparing the field value with.
     */
    public Query(String property, Object value)
    {
        this();
        this.equal(property, value);
    }

    /**
     * Check if the property "property" is, or holds, the value "value".
     *
     * @param property Field to query on.
     *
     * @return The same Query object but with the added predicate.
     */
    public Query equal(String property, Object value)
    {
        // Each predicate kind keeps one entry per property: a second call for the same property
        // replaces the earlier value.
        this.equal.put(property, value);
        return this;
    }

    /**
     * Check if the property "property" does not have, or hold, the value "value".
     *
     * @param property Field to query on.
     *
     * @return The same Query object but with the added predicate.
     */
    public Query notEqual(String property, Object value)
    {
        // Created on first use, which keeps unused predicate kinds null.
        if (this.notEqual == null)
            this.notEqual = new HashMap<>();
        this.notEqual.put(property, value);
        return this;
    }

    /**
     * Check if the property "property" takes any value from the "values" parameter.
     *
     * @param property Field to query on.
     *
     * @return The same Query object but with the added predicate.
     */
    public Query in(String property, Object... values)
    {
        // The varargs array is wrapped by Arrays.asList into a fixed-size list; calling with no
        // values stores an empty list.
        return this.in(property, Arrays.asList(values));
    }

    public Query in(String property, Collection<?> values)
    {
        if (this.in == null)
            this.in = new HashMap<>();
        // The collection is stored as given, so later changes to it show through this query.
        this.in.put(property, values);
        return this;
    }

    /**
     * Check if the property "property" takes all values from the "values" parameter.
     *
     * @param property Field to query on.
     *
     * @return The same Query object but with the added predicate.
     */
    public Query all(String property, Object... values)
    {
        // Same wrapping as in: calling with no values stores an empty list.
        return this.all(property, Arrays.asList(values));
    }

    public Query all(String property, Collection<?> values)
    {
        if (this.all == null)
            this.all = new HashMap<>();
        this.all.put(property, values);
        return this;
    }

    /**
     * Check if the property "property" does not take any value from the "values" parameter.
     *
     * @param property Field to query on.
     *
     * @return The same Query object but with the added predicate.
     */
    public Query notIn(String property, Object... values)
    {
        return this.notIn(property, Arrays.asList(values));
    }

    public Query notIn(String property, Collection<?> values)
    {
        if (this.notIn == null)
            this.notIn = new HashMap<>();
        this.notIn.put(property, values);
        return this;
    }

    /**
     * Check if the property "property" is in some way greater than "value".
     *
     * @param property Field to query on.
     *
     * @return The same Query object but with the added predicate.
     */
    public Query greaterThan(String property, Object value)
    {
        if (this.greaterThan == null)
            this.greaterThan = new HashMap<>();
        this.greaterThan.put(property, value);
        return this;
    }

    /**
     * Check if the property "property" is in some way lower than "value".
     *
     * @param property Field to query on.
     *
     * @return The same Query object but with the added predicate.
     */
    public Query lowerThan(String property, Object value)
    {
        if (this.lowerThan == null)
            this.lowerThan = new HashMap<>();
        this.lowerThan.put(property, value);
        return this;
    }

    /**
     * Check if the property "property" is in some way greater than or equal to "value".
     *
     * @param property Field to query on.
     *
     * @return The same Query object but with the added predicate.
     */
    public Query greaterThanOrEqual(String property, Object value)
    {
        if (this.greaterThanOrEqual == null)
            this.greaterThanOrEqual = new HashMap<>();
        this.greaterThanOrEqual.put(property, value);
        return this;
    }

    /**
     * Check if the property "property" is in some way lower than or equal to "value".
     *
     * @param property Field to query on.
     *
     * @return The same Query object but with the added predicate.
     */
    public Query lowerThanOrEqual(String property, Object value)
    {
        if (this.lowerThanOrEqual == null)
            this.lowerThanOrEqual = new HashMap<>();
        this.lowerThanOrEqual.put(property, value);
        return this;
    }

    /**
     * Check if the property "property" exists or does not exist depending on whether "exists" is true or not.
     *
     * @param property Field to query on.
     * @param exists  Whether we expect the property field to be present or not.
     *
     * @return The same Query object but with the added predicate.
     */
    public Query exists(String property, Boolean exists)
    {
        if (this.exists == null)
            this.exists = new HashMap<>();
        // The flag is stored as given, so a null Boolean is kept and getExists then returns null
        // just as for an unset property.
        this.exists.put(property, exists);
        return this;
    }

    /*
     * Methods to retrieve values specific to a certain property
     */

    public Object getEqual(String property)
    {
        // Null means either no equality predicate on this property or one whose value is null.
        return this.equal.get(property);
    }

    public Collection<?> getIn(String property)
    {
        // The null check is needed because in stays null until the first in() call; null is also
        // returned for a property never set.
        return this.in == null
            ? null
            : this.in.get(property);
    }

    public Collection<?> getNotIn(String property)
    {
        return this.notIn == null
            ? null
            : this.notIn.get(property);
    }

    public Object getNotEqual(String property)
    {
        return this.notEqual == null
            ? null
            : this.notEqual.get(property);
    }

    public Object getGreaterThan(String property)
    {
        return this.greaterThan == null
            ? null
            : this.greaterThan.get(property);
    }

    public Object getLowerThan(String property)
    {
        return this.lowerThan == null
            ? null
            : this.lowerThan.get(property);
    }

    public Object getGreaterThanOrEqual(String property)
    {
        return this.greaterThanOrEqual == null
            ? null
            : this.greaterThanOrEqual.get(property);
    }

    public Object getLowerThanOrEqual(String property)
    {
        return this.lowerThanOrEqual == null
            ? null
            : this.lowerThanOrEqual.get(property);
    }

    public Boolean getExists(String property)
    {
        return this.exists == null
            ? null
            : this.exists.get(property);
    }

    /*
     * Methods to retrieve the whole queries' values for all properties
     */

    public Map<String,Object> getEqual()
    {
        // Returns the live map, never null; changes made through it alter the query's equality and
        // hash code.
        return this.equal;
    }

    public Map<String,Collection<?>> getIn()
    {
        // Null until in() has been called once; otherwise the live map.
        return this.in;
    }

    public Map<String,Collection<?>> getAll()
    {
        return this.all;
    }

    public Map<String,Collection<?>> getNotIn()
    {
        return this.notIn;
    }

    public Map<String,Object> getNotEqual()
    {
        return this.notEqual;
    }

    public Map<String,Object> getGreaterThan()
    {
        return this.greaterThan;
    }

    public Map<String,Object> getLowerThan()
    {
        return this.lowerThan;
    }

    public Map<String,Object> getGreaterThanOrEqual()
    {
        return this.greaterThanOrEqual;
    }

    public Map<String,Object> getLowerThanOrEqual()
    {
        return this.lowerThanOrEqual;
    }

    public Map<String,Boolean> getExists()
    {
        return this.exists;
    }

    /*
     * equals / hashCode overrides to allow for proper behavior with Hashtables (and similar).
     */

    @Override
    public boolean equals(Object object)
    {
        // instanceof also rejects null and accepts instances of Query subclasses.
        if (!(object instanceof Query))
            return false;
        final Query that = (Query) object;

        // HashMap equality ignores insertion order, so queries given the same predicates in any
        // order compare equal.
        return (this.equal == that.equal || Objects.equals(this.equal, that.equal))
            && (this.in == that.in || Objects.equals(this.in, that.in))
            && (this.notIn == that.notIn || Objects.equals(this.notIn, that.notIn))
            && (this.all == that.all || Objects.equals(this.all, that.all))
            && (this.notEqual == that.notEqual || Objects.equals(this.notEqual, that.notEqual))
            && (this.greaterThan == that.greaterThan || Objects.equals(this.greaterThan, that.greaterThan))
            && (this.lowerThan == that.lowerThan || Objects.equals(this.lowerThan, that.lowerThan))
            && (this.greaterThanOrEqual == that.greaterThanOrEqual || Objects.equals(this.greaterThanOrEqual, that.greaterThanOrEqual))
            && (this.lowerThanOrEqual == that.lowerThanOrEqual || Objects.equals(this.lowerThanOrEqual, that.lowerThanOrEqual))
            && (this.exists == that.exists || Objects.equals(this.exists, that.exists))
            ;
    }

    @Override
    public int hashCode()
    {
        // Objects.hash accepts null maps; the result changes whenever a predicate is added, so a
        // query should not be modified while used as a hash key.
        return Objects.hash(
            this.equal,
            this.in,
            this.notIn,
            this.all,
            this.notEqual,
            this.greaterThan,
            this.lowerThan,
            this.greaterThanOrEqual,
            this.lowerThanOrEqual,
            this.exists
        );
    }
}
