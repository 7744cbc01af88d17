package com.lc.extension;

import com.lc.extension.validation.manager.IConcurrentCollectionManager;
import com.lc.extension.validation.manager.RedissonCollectionManager;

import org.junit.jupiter.api.BeforeEach;
import org.redisson.Redisson;
import org.redisson.api.RMap;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Shared test parts: one RedissonClient for the whole run, since the collection manager caches its
 * maps in static state, found through the system property redis.address; a manager for the
 * application "test"; transactions through DataSourceTransactionManager on in-memory H2.
 */
public abstract class TestSupport {

    public static final RedissonClient REDISSON = createRedisson();

    public static final IConcurrentCollectionManager MANAGER = new RedissonCollectionManager(
            IConcurrentCollectionManager.DEFAULT_CONCURRENT_COLLECTION_MANAGER, "test", REDISSON);

    /**
     * DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open.
     * DriverManagerDataSource opens a new connection each time, so without it every transaction
     * would start on a fresh database.
     */
    public static final DataSourceTransactionManager TX_MANAGER = new DataSourceTransactionManager(
            new DriverManagerDataSource("jdbc:h2:mem:tx;DB_CLOSE_DELAY=-1"));

    private static RedissonClient createRedisson() {
        Config config = new Config();
        // Falls back to a local Redis when redis.address is not set.
        config.useSingleServer().setAddress(System.getProperty("redis.address", "redis://localhost:6379"));
        return Redisson.create(config);
    }

    /**
     * The Redis map in which a validator of the given key prefix claims the values of order.create.
     */
    public static RMap<String, Long> claims(String uniqueValueMapKey) {
        // The key is "<application>:map:<prefix>:order.create" and the application is "test", e.g.
        // "test:map:$UniqueHandlerValidator$VALUEMAP:order.create".
        return REDISSON.getMap("test:map:" + uniqueValueMapKey + ":order.create");
    }

    public static TransactionTemplate transaction() {
        return new TransactionTemplate(TX_MANAGER);
    }

    @BeforeEach
    void flushRedis() {
        // Clears every key in the selected Redis database before each test, so claims left by one
        // test are not seen as duplicates in the next.
        REDISSON.getKeys().flushdb();
    }
}
