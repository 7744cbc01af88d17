/*
 * Declares a registry of named maps from String keys to Long values. It covers lookup that creates
 * maps on demand, the list of known names, and a periodic sweep that renews or drops entries by
 * age against the two time limits below.
 */
package com.lc.extension.validation.manager;

import java.util.Collection;
import java.util.Map;

import org.redisson.api.RedissonClient;

/**
 * 
 * 若干map的集中管理，包括map创建、回收等管理
 *
 */
public interface IConcurrentCollectionManager {

	public static final String DEFAULT_CONCURRENT_COLLECTION_MANAGER = "defaultConcurrentCollectionManager";

	/**
	 * 60,000 ms: an entry whose age reaches this at a sweep is removed.
	 */
	public static final long $_1_MINUTES_MILLI = 1 * 60 * 1_000;

	/**
	 * 45,000 ms: an entry no older than this at a sweep has its value reset to the current time.
	 */
	public static final long $_45_SECONDS_MILLI = 45 * 1_000;

	/**
	 * 获取管理器名称
	 * 
	 * @return
	 */
	public abstract String getName();

	/**
	 * 获取底层的redisson对象
	 * 
	 * @return
	 */
	public abstract RedissonClient getRedissonClient();

	/**
	 * 根据名称，获取一个map。如果不存在，自动创建。
	 * 
	 * @param mapName
	 * @return
	 */
	public abstract Map<String, Long> getMap(String mapName);

	/**
	 * 获取所有map的名称
	 * 
	 * @return
	 */
	public abstract Collection<String> getMapNames();

	/**
	 * 创建一个map。
	 * 
	 * @param mapName
	 * @return
	 */
	public abstract Map<String, Long> createMap(String mapName);

	/**
	 * 删除一个map的名称
	 * 
	 * @param mapName
	 */
	public abstract void removeMapName(String mapName);

	/**
	 * 刷新、续约map的数据时间戳--每隔1分钟自动检查一次
	 * 
	 */
	public abstract void renewAndRemoveMap();

	/**
	 * 自动刷新map数据的时间戳<=45秒
	 * 
	 * @param mapName
	 */
	public abstract void renewIfTimestampLessEqual45Seconds(String mapName);

	/**
	 * 自动删除map数据的时间戳>=1分钟
	 * 
	 * @param mapName
	 */
	public abstract void removeIfTimestampGreatEqual1Minutes(String mapName);
}
