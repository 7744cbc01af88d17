/*
 * Supplies the maps for the shared manager from Redis through a RedissonClient, naming each one
 * from the application name, a fixed prefix and the map name.
 */
package com.lc.extension.validation.manager;

import cn.hutool.core.lang.Assert;

import com.lc.extension.constants.ResultCode;

import java.util.Map;

import org.redisson.api.RedissonClient;

/**
 *
 * 使用redis作为共享的缓存实现
 *
 */
public class RedissonCollectionManager extends AbstractConcurrentCollectionManager {

	private String SET_PREFIX = "map";

	private String applicationName;

	private RedissonClient redissonClient;

	/**
	 * With this constructor redissonClient stays null, so createMap fails its first assert.
	 */
	public RedissonCollectionManager(String name, String applicationName) {
		super(name);
		this.applicationName = applicationName;
	}

	public RedissonCollectionManager(String name, String applicationName, RedissonClient redissonClient) {
		this(name, applicationName);
		this.redissonClient = redissonClient;
	}

	@Override
	public RedissonClient getRedissonClient() {
		return this.redissonClient;
	}

	@Override
	public Map<String, Long> createMap(String name) {
		Assert.notNull(redissonClient, ResultCode.ERROR_PROPERTY_REDISSONCLIENT_REQUIRED.getText());

		// The returned map lives in Redis, so every client using the same key sees the same
		// entries.
		Map<String, Long> map = redissonClient.getMap(this.resolveKey(name));
		Assert.notNull(map, ResultCode.ERROR_RETURN_VALUE_MAP_REQUIRED.getText());

		return map;
	}

	private String resolveKey(String name) {
		Assert.notNull(name, ResultCode.ERROR_PROPERTY_NAME_REQUIRED.getText());
		// Example: application orders and name users give the key orders:map:users.
		return String.join(":", applicationName, SET_PREFIX, name);
	}

}
