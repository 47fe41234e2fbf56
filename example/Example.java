/*
 * Connects to the MongoDB database named by the first argument, empties and indexes a "books"
 * collection, stores four books, then prints lookups and counts before and after a removal. Book
 * is the entity, BookFactory converts it to and from a BasicDBObject, and BookStore binds both to
 * the collection. Dropping the store must come before the puts so that the printed counts start
 * from zero.
 */
import com.mongodb.BasicDBObject;
import com.valmevia.mongodb.MongoDBClient;
import com.valmevia.store.factory.Factory;
import com.valmevia.store.mongodb.DefaultMongoDBStore;
import com.valmevia.store.query.Filter;
import com.valmevia.store.query.Identifiable;
import com.valmevia.store.query.Query;

import java.util.Arrays;

import org.bson.types.ObjectId;

/**
 * The caller's side of the library: an entity, its factory and its store, used through a connection string
 * such as mongodb://127.0.0.1:27017/example.
 */
public class Example
{
    public static void main(String[] args)
    {
        // args[0] must be a connection string that includes a database, because MongoDBClient
        // takes the database from it; with no argument this line throws
        // ArrayIndexOutOfBoundsException.
        BookStore store = new BookStore(new MongoDBClient(args[0]));
        store.dropStore();
        store.createIndexes();

        // Only Dune gets its own ObjectId hex string, so that it can be looked up by id below; the
        // other books are passed with a null id.
        String duneId = new ObjectId().toHexString();
        store.put(new Book(duneId, "Dune", 1965));
        store.put(new Book(null, "Solaris", 1961));
        store.put(Arrays.asList(new Book(null, "Hyperion", 1989), new Book(null, "Neuromancer", 1984)));

        System.out.println("find " + duneId + ": " + store.find(duneId));
        System.out.println("list year > 1962, newest first, max 2: "
            + store.list(new Query().greaterThan("year", 1962), new Filter().sort("year", Filter.Order.DESC).max(2)));
        System.out.println("map year < 1970: " + store.map(new Query().lowerThan("year", 1970)));
        System.out.println("has Solaris: " + store.has(new Query("title", "Solaris")));
        System.out.println("count: " + store.count());
        // Removes Dune 1965 and Solaris 1961, so the count falls from 4 to 2.
        store.remove(new Query().lowerThan("year", 1970));
        System.out.println("count after removing year < 1970: " + store.count());
    }

    static class Book implements Identifiable<String>
    {
        final String id;
        final String title;
        final int year;

        Book(String id, String title, int year)
        {
            this.id = id;
            this.title = title;
            this.year = year;
        }

        @Override
        public String getId()
        {
            return this.id;
        }

        @Override
        public String toString()
        {
            return this.title + " (" + this.year + ")";
        }
    }

    static class BookFactory implements Factory<BasicDBObject, Book>
    {
        @Override
        public Book build(BasicDBObject object)
        {
            // The stored _id is an ObjectId, so it is turned back into the hex string form that
            // Book ids use.
            return new Book(object.getObjectId("_id").toHexString(), object.getString("title"), object.getInt("year"));
        }

        @Override
        public BasicDBObject transcript(Book book)
        {
            // The id is not written here; only title and year are transcribed.
            return new BasicDBObject("title", book.title).append("year", book.year);
        }
    }

    static class BookStore extends DefaultMongoDBStore<Book>
    {
        BookStore(MongoDBClient client)
        {
            super(client, new BookFactory());
        }

        @Override
        protected String getCollectionName()
        {
            return "books";
        }

        @Override
        public void createIndexes()
        {
            // An ascending index on year, the field the range queries above filter and sort on.
            this.collection.createIndex(new BasicDBObject("year", 1));
        }
    }
}
