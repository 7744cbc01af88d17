package com.lc.extension.validation.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lc.extension.TestSupport;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class RedissonCollectionManagerTest extends TestSupport {

    @Test
    void sweepRenewsYoungEntriesAndRemovesOldOnes() {
        Map<String, Long> map = MANAGER.getMap("sweep");
        long now = System.currentTimeMillis();
        map.put("young", now - 44_000);
        map.put("middle", now - 50_000);
        map.put("old", now - 60_000);

        MANAGER.renewAndRemoveMap();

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
}
