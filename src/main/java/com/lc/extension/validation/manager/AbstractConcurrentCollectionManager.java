package com.lc.extension.validation.manager;

import cn.hutool.core.date.SystemClock;

import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps one map per name; each entry maps a key to the millisecond timestamp of its last renewal.
 */
public abstract class AbstractConcurrentCollectionManager implements IConcurrentCollectionManager {

	private static final Logger logger = LoggerFactory.getLogger(AbstractConcurrentCollectionManager.class);

	private String name;
	/**
	 * Static, so every manager instance in the JVM shares the same maps and names.
	 */
	private static final Map<String, Map<String, Long>> concurrentMap = Maps.newConcurrentMap();
	/**
	 * Never changed in place: writers, holding the lock of concurrentMap, build a new unmodifiable
	 * set and swap it in, so the sweep loop iterates a fixed snapshot.
	 */
	private static volatile Set<String> mapNames = Collections.emptySet();

	public AbstractConcurrentCollectionManager(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public Map<String, Long> getMap(String name) {
		// Unlocked read first; the name is checked again under the lock so createMap runs once per
		// name. A null from createMap is returned without being cached.
		Map<String, Long> map = concurrentMap.get(name);
		if (map != null) {
			return map;
		}
		synchronized (concurrentMap) {
			map = concurrentMap.get(name);
			if (map == null) {
				map = createMap(name);
				if (map != null) {
					concurrentMap.put(name, map);
				}
			}
		}
		// Reached only on a cache miss, so the name is registered for the sweep when its map is made.
		this.updateMapNames(name);

		return map;
	}

	@Override
	public void renewAndRemoveMap() {

		// Renewal comes before removal. Example: stamped at t=0 and swept at t=30s, the entry is
		// renewed to 30s. If it goes unrenewed until t=60s, it is removed.
		for (String name : mapNames) {
			this.renewIfTimestampLessEqual45Seconds(name);
			this.removeIfTimestampGreatEqual1Minutes(name);
		}
	}

	@Override
	public void renewIfTimestampLessEqual45Seconds(String name) {
		this.modifiedMaps(name, false);
	}

	@Override
	public void removeIfTimestampGreatEqual1Minutes(String name) {
		this.modifiedMaps(name, true);
	}

	private void modifiedMaps(String name, boolean removable) {
		Map<String, Long> map = this.getMap(name);

		// remove after getMap can keep the value of mapNames
		Set<String> keys = map.keySet();
		// An empty map is dropped from the cache, but its name stays in mapNames, so the next
		// getMap recreates it.
		if (keys.isEmpty()) {
			concurrentMap.remove(name);
		}

		long currentTimeMillis = SystemClock.now();

		for (String key : keys) {
			Long timestamp = map.get(key);

			// A key may be removed between keySet() and get(); skip it.
			if (Objects.isNull(timestamp)) {
				continue;
			}

			if (removable) {
				// Remove data if timestamp great and equal 1 minutes
				if (currentTimeMillis - timestamp >= $_1_MINUTES_MILLI) {
					// remove data
					// Retrieves the element currently associated with the specified key and then deletes the key
					Long previousTimestamp = map.remove(key);

					if (logger.isDebugEnabled()) {
						logger.debug("Remove data if timestamp great and equal 1 minutes currentTimeMillis is '{}', value of map is '{}'.", currentTimeMillis, previousTimestamp);
					}
				}
				continue;
			}

			// Renew data if timestamp less and equal 45 seconds
			if (currentTimeMillis - timestamp <= $_45_SECONDS_MILLI) {
				// renew timestamp
				Long previousTimestamp = map.replace(key, currentTimeMillis);

				if (logger.isDebugEnabled()) {
					logger.debug("Renew data if timestamp less and equal 45 seconds currentTimeMillis is '{}', value of map is '{}'.", currentTimeMillis, previousTimestamp);
				}
			}
		}

	}

	@Override
	public Collection<String> getMapNames() {
		return mapNames;
	}

	@Override
	public void removeMapName(String name) {
		synchronized (concurrentMap) {
			Set<String> setNames = new LinkedHashSet<>(mapNames.size());
			setNames.addAll(mapNames);
			setNames.remove(name);

			if (logger.isDebugEnabled()) {
				logger.debug("removeMapName Concurrent name={}, mapNames.size={}", name, mapNames.size());
				logger.debug("removeMapName Concurrent name={}, setNames.size={}", name, setNames.size());
			}

			// keep orders of names
			mapNames = Collections.unmodifiableSet(setNames);

			concurrentMap.remove(name);
		}
	}

	protected Map<String, Map<String, Long>> getConcurrentMap() {
		return concurrentMap;
	}

	private void updateMapNames(String name) {
		synchronized (concurrentMap) {
			if (!mapNames.contains(name)) {
				// Entries at least one minute old are cleared before the name is first registered.
				this.removeIfTimestampGreatEqual1Minutes(name);

				if (logger.isDebugEnabled()) {
					logger.debug("updateMapNames Concurrent name={}, mapNames.size={}", name, mapNames.size());
				}

				// keep orders of names
				Set<String> setNames = new LinkedHashSet<>(mapNames.size() + 1);
				setNames.addAll(mapNames);
				setNames.add(name);

				mapNames = Collections.unmodifiableSet(setNames);
			}
		}
	}

}
