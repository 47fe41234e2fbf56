/*
 * Checks that Query and Filter equality and hash codes depend on their contents, not on the order
 * in which predicates or settings are added, and that a change in a single value makes them
 * differ.
 */
package com.valmevia.store.query;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class EqualityTest
{
    @Test
    public void queriesCompareEveryPredicate()
    {
        Query query = new Query("name", "Ann").greaterThan("age", 10).all("tags", "a");
        // The same three predicates as above, added in reverse order, with equal standing in for
        // the constructor's name pair.
        Query same = new Query().all("tags", "a").greaterThan("age", 10).equal("name", "Ann");
        assertEquals(query, same);
        assertEquals(query.hashCode(), same.hashCode());

        // Only the value of the all predicate differs, "b" instead of "a".
        Query otherAll = new Query("name", "Ann").greaterThan("age", 10).all("tags", "b");
        assertNotEquals(query, otherAll);
        assertNotEquals(query.hashCode(), otherAll.hashCode());
    }

    @Test
    public void filtersCompareEveryField()
    {
        Filter filter = new Filter(false).property("name").slice("scores", 0, 2).addHintIndex("age", 1);
        // The same projection, slice and hint as above, added in another order.
        Filter same = new Filter(false).addHintIndex("age", 1).slice("scores", 0, 2).property("name");
        assertEquals(filter, same);
        assertEquals(filter.hashCode(), same.hashCode());

        // Only the slice changes, from skip 0 and take 2 to skip 5 and take 1.
        Filter otherSlice = new Filter(false).property("name").slice("scores", 5, 1).addHintIndex("age", 1);
        // Only the hint's direction changes, from ascending 1 to descending -1.
        Filter otherHint = new Filter(false).property("name").slice("scores", 0, 2).addHintIndex("age", -1);
        assertNotEquals(filter, otherSlice);
        assertNotEquals(filter.hashCode(), otherSlice.hashCode());
        assertNotEquals(filter, otherHint);
        assertNotEquals(filter.hashCode(), otherHint.hashCode());
    }
}
