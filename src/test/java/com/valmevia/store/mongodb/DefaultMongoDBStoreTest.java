/*
 * Starts one in-memory MongoDB server per test class and connects a client to its "test" database.
 * Before each test, a fresh store over the "people" collection is emptied and seeded with Ann
 * (30), Bob (40) and Carl (50), where Ann and Carl share one owner id. Each test drives the
 * store's find, has, list, map, put, remove, count, index and query-building calls, and asserts
 * results traced from that seed. PersonFactory leaves null fields out of what it writes, and
 * PersonStore trims names before a put and flags every person it hands back.
 */
package com.valmevia.store.mongodb;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.valmevia.mongodb.MongoDBClient;
import com.valmevia.store.factory.Factory;
import com.valmevia.store.query.Filter;
import com.valmevia.store.query.Identifiable;
import com.valmevia.store.query.Identifier;
import com.valmevia.store.query.Query;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.bson.types.ObjectId;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Runs every Store job against mongo-java-server, an in-memory server started on a free loopback port.
 */
public class DefaultMongoDBStoreTest
{
    private static MongoServer server;
    private static MongoDBClient client;

    private PersonStore store;
    /**
     * JUnit makes a new instance for each test method, so every test gets fresh ids for the seed.
     */
    private final String annId = new ObjectId().toHexString();
    private final String bobId = new ObjectId().toHexString();
    private final String carlId = new ObjectId().toHexString();
    private final String ownerId = new ObjectId().toHexString();

    @BeforeClass
    public static void startServer()
    {
        server = new MongoServer(new MemoryBackend());
        // bind() with no arguments picks a free port, and the client's connection string is built
        // from the address it returns.
        InetSocketAddress address = server.bind();
        client = new MongoDBClient("mongodb://" + address.getHostString() + ":" + address.getPort() + "/test");
    }

    @AfterClass
    public static void stopServer()
    {
        server.shutdownNow();
    }

    @Before
    public void seed()
    {
        this.store = new PersonStore(client);
        // Emptying the store first leaves the three seeded persons as the only documents, which
        // the counts below rely on.
        this.store.dropStore();
        this.store.put(new Person(this.annId, "Ann", 30, this.ownerId, Arrays.asList(1, 2, 3, 4)));
        this.store.put(new Person(this.bobId, "Bob", 40, null, null));
        this.store.put(new Person(this.carlId, "Carl", 50, this.ownerId, null));
    }

    @Test
    public void findsByIdByQueryAndWithFilter()
    {
        assertEquals("Ann", this.store.find(this.annId).name);
        assertEquals(this.bobId, this.store.find(new Query("name", "Bob")).getId());
        assertNull(this.store.find(new Query("name", "Nobody")));

        // Filter(false) with property("name") asks for the name alone, so age comes back null;
        // slice 1, 2 skips one score and keeps two, turning [1, 2, 3, 4] into [2, 3].
        Person projected = this.store.find(this.annId, new Filter(false).property("name").slice("scores", 1, 2));
        assertEquals(this.annId, projected.getId());
        assertEquals("Ann", projected.name);
        assertNull(projected.age);
        assertEquals(Arrays.asList(2, 3), projected.scores);

        // An id that is not an ObjectId hex string is expected to be rejected rather than to
        // return null.
        assertThrows(IllegalArgumentException.class, () -> this.store.find("not-an-id"));
    }

    @Test
    public void hasByIdAndByQuery()
    {
        assertTrue(this.store.has(this.annId));
        assertFalse(this.store.has(new ObjectId().toHexString()));
        assertTrue(this.store.has(new Query("name", "Carl")));
        assertFalse(this.store.has(new Query("name", "Nobody")));
    }

    @Test
    public void listsByIdsAndByQueryWithSortSkipAndMax()
    {
        // The third id matches no document, so only Ann and Carl come back.
        List<Person> byIds = this.store.list(Arrays.asList(this.annId, this.carlId, new ObjectId().toHexString()));
        assertEquals(2, byIds.size());

        Filter filter = new Filter().sort("age", Filter.Order.DESC).skip(1).max(2);
        // All ages are above 0; sorted descending they run 50, 40, 30, skipping one leaves 40, 30,
        // and max 2 keeps both, giving Bob then Ann.
        assertEquals(Arrays.asList("Bob", "Ann"), names(this.store.list(new Query().greaterThan("age", 0), filter)));
    }

    @Test
    public void mapsByIdsAndWithBuilderAndMarker()
    {
        Map<String, Person> byIds = this.store.map(Arrays.asList(this.annId, this.bobId));
        assertEquals(2, byIds.size());
        assertEquals("Bob", byIds.get(this.bobId).name);

        // The null filter keeps defaults; the third lambda builds each value from age, the fourth
        // keys it by name, so three persons give three entries.
        Map<String, Integer> ages = this.store.map(new Query(), null, object -> object.getInt("age"), object -> object.getString("name"));
        assertEquals(Integer.valueOf(50), ages.get("Carl"));
        assertEquals(3, ages.size());
    }

    @Test
    public void putInsertsWithoutIdAndUpsertsWithId()
    {
        this.store.put(new Person(null, "Dan", 20, null, null));
        assertEquals(Integer.valueOf(20), this.store.find(new Query("name", "Dan")).age);

        // Anne carries only a name; the factory leaves out the null age, owner and scores, so the
        // upsert keeps age 30 and the owner, and the count is the three seeded persons plus Dan.
        this.store.put(new Person(this.annId, "Anne", null, null, null));
        Person updated = this.store.find(this.annId);
        assertEquals("Anne", updated.name);
        assertEquals(Integer.valueOf(30), updated.age);
        assertEquals(this.ownerId, updated.owner);
        assertEquals(4, this.store.count());
    }

    @Test
    public void putsManyNewAndStoredInOneBulk()
    {
        // Eve has no id and is inserted; Robert reuses Bob's id and updates him, keeping age 40,
        // so 3 + 1 = 4 documents.
        this.store.put(Arrays.asList(new Person(null, "Eve", 25, null, null), new Person(this.bobId, "Robert", null, null, null)));

        assertEquals(4, this.store.count());
        assertEquals(Integer.valueOf(25), this.store.find(new Query("name", "Eve")).age);
        assertEquals(Integer.valueOf(40), this.store.find(this.bobId).age);
        assertEquals("Robert", this.store.find(this.bobId).name);

        // An empty list is expected to change nothing.
        this.store.put(new ArrayList<Person>());
        assertEquals(4, this.store.count());
    }

    @Test
    public void removesByIdAndByQuery()
    {
        this.store.remove(this.annId);
        assertFalse(this.store.has(this.annId));

        // After Ann is removed, only Carl is 50 or older, leaving Bob.
        this.store.remove(new Query().greaterThanOrEqual("age", 50));
        assertEquals(Arrays.asList("Bob"), names(this.store.list(new Query())));
    }

    @Test
    public void countsAllAndByQuery()
    {
        assertEquals(3, this.store.count());
        // Ann (30) and Bob (40) are at most 40.
        assertEquals(2, this.store.count(new Query().lowerThanOrEqual("age", 40)));
    }

    @Test
    public void dropsIndexesAndStore()
    {
        this.store.createIndexes();
        // Two indexes: the default one on _id plus the age index from createIndexes.
        assertEquals(2, this.store.collection.getIndexInfo().size());

        this.store.dropIndexes();
        // The _id index stays after dropIndexes, and the documents are untouched.
        assertEquals(1, this.store.collection.getIndexInfo().size());
        assertEquals(3, this.store.count());

        this.store.dropStore();
        assertEquals(0, this.store.count());
    }

    @Test
    public void buildsQueryWithIdentifierAndMergedOperators()
    {
        // Wrapping the owner id in Identifier makes buildQuery store it as an ObjectId, the form
        // the factory writes; the two age operators are merged into one document, {$gt: 30, $lt:
        // 60}.
        Query query = new Query("owner", new Identifier(this.ownerId)).greaterThan("age", 30).lowerThan("age", 60);

        DBObject built = this.store.buildQuery(query);
        assertEquals(new ObjectId(this.ownerId), built.get("owner"));
        assertEquals(new BasicDBObject("$gt", 30).append("$lt", 60), built.get("age"));
        // Ann fails age > 30 and Bob has no owner, so only Carl matches.
        assertEquals(Arrays.asList("Carl"), names(this.store.list(query)));
    }

    @Test
    public void runsHooksBeforePutAndAfterRetrieval()
    {
        // beforePut trims the name to "Dan", so the exact-match query finds it.
        this.store.put(new Person(null, "  Dan ", 20, null, null));
        assertTrue(this.store.has(new Query("name", "Dan")));

        assertTrue(this.store.find(this.annId).retrieved);
        assertTrue(this.store.list(new Query()).stream().allMatch(person -> person.retrieved));
        assertTrue(this.store.map(new Query()).values().stream().allMatch(person -> person.retrieved));
        // A find without a match returns null, and the afterRetrieval loop skips null entries.
        assertNull(this.store.find(new Query("name", "Nobody")));
        // When the factory itself is passed as the builder, the persons returned are expected not
        // to be flagged.
        assertFalse(this.store.list(new Query(), null, this.store.factory).get(0).retrieved);
    }

    private static List<String> names(List<Person> persons)
    {
        List<String> names = new ArrayList<>();
        for (Person person : persons)
            names.add(person.name);
        return names;
    }

    /**
     * The caller's entity: a person with an optional owner (an ObjectId once stored) and scores.
     */
    static class Person implements Identifiable<String>
    {
        final String id;
        final String name;
        final Integer age;
        final String owner;
        final List<Integer> scores;
        /**
         * Mutable, unlike the other fields, because afterRetrieval sets it on persons the store
         * has already built.
         */
        boolean retrieved;

        Person(String id, String name, Integer age, String owner, List<Integer> scores)
        {
            this.id = id;
            this.name = name;
            this.age = age;
            this.owner = owner;
            this.scores = scores;
        }

        @Override
        public String getId()
        {
            return this.id;
        }
    }

    /**
     * The caller's factory: null fields are left out of the transcription, and so kept by an upsert.
     */
    static class PersonFactory implements Factory<BasicDBObject, Person>
    {
        @Override
        @SuppressWarnings("unchecked")
        public Person build(BasicDBObject object)
        {
            // Owner is absent for Bob, so getObjectId gives null, and the conditional below keeps
            // it null rather than calling toHexString.
            ObjectId owner = object.getObjectId("owner");
            // Age is cast rather than read with getInt, so a projection that leaves it out yields
            // null instead of failing.
            return new Person(object.getObjectId("_id").toHexString(), object.getString("name"),
                (Integer) object.get("age"), owner == null ? null : owner.toHexString(), (List<Integer>) object.get("scores"));
        }

        @Override
        public BasicDBObject transcript(Person person)
        {
            BasicDBObject object = new BasicDBObject();
            if (person.name != null)
                object.append("name", person.name);
            if (person.age != null)
                object.append("age", person.age);
            // The owner is written as an ObjectId, which the Identifier query and build both
            // expect.
            if (person.owner != null)
                object.append("owner", new ObjectId(person.owner));
            if (person.scores != null)
                object.append("scores", person.scores);
            return object;
        }
    }

    /**
     * The caller's store, with hooks that trim names before a put and mark retrieved persons.
     */
    static class PersonStore extends DefaultMongoDBStore<Person>
    {
        PersonStore(MongoDBClient client)
        {
            super(client, new PersonFactory());
        }

        @Override
        protected String getCollectionName()
        {
            return "people";
        }

        @Override
        public void createIndexes()
        {
            this.collection.createIndex(new BasicDBObject("age", 1));
        }

        @Override
        protected Person beforePut(Person item)
        {
            // The fields are final, so a trimmed copy is returned instead of changing the item; a
            // null name stays null.
            return new Person(item.id, item.name == null ? null : item.name.trim(), item.age, item.owner, item.scores);
        }

        @Override
        protected <C extends Collection<Person>> void afterRetrieval(C items)
        {
            for (Person person : items)
                if (person != null)
                    person.retrieved = true;
        }
    }
}
