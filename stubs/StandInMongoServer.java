import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Stand-in for a MongoDB server, which can't be installed on these machines: serves mongo-java-server's
 * in-memory backend on the host and port given as arguments (127.0.0.1 and 27017 by default) until stopped.
 */
public class StandInMongoServer
{
    public static void main(String[] args) throws InterruptedException
    {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 27017;

        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind(host, port);
        System.out.println("Stand-in MongoDB server serving on mongodb://" + host + ":" + port);

        Thread.currentThread().join();
    }
}
