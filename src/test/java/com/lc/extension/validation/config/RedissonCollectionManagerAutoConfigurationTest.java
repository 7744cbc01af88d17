/*
 * Starts a context through auto-configuration with the shared Redis client. Checks that the
 * default collection manager bean is a RedissonCollectionManager that keeps its maps under
 * spring.application.name, and that a property turns the bean off.
 */
package com.lc.extension.validation.config;

import static org.assertj.core.api.Assertions.assertThat;

import com.lc.extension.TestSupport;
import com.lc.extension.validation.manager.IConcurrentCollectionManager;
import com.lc.extension.validation.manager.RedissonCollectionManager;

import org.junit.jupiter.api.Test;
import org.redisson.api.RedissonClient;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Configuration;

class RedissonCollectionManagerAutoConfigurationTest extends TestSupport {

    @Configuration(proxyBeanMethods = false)
    @EnableAutoConfiguration
    static class Application {
    }

    /**
     * The test client is given as a bean so that the manager writes to the same Redis that the
     * assertions read.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withUserConfiguration(Application.class)
            .withBean(RedissonClient.class, () -> REDISSON)
            .withPropertyValues("spring.application.name=auto");

    @Test
    void managerKeepsMapsUnderTheApplicationName() {
        runner.run(context -> {
            IConcurrentCollectionManager manager = context.getBean(IConcurrentCollectionManager.DEFAULT_CONCURRENT_COLLECTION_MANAGER, IConcurrentCollectionManager.class);
            assertThat(manager).isInstanceOf(RedissonCollectionManager.class);

            manager.getMap("probe").put("k", 1L);
            // Removing the name keeps the stored entry, since the assertion below still reads k.
            manager.removeMapName("probe");

            // The key is the application name, then "map", then the map name, joined by colons.
            assertThat(REDISSON.<String, Long>getMap("auto:map:probe").get("k")).isEqualTo(1L);
        });
    }

    @Test
    void disabledByProperty() {
        // With enabled=false, no manager bean of any name is created.
        runner.withPropertyValues("com.lc.extension.validation.enabled=false")
                .run(context -> assertThat(context).doesNotHaveBean(IConcurrentCollectionManager.class));
    }
}
