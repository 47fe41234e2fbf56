/*
 * Implements the store contract over a MongoDB collection through the driver's legacy DBCollection
 * API. Read calls turn a Query into a Mongo filter document with buildQuery and a Filter into a
 * projection, sort, limit, skip and hint, then hand each returned document to a builder, by
 * default the factory, to produce entities. Writes go the other way: beforePut, then the factory
 * acting as transcriber, then an upsert keyed on the identifier or a plain insert. Subclasses name
 * the collection and may override the identifier key, identifier conversion and the retrieval and
 * put hooks.
 */
package com.valmevia.store.mongodb;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.BulkWriteOperation;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.client.MongoCollection;
import com.valmevia.mongodb.MongoDBClient;
import com.valmevia.store.Store;
import com.valmevia.store.factory.Builder;
import com.valmevia.store.factory.Factory;
import com.valmevia.store.factory.Transcriber;
import com.valmevia.store.query.Filter;
import com.valmevia.store.query.Identifiable;
import com.valmevia.store.query.Identifier;
import com.valmevia.store.query.IdentityMarker;
import com.valmevia.store.query.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.bson.types.ObjectId;

/**
 * This abstract class implements the Store behavior with a MongoDB storage.
 *
 *
 *
 * @param <T> The entity type we work with
 */
public abstract class DefaultMongoDBStore<T extends Identifiable<String>> implements MongoDBStore, Store<T>
{
    protected final MongoDBClient client;
    /**
     * Serves both directions: it is passed wherever a Builder from documents to T or a Transcriber
     * from T to documents is expected.
     */
    protected final Factory<BasicDBObject, T> factory;

    /**
     * Every read, write, count and drop in this class goes through this legacy handle, so it must
     * be set before any of them is called.
     */
    protected DBCollection collection;
    /**
     * Only assigned here; nothing in this class reads it, it is left for subclasses.
     */
    protected MongoCollection<Document> mongoCollection;

    public DefaultMongoDBStore(MongoDBClient client, Factory<BasicDBObject, T> factory)
    {
        this(client, factory, true);
    }

    /**
     * With initCollection false both collection handles stay null until a subclass assigns them.
     */
    public DefaultMongoDBStore(MongoDBClient client, Factory<BasicDBObject, T> factory, boolean initCollection)
    {
        this.client = client;
        this.factory = factory;

        if (initCollection)
        {
            // getCollectionName runs during superclass construction, before subclass fields are
            // initialised, so an override must not depend on instance fields of the subclass.
            this.collection = this.client.db().getCollection(this.getCollectionName());
            this.mongoCollection = this.client.mongoDb().getCollection(this.getCollectionName());
        }
    }

    /** {@inheritDoc} */
    @Override
    public void dropStore()
    {
        // createIndexes is not implemented here, so each concrete subclass supplies it; this drop
        // and dropIndexes act on the whole collection.
        this.collection.drop();
    }

    /** {@inheritDoc} */
    @Override
    public void dropIndexes()
    {
        this.collection.dropIndexes();
    }

    /**
     * Operators are applied in a fixed order (equality, then $in, $nin, $all, then $ne, $gt, $lt,
     * $gte, $lte, $exists), and that order decides how clauses on the same field combine in
     * buildMongoQuery.
     */
    protected DBObject buildQuery(Query query)
    {
        BasicDBObject mongodbQuery = new BasicDBObject();

        // Equality values are stored bare under the field name, so they are the base that later
        // operator clauses see.
        this.buildMongoQuery(mongodbQuery, query.getEqual(), null);

        if (query.getIn() != null)
            this.buildArrayMongoQuery(mongodbQuery, query.getIn(), "$in");
        if (query.getNotIn() != null)
            this.buildArrayMongoQuery(mongodbQuery, query.getNotIn(), "$nin");
        if (query.getAll() != null)
            this.buildArrayMongoQuery(mongodbQuery, query.getAll(), "$all");

        if (query.getNotEqual() != null)
            this.buildMongoQuery(mongodbQuery, query.getNotEqual(), "$ne");

        if (query.getGreaterThan() != null)
            this.buildMongoQuery(mongodbQuery, query.getGreaterThan(), "$gt");
        if (query.getLowerThan() != null)
            this.buildMongoQuery(mongodbQuery, query.getLowerThan(), "$lt");
        if (query.getGreaterThanOrEqual() != null)
            this.buildMongoQuery(mongodbQuery, query.getGreaterThanOrEqual(), "$gte");
        if (query.getLowerThanOrEqual() != null)
            this.buildMongoQuery(mongodbQuery, query.getLowerThanOrEqual(), "$lte");

        if (query.getExists() != null)
            this.buildMongoQuery(mongodbQuery, query.getExists(), "$exists");

        return mongodbQuery;
    }

    /**
     * When a field already holds a sub-document, a further operator is merged into it: greaterThan
     * {age: 18} gives {age: {$gt: 18}}, then lowerThan {age: 65} adds $lt, yielding {age: {$gt:
     * 18, $lt: 65}}. A field holding a plain value is replaced by the new wrapped clause instead.
     */
    private void buildMongoQuery(BasicDBObject mongodbQuery, Map<String,?> properties, String wrapper)
    {
        //Now, for every key in the query
        for (Map.Entry<String,?> e : properties.entrySet())
        {
            String key = e.getKey();
            // Identifier values are converted to the stored identifier form before being placed in
            // the clause.
            Object value = this.processValue(e.getValue());

            //If the key already has a mongo query sub-object and our wrapper is also not null
            if (mongodbQuery.containsField(key) && mongodbQuery.get(key) instanceof BasicDBObject && wrapper != null)
            {
                //Then fetch the sub-object
                BasicDBObject clause = (BasicDBObject) mongodbQuery.get(key);
                //And add the value in it, with our wrapper as key
                clause.put(wrapper, value);
            }
            else
            {
                //If the wrapper is null, we just use the value
                //Otherwise we simply wrap the value within a mongo query sub-object
                Object mongoValue = wrapper == null ? value : new BasicDBObject(wrapper, value);
                mongodbQuery.put(key, mongoValue);
            }
        }
    }

    /**
     * Each value in the collection goes through processValue, then the whole list is wrapped, e.g.
     * in {tags: ["a","b"]} with $in giving {tags: {$in: ["a","b"]}}.
     */
    private void buildArrayMongoQuery(BasicDBObject mongodbQuery, Map<String,Collection<?>> properties, String wrapper)
    {
        //Now, for every key in the query
        for (Map.Entry<String,Collection<?>> e : properties.entrySet())
        {
            String key = e.getKey();
            //We prepare the collection of query values
            BasicDBList queryValues = new BasicDBList();

            //That we add to, one by one
            for (Object v : e.getValue())
                queryValues.add(this.processValue(v));

            //Next, if the wrapper is null
            //Then we simply use the query values collection as is
            //Otherwise we wrap that collection into a mongo query sub-object
            Object mongoValue = wrapper == null ? queryValues : new BasicDBObject(wrapper, queryValues);
            // This always replaces any existing clause on the key rather than merging into it.
            mongodbQuery.put(key, mongoValue);
        }
    }

    /**
     * Only Identifier instances whose type is String are changed, via transcriptIdentifier; every
     * other value, including ObjectId, passes through as is.
     */
    private Object processValue(Object value)
    {
        if (value instanceof Identifier && ((Identifier) value).hasType(String.class))
            value = this.transcriptIdentifier((String) ((Identifier) value).value());

        return value;
    }

    /**
     * Returns null, meaning full documents, when there is no filter or the filter includes
     * everything.
     */
    protected BasicDBObject buildProjection(Filter filter)
    {
        if (filter == null)
            return null;

        // The identifier key is always projected, so documents reaching the builder keep their
        // identifier even when only a few properties are requested.
        BasicDBObject projection = new BasicDBObject()
            .append(this.getIdentifiableKey(), 1);

        if (filter.includeAll())
        {
            projection = null;
        }
        else
        {
            //Filter root properties
            for (String property : filter.getProperties())
                projection.append(property, 1);

            //Filter array slices
            if (!filter.getSlices().isEmpty())
            {
                // Each slice list becomes a $slice argument; for example comments mapped to [0, 5]
                // projects {comments: {$slice: [0, 5]}}.
                for (Map.Entry<String, List<Integer>> entry : filter.getSlices().entrySet())
                    projection.append(entry.getKey(), new BasicDBObject("$slice", entry.getValue().toArray(new Integer[0])));
            }
        }

        return projection;
    }

    /**
     * The result is a copy of the filter's hint entries; cursorByDbObject calls this only when the
     * hint is non-null.
     */
    protected BasicDBObject buildHint(Filter filter)
    {
        if (filter == null)
            return null;

        BasicDBObject hint = new BasicDBObject();
        hint.putAll(filter.getHint());

        return hint;
    }

    protected T findByQuery(Query query, Filter filter)
    {
        return this.findByDbObject(this.buildQuery(query), filter);
    }

    protected <O> O findByQuery(Query query, Filter filter, Builder<BasicDBObject, O> builder)
    {
        return this.findByDbObject(this.buildQuery(query), filter, builder);
    }

    /**
     * Only the default-factory path runs afterFind; the builder overload returns its result
     * without hooks.
     */
    protected T findByDbObject(DBObject query, Filter filter)
    {
        return this.afterFind(this.findByDbObject(query, filter, this.factory));
    }

    protected <O> O findByDbObject(DBObject query, Filter filter, Builder<BasicDBObject, O> builder)
    {
        // findOne returns the first matching document restricted by the projection, or null when
        // nothing matches.
        DBObject found = this.collection.findOne(query, this.buildProjection(filter));

        if (found == null)
            return null;

        return builder.build((BasicDBObject) found);
    }

    protected boolean hasByQuery(Query query)
    {
        return this.hasByDbObject(this.buildQuery(query));
    }

    protected boolean hasByDbObject(DBObject query)
    {
        // Limiting to one document stops the server after the first match, since only existence is
        // needed.
        return this.collection.find(query).limit(1).hasNext();
    }

    protected List<T> listByQuery(Query query, Filter filter)
    {
        return this.listByDbObject(this.buildQuery(query), filter);
    }

    protected <O> List<O> listByQuery(Query query, Filter filter, Builder<BasicDBObject, O> builder)
    {
        return this.listByDbObject(this.buildQuery(query), filter, builder);
    }

    protected List<T> listByDbObject(DBObject query, Filter filter)
    {
        return this.afterList(this.listByDbObject(query, filter, this.factory));
    }

    /**
     * The cursor is drained fully and closed after the loop; the list keeps the cursor's order,
     * which cursorByDbObject sets from the filter.
     */
    protected <O> List<O> listByDbObject(DBObject query, Filter filter, Builder<BasicDBObject, O> builder)
    {
        List<O> items = new ArrayList<>();
        DBCursor cursor = this.cursorByDbObject(query, filter);

        while(cursor.hasNext())
            items.add(builder.build((BasicDBObject) cursor.next()));

        cursor.close();

        return items;
    }

    protected Map<String, T> mapByQuery(Query query, Filter filter)
    {
        return this.mapByDbObject(this.buildQuery(query), filter);
    }

    protected Map<String, T> mapByQuery(Query query, Filter filter, Builder<BasicDBObject, T> builder)
    {
        return this.mapByDbObject(this.buildQuery(query), filter, builder);
    }

    protected <K, V> Map<K, V> mapByQuery(Query query, Filter filter, Builder<BasicDBObject, V> builder, IdentityMarker<BasicDBObject, K> marker)
    {
        return this.mapByDbObject(this.buildQuery(query), filter, builder, marker);
    }

    protected Map<String, T> mapByDbObject(DBObject query, Filter filter)
    {
        return this.mapByDbObject(query, filter, this.factory);
    }

    /**
     * Entries are keyed by the built item's getId, so two documents producing the same id leave
     * only the later one; the afterMap hook then runs on the result.
     */
    protected Map<String, T> mapByDbObject(DBObject query, Filter filter, Builder<BasicDBObject, T> builder)
    {
        Map<String, T> items = new HashMap<>();
        DBCursor cursor = this.cursorByDbObject(query, filter);

        while(cursor.hasNext())
        {
            T item = builder.build((BasicDBObject) cursor.next());
            items.put(item.getId(), item);
        }

        cursor.close();

        return this.afterMap(items);
    }

    /**
     * Keys come from the marker reading the raw document rather than the built value, and no
     * afterMap hook runs on this path.
     */
    protected <K,V> Map<K,V> mapByDbObject(DBObject query, Filter filter, Builder<BasicDBObject, V> builder, IdentityMarker<BasicDBObject, K> marker)
    {
        Map<K,V> items = new HashMap<>();
        DBCursor cursor = this.cursorByDbObject(query, filter);

        while(cursor.hasNext())
        {
            BasicDBObject obj = (BasicDBObject)cursor.next();
            V item = builder.build(obj);
            items.put(marker.identify(obj), item);
        }

        cursor.close();

        return items;
    }

    protected DBCursor cursorByQuery(Query query, Filter filter)
    {
        return this.cursorByDbObject(this.buildQuery(query), filter);
    }

    /**
     * Filter settings are applied in order: explicit sort, then limit (with a fallback sort), skip
     * and hint; with a null filter the cursor is returned unsorted and unbounded.
     */
    protected DBCursor cursorByDbObject(DBObject query, Filter filter)
    {
        DBCursor cursor = this.collection.find(query, this.buildProjection(filter));

        if (filter != null)
        {
            if (filter.sort() != null)
                cursor.sort(new BasicDBObject(filter.sort(), filter.order().getCode()));
            // A negative max means no limit, and the same holds for skip below.
            if (filter.max() >= 0)
            {
                //without an explicit sort, a limited result is sorted on the identifier key
                if (filter.sort() == null)
                    cursor.sort(new BasicDBObject(this.getIdentifiableKey(), filter.order().getCode()));

                cursor.limit(filter.max());
            }
            if (filter.skip() >= 0)
                cursor.skip(filter.skip());
            if (filter.getHint() != null)
                cursor.hint(this.buildHint(filter));
        }

        return cursor;
    }

    /** {@inheritDoc} */
    @Override
    public T find(String id)
    {
        return this.find(id, null);
    }

    /** {@inheritDoc} */
    @Override
    public T find(String id, Filter filter)
    {
        // Looks up by the identifier key with the id converted through transcriptIdentifier, so
        // with the default conversion the string must be a valid ObjectId hex form.
        return this.find(new Query(this.getIdentifiableKey(), this.transcriptIdentifier(id)), filter);
    }

    /** {@inheritDoc} */
    @Override
    public T find(Query query)
    {
        return this.find(query, null);
    }

    /** {@inheritDoc} */
    @Override
    public T find(Query query, Filter filter)
    {
        return this.findByQuery(query, filter);
    }

    public <O> O find(Query query, Filter filter, Builder<BasicDBObject, O> builder)
    {
        return this.findByQuery(query, filter, builder);
    }

    /** {@inheritDoc} */
    @Override
    public boolean has(String id)
    {
        return this.has(new Query(this.getIdentifiableKey(), this.transcriptIdentifier(id)));
    }

    /** {@inheritDoc} */
    @Override
    public boolean has(Query query)
    {
        return this.hasByQuery(query);
    }

    /** {@inheritDoc} */
    @Override
    public List<T> list(Collection<String> ids)
    {
        return this.list(ids, null);
    }

    /** {@inheritDoc} */
    @Override
    public List<T> list(Collection<String> ids, Filter filter)
    {
        // Ids are converted up front and sent as one $in clause on the identifier key; an empty
        // collection yields an empty $in, which matches no documents.
        BasicDBList queryIds = new BasicDBList();
        for (String id : ids)
            queryIds.add(this.transcriptIdentifier(id));

        return this.listByQuery(new Query().in(this.getIdentifiableKey(), queryIds), filter);
    }

    /** {@inheritDoc} */
    @Override
    public List<T> list(Query query)
    {
        return this.list(query, null);
    }

    /** {@inheritDoc} */
    @Override
    public List<T> list(Query query, Filter filter)
    {
        return this.listByQuery(query, filter);
    }

    public <O> List<O> list(Query query, Filter filter, Builder<BasicDBObject, O> builder)
    {
        return this.listByQuery(query, filter, builder);
    }

    /** {@inheritDoc} */
    @Override
    public Map<String, T> map(Collection<String> ids)
    {
        return this.map(ids, null);
    }

    /** {@inheritDoc} */
    @Override
    public Map<String, T> map(Collection<String> ids, Filter filter)
    {
        // Same $in construction as list, but results are keyed by each entity's id.
        BasicDBList queryIds = new BasicDBList();
        for (String id : ids)
            queryIds.add(this.transcriptIdentifier(id));

        return this.mapByQuery(new Query().in(this.getIdentifiableKey(), queryIds), filter);
    }

    /** {@inheritDoc} */
    @Override
    public Map<String, T> map(Query query)
    {
        return this.map(query, null);
    }

    /** {@inheritDoc} */
    @Override
    public Map<String, T> map(Query query, Filter filter)
    {
        return this.mapByQuery(query, filter);
    }

    public Map<String, T> map(Query query, Filter filter, Builder<BasicDBObject, T> builder)
    {
        return this.mapByQuery(query, filter, builder);
    }

    /**
     * Keys are whatever the marker extracts from each raw document, and no retrieval hook runs.
     */
    public <O> Map<String, O> map(Query query, Filter filter, Builder<BasicDBObject, O> builder, IdentityMarker<BasicDBObject, String> marker)
    {
        return this.mapByQuery(query, filter, builder, marker);
    }

    /** {@inheritDoc} */
    @Override
    public void put(T item)
    {
        this.put(item, this.factory);
    }

    /**
     * beforePut may return a different object, and that returned object is what gets written.
     */
    public void put(T item, Transcriber<BasicDBObject, T> transcriber)
    {
        item = this.beforePut(item);

        // With an id, the write is an upsert matched on the identifier key; $set only overwrites
        // the fields present in the transcribed document, leaving other stored fields in place.
        if (item.getId() != null)
        {
            BasicDBObject query  = new BasicDBObject(this.getIdentifiableKey(), this.transcriptIdentifier(item.getId()));
            BasicDBObject update = new BasicDBObject("$set", transcriber.transcript(item));

            // The flags mean upsert true and multi false, so at most one document is updated or a
            // new one inserted.
            collection.update(query, update, true, false);
        }
        else
        {
            // Without an id the transcribed document is saved as a new document.
            collection.save(transcriber.transcript(item));
        }
    }

    /** {@inheritDoc} */
    @Override
    public void put(Collection<T> items)
    {
        this.put(items, this.factory);
    }

    public void put(Collection<T> items, Transcriber<BasicDBObject, T> transcriber)
    {
        // Unordered means the server may apply the queued writes in any order, so a collection
        // should not hold two items for the same id when the outcome must be predictable.
        BulkWriteOperation op = this.collection.initializeUnorderedBulkOperation();

        for (T item : items)
        {
            item = this.beforePut(item);

            if (item.getId() != null)
            {
                BasicDBObject query  = new BasicDBObject(this.getIdentifiableKey(), this.transcriptIdentifier(item.getId()));
                BasicDBObject update = new BasicDBObject("$set", transcriber.transcript(item));

                // Mirrors the single put: an upsert with $set on the matching identifier.
                op.find(query).upsert().updateOne(update);
            }
            else
            {
                op.insert(transcriber.transcript(item));
            }
        }

        // The driver refuses to execute a bulk without writes, so an empty collection puts nothing.
        if (!items.isEmpty())
            op.execute();
    }

    /** {@inheritDoc} */
    @Override
    public void remove(String id)
    {
        // Removes by the converted identifier, so an id string the conversion rejects fails before
        // any delete.
        collection.remove(new BasicDBObject(this.getIdentifiableKey(), this.transcriptIdentifier(id)));
    }

    /** {@inheritDoc} */
    @Override
    public void remove(Query query)
    {
        // Every document matching the built query is removed.
        collection.remove(this.buildQuery(query));
    }

    /** {@inheritDoc} */
    @Override
    public long count()
    {
        // Counts all documents in the collection, with no query.
        return collection.count();
    }

    /** {@inheritDoc} */
    @Override
    public long count(Query query)
    {
        return collection.count(this.buildQuery(query));
    }

    /**
     * Read from the constructor to resolve both collection handles.
     */
    protected abstract String getCollectionName();

    /**
     * Override to key entities on a field other than _id; buildProjection, the fallback sort and
     * every id-based lookup or write use this key.
     */
    protected String getIdentifiableKey()
    {
        return "_id";
    }

    /**
     * Default conversion wraps the string in an ObjectId, which rejects strings that are not 24
     * hex characters; override to store identifiers in another form.
     */
    protected Object transcriptIdentifier(String identifier)
    {
        return new ObjectId(identifier);
    }

    /**
     * When no document matched, item is null and the hook receives a one-element list holding
     * null.
     */
    protected T afterFind(T item)
    {
        this.afterRetrieval(Collections.singletonList(item));

        return item;
    }

    protected List<T> afterList(List<T> list)
    {
        this.afterRetrieval(list);

        return list;
    }

    /**
     * The hook receives the map's values view, so the items it sees are the map's own entries.
     */
    protected Map<String, T> afterMap(Map<String, T> map)
    {
        this.afterRetrieval(map.values());

        return map;
    }

    /**
     * Default does nothing; subclasses override it to post-process every entity retrieved through
     * the default factory.
     */
    protected <C extends Collection<T>> void afterRetrieval(C items) {}

    /**
     * Only forwards to afterRetrieval; nothing in this class calls it.
     */
    @Deprecated
    protected <C extends Collection<T>> void afterCollection(C items)
    {
        this.afterRetrieval(items);
    }

    /**
     * Default returns the item unchanged; subclasses may adjust it or return a replacement before
     * it is transcribed and written.
     */
    protected T beforePut(T item)
    {
        return item;
    }
}
