package com.zyt.common.util;

import java.util.HashMap;
import java.util.Map;

public class Maps {

    public static <K, V> HashMap<K, V> newHashMap() {
        return new HashMap<K, V>();
    }

    /** Fills the given map in a chain; build() returns that same (mutable) map. */
    public static class Builder<K, V> {

        private final Map<K, V> mMap;

        public Builder(Map<K, V> map) {
            // Any Map works; whether null keys or values are allowed depends on that map.
            mMap = map;
        }

        public Builder<K, V> put(K key, V value) {
            // A repeated key replaces the earlier value.
            mMap.put(key, value);
            return this;
        }

        public Map<K, V> build() {
            return mMap;
        }
    }
}
