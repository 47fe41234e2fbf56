package com.valmevia.store;

import com.valmevia.store.query.Filter;
import com.valmevia.store.query.Query;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * This interface describes a specialized model for CRUD operations over a set of entities T.
 *
 *
 * @param <T> The entity type operated by this store
 */
public interface Store<T>
{
    /**
     * In the MongoDB store, overloads without a Filter pass null, which returns every field with
     * no sort, limit or skip.
     */
    T find(String identifier);
    T find(String identifier, Filter filter);
    T find(Query query);
    T find(Query query, Filter filter);

    boolean has(String identifier);
    boolean has(Query query);

    List<T> list(Collection<String> identifiers);
    List<T> list(Collection<String> identifiers, Filter filter);
    List<T> list(Query query);
    List<T> list(Query query, Filter filter);

    /**
     * Maps are keyed by identifier; when two entities share one, the last one read wins.
     */
    Map<String, T> map(Collection<String> identifiers);
    Map<String, T> map(Collection<String> identifiers, Filter filter);
    Map<String, T> map(Query query);
    Map<String, T> map(Query query, Filter filter);

    void put(T identifiable);
    void put(Collection<T> identifiables);
    void remove(String identifier);
    void remove(Query query);

    long count();
    long count(Query query);
}
