package com.valmevia.store.mongodb;

/**
 * This interface provides common collection-level management methods for stores interfacing with MongoDB.
 *
 *
 *
 */
public interface MongoDBStore
{
    /**
     * Left to each concrete store; DefaultMongoDBStore implements only the two drop methods.
     */
    void createIndexes();
    void dropIndexes();
    void dropStore();
}
