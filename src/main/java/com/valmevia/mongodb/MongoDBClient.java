package com.valmevia.mongodb;

import com.mongodb.DB;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoDatabase;

/**
 * Wraps the driver's MongoClient, pointed at a server and a database by a MongoDB connection string,
 * e.g. mongodb://127.0.0.1:27017/example.
 */
public class MongoDBClient
{
    private final MongoClient client;
    private final String database;

    public MongoDBClient(String connectionString)
    {
        MongoClientURI uri = new MongoClientURI(connectionString);
        this.client = new MongoClient(uri);
        this.database = uri.getDatabase();
    }

    /**
     * The database through the legacy API, whose DBCollection carries the store's operations.
     */
    @SuppressWarnings("deprecation")
    public DB db()
    {
        return this.client.getDB(this.database);
    }

    public MongoDatabase mongoDb()
    {
        return this.client.getDatabase(this.database);
    }
}
