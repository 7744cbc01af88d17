/*
 * Registers, unless com.lc.extension.validation.enabled is false and only when Redisson is on the
 * classpath, the primary IConcurrentCollectionManager bean backed by Redis maps. Building that
 * bean also starts a one-thread scheduler that calls renewAndRemoveMap on the manager every
 * minute. destroy stops the scheduler when the application context closes.
 */
package com.lc.extension.validation.config;

import com.lc.extension.validation.ConditionalOnValidationEnabled;
import com.lc.extension.validation.manager.IConcurrentCollectionManager;
import com.lc.extension.validation.manager.RedissonCollectionManager;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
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
public class RedissonCollectionManagerAutoConfiguration implements DisposableBean {

	private static final Logger logger = LoggerFactory.getLogger(RedissonCollectionManagerAutoConfiguration.class);

	/**
	 * Runs the sweep; shut down when the application context closes.
	 */
	private ScheduledThreadPoolExecutor pool;

	@Bean(name = "defaultConcurrentCollectionManager")
	@Primary
	@ConditionalOnClass(RedissonClient.class)
	public IConcurrentCollectionManager redissonCollectionManager(Environment env, RedissonClient redissonClient) {
		// The manager's name matches the bean name, and spring.application.name becomes the first
		// segment of every Redis key it builds, so instances of the same application share the
		// same maps.
		IConcurrentCollectionManager concurrentCollectionManager = new RedissonCollectionManager(IConcurrentCollectionManager.DEFAULT_CONCURRENT_COLLECTION_MANAGER, env.getProperty("spring.application.name"), redissonClient);

		// The executor is made only here, so the sweep starts once the bean exists; the pool field
		// keeps it for destroy.
		createThreadExecutor(concurrentCollectionManager);

		return concurrentCollectionManager;
	}

	private void createThreadExecutor(IConcurrentCollectionManager concurrentCollectionManager) {

		ThreadFactory threadFactory = new ThreadFactory() {
			private final AtomicLong threadNumber = new AtomicLong(1);

			@Override
			public Thread newThread(Runnable runnable) {
				// Threads are named after the manager constant plus a counter, e.g.
				// defaultConcurrentCollectionManager-1.
				ThreadGroup threadGroup = new ThreadGroup(IConcurrentCollectionManager.DEFAULT_CONCURRENT_COLLECTION_MANAGER);
				Thread thread = new Thread(threadGroup, runnable, threadGroup.getName() + "-" + threadNumber.getAndIncrement());
				// Daemon, so a running sweep does not keep the JVM alive on exit.
				thread.setDaemon(true);
				if (thread.getPriority() != Thread.NORM_PRIORITY) {
					thread.setPriority(Thread.NORM_PRIORITY);
				}
				return thread;
			}
		};

		pool = new ScheduledThreadPoolExecutor(1, threadFactory);
		// Fixed delay: each run starts one minute after the previous one ends, so slow sweeps
		// never overlap. A failed run is logged and caught, since a thrown exception would cancel
		// every later run.
		pool.scheduleWithFixedDelay(() -> {
			try {
				concurrentCollectionManager.renewAndRemoveMap();
			} catch (RuntimeException e) {
				logger.error("renewAndRemoveMap failed, the next sweep runs in one minute.", e);
			}
		}, 1, 1, TimeUnit.MINUTES);
	}

	@Override
	public void destroy() {
		if (pool != null) {
			// shutdown stops later runs of the periodic sweep; a run already in progress still
			// finishes.
			pool.shutdown();
		}
	}

}
