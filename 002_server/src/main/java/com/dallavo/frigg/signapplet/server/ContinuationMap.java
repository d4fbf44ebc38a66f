/*
 * Stores one-shot continuations by key, capped at 1,000: each put records the key in arrival
 * order, and once the queue holds more than the cap the oldest key's continuation is removed and
 * discarded.
 */
package com.dallavo.frigg.signapplet.server;

import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

class ContinuationMap {

    private static final int maxNumberOfContinuations = 1_000;

    private static final Map<String, Continuation> continuations = new ConcurrentHashMap<>();

    private static final Queue<String> keys = new ConcurrentLinkedQueue<>();

    
    static synchronized void put(String key, Continuation conti) {
        keys.offer(key);
        continuations.put(key, conti);
        if (tooMany()) {
            removeOldest();
        }
    }

    private static boolean tooMany() {
        // The queue still holds keys already taken out by get, so those keys count toward the cap
        // too.
        return maxNumberOfContinuations < keys.size();
    }

    private static Optional<Continuation> removeOldest() {
        return Optional.ofNullable(keys.poll()).flatMap(ContinuationMap::get);
    }

    /**
     * Removes while reading, so a second get for the same key returns empty.
     */
    static Optional<Continuation> get(String key) {
        return Optional.ofNullable(continuations.remove(key));
    }
}
