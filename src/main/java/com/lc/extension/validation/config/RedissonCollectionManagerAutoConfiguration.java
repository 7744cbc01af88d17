package com.lc.extension.validation.config;

import com.lc.extension.validation.ConditionalOnValidationEnabled;
import com.lc.extension.validation.manager.IConcurrentCollectionManager;
import com.lc.extension.validation.manager.RedissonCollectionManager;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.redisson.api.RedissonClient;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.env.Environment;

/**
 *
 * 分布式模式下的若干map自动集中间的管理，自动configuration
 *
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnValidationEnabled
@ConditionalOnClass(RedissonClient.class)
public class RedissonCollectionManagerAutoConfiguration {

	/**
	 * Registered as the primary manager under the default manager name, so it is picked when
	 * several IConcurrentCollectionManager beans exist.
	 */
	@Bean(name = "defaultConcurrentCollectionManager")
	@Primary
	@ConditionalOnClass(RedissonClient.class)
	public IConcurrentCollectionManager redisssonCollectionManager(Environment env, RedissonClient redissonClient) {
		// The application name becomes the first segment of every Redis key, so applications
		// sharing one Redis keep separate maps.
		IConcurrentCollectionManager concurrentCollectionManager = new RedissonCollectionManager(IConcurrentCollectionManager.DEFAULT_CONCURRENT_COLLECTION_MANAGER, env.getProperty("spring.application.name"), redissonClient);

		// Starts the background sweep before the bean is returned, so renewal and expiry are
		// active from the first use.
		createThreadExecutor(concurrentCollectionManager);

		return concurrentCollectionManager;
	}

	private void createThreadExecutor(IConcurrentCollectionManager concurrentCollectionManager) {

		ThreadFactory threadFactory = new ThreadFactory() {
			private final AtomicLong threadNumber = new AtomicLong(1);

			@Override
			public Thread newThread(Runnable runnable) {
				ThreadGroup threadGroup = new ThreadGroup(IConcurrentCollectionManager.DEFAULT_CONCURRENT_COLLECTION_MANAGER);
				Thread thread = new Thread(threadGroup, runnable, threadGroup.getName() + "-" + threadNumber.getAndIncrement());
				// A daemon thread, so the sweeper never keeps the JVM alive at shutdown.
				thread.setDaemon(true);
				if (thread.getPriority() != Thread.NORM_PRIORITY) {
					thread.setPriority(Thread.NORM_PRIORITY);
				}
				return thread;
			}
		};

		// One core thread: sweeps run one at a time on the same thread.
		ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(1, threadFactory);
		// Fixed delay: each run starts one minute after the previous one ends, so slow sweeps
		// never overlap.
		pool.scheduleWithFixedDelay(() -> {
			concurrentCollectionManager.renewAndRemoveMap();
		}, 1, 1, TimeUnit.MINUTES);
	}

}
