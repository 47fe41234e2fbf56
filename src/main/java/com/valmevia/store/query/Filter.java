package com.valmevia.store.query;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A Filter object indicates specifications made for the attribution of a chosen set of object properties from a query
 * result.
 * The ordering of sorted properties is set to *ASC* (Ascending) by default.
 *
 */
public class Filter
{
    /**
     * -1 marks skip and max as unset; the setters store any int, negatives included, without
     * checking.
     */
    private final Set<String> properties;
    private final boolean includeAll;
    private int skip;
    private int max;
    private String sort;
    private Order order;
    private final Map<String, Integer> hint;
    private final Map<String, List<Integer>> slices;

    public Filter()
    {
        this(true);
    }

    public Filter(boolean includeAll)
    {
        this.properties = new HashSet<>();
        this.includeAll = includeAll;
        this.skip = -1;
        this.max = -1;
        this.sort = null;
        // The order defaults to ASC even while no sort key is set, so sort() may be null while
        // order() is not.
        this.order = Order.ASC;
        // LinkedHashMap keeps hint keys in the order first added; putting an existing key again
        // replaces its value but keeps its position.
        this.hint = new LinkedHashMap<>();
        this.slices = new HashMap<>();
    }

    /*
     * Methods to set and retrieve values for the filter
     */

    public Filter property(String key)
    {
        this.properties.add(key);
        return this;
    }

    public Filter property(String... keys)
    {
        // Duplicate keys collapse because properties is a set; a null array throws
        // NullPointerException.
        Collections.addAll(this.properties, keys);
        return this;
    }

    public Filter skip(int skip)
    {
        this.skip = skip;
        return this;
    }

    public Filter max(int max)
    {
        this.max = max;
        return this;
    }

    public Filter sort(String key, Order order)
    {
        this.sort = key;
        this.order = order;
        return this;
    }

    public Set<String> getProperties()
    {
        // Returns the live set, so changes made through it alter this filter's equality and hash
        // code.
        return this.properties;
    }

    public boolean includeAll()
    {
        return this.includeAll;
    }

    public int skip()
    {
        return this.skip;
    }

    public int max()
    {
        return this.max;
    }

    public String sort()
    {
        return this.sort;
    }

    public Order order()
    {
        return this.order;
    }

    public Map<String, Integer> getHint()
    {
        return this.hint;
    }

    public Filter addHintIndex(String indexKey, Integer indexValue)
    {
        this.hint.put(indexKey, indexValue);
        return this;
    }

    public Map<String, List<Integer>> getSlices()
    {
        return this.slices;
    }

    /**
     * Indicate the slice of an array property that should be considered.
     *
     * @return An instance of the filter being accessed.
     */
    public Filter slice(String property, Integer... indexes)
    {
        // A later call for the same property replaces the earlier slice; calling with no indexes
        // stores an empty list.
        this.slices.put(property, Arrays.asList(indexes));
        return this;
    }

    /*
     * Enum describing the different possibles values for ordering properties.
     */
    public enum Order
    {
        /**
         * Stands for "Ascending", ordering results so that smaller values appear first.
         */
        ASC(1),
        /**
         * Stands for "Descending", ordering results so that larger values appear first.
         */
        DESC(-1);

        int code;

        Order(int code)
        {
            this.code = code;
        }

        public int getCode()
        {
            return this.code;
        }
    }

    /*
     * equals / hashCode overrides to allow for proper behavior with Hashtables (and similar).
     */

    @Override
    public boolean equals(Object object)
    {
        // instanceof also rejects null, and lets instances of Filter subclasses compare equal.
        if (!(object instanceof Filter))
            return false;
        final Filter that = (Filter) object;

        return this.skip == that.skip
                && this.max == that.max
                && this.order == that.order
                && (this.sort == that.sort || Objects.equals(this.sort, that.sort))
                && this.includeAll == that.includeAll
                && (this.properties == that.properties || Objects.equals(this.properties, that.properties))
                && (this.hint == that.hint || Objects.equals(this.hint, that.hint))
                && (this.slices == that.slices || Objects.equals(this.slices, that.slices))
                ;
    }

    @Override
    public int hashCode()
    {
        // Hashes exactly the fields equals compares, so equal filters share a hash code.
        return Objects.hash(
                this.properties,
                this.includeAll,
                this.skip,
                this.max,
                this.sort,
                this.order,
                this.hint,
                this.slices
        );
    }
}
