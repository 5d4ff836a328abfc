// Stand-in for the app maker's own Volley build (a Volley fork no registry serves):
// holder of Cache.Entry, the cached form of a response.
package com.android.volley;

import java.util.Map;

public interface Cache {

    class Entry {
        public byte[] data;

        public Map<String, String> responseHeaders;

        /** When the entry stops being served, in System.currentTimeMillis() time. */
        public long ttl;
    }
}
