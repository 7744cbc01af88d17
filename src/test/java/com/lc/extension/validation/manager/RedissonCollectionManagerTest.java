/*
 * Tests the sweep that renews or expires map entries, the removal of a map name, and map names
 * registered while sweeps run on other threads.
 */
package com.lc.extension.validation.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.extension.TestSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class RedissonCollectionManagerTest extends TestSupport {

    @Test
    void sweepRenewsYoungEntriesAndRemovesOldOnes() {
        Map<String, Long> map = MANAGER.getMap("sweep");
        long now = System.currentTimeMillis();
        // Ages of 44, 50 and 60 seconds. The asserts below require renewal below some age between
        // 44 and 50 s and removal from some age between 50 and 60 s.
        map.put("young", now - 44_000);
        map.put("middle", now - 50_000);
        map.put("old", now - 60_000);

        MANAGER.renewAndRemoveMap();

        // This reads the raw Redis map, whose key carries the manager's application name "test".
        assertEquals(Set.of("young", "middle"), REDISSON.getMap("test:map:sweep").keySet());
        assertTrue(map.get("young") >= now);
        assertEquals(now - 50_000, map.get("middle"));
    }

    @Test
    void removeMapNameDropsTheName() {
        MANAGER.getMap("dropped");
        assertTrue(MANAGER.getMapNames().contains("dropped"));

        MANAGER.removeMapName("dropped");

        assertFalse(MANAGER.getMapNames().contains("dropped"));
    }

    @Test
    void namesRegisteredConcurrentlyWithTheSweepAreAllKept() throws Exception {
        List<String> names = IntStream.range(0, 500).mapToObj(i -> "concurrent" + i).toList();
        List<Callable<Object>> calls = new ArrayList<>();
        for (String name : names) {
            calls.add(() -> MANAGER.getMap(name));
        }
        for (int i = 0; i < 8; i++) {
            // Eight sweeps are inserted at positions 0, 60, …, 420 among the 500 registrations, so
            // they interleave on the eight threads.
            calls.add(i * 60, Executors.callable(MANAGER::renewAndRemoveMap));
        }
        ExecutorService pool = Executors.newFixedThreadPool(8);
        try {
            for (Future<Object> future : pool.invokeAll(calls)) {
                // get rethrows any exception a task threw.
                future.get();
            }
        } finally {
            pool.shutdown();
        }

        // No name registered during a sweep may be lost.
        assertTrue(MANAGER.getMapNames().containsAll(names));
    }
}
