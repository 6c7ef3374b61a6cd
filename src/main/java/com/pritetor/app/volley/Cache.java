package com.pritetor.app.volley;

import java.util.Collections;
import java.util.Map;

public interface Cache {
    public Entry get(String key);

    public void put(String key, Entry entry);

    public void initialize();

    public void invalidate(String key, boolean fullExpire);

    public void remove(String key);

    public void clear();

    public static class Entry {
        /** The data returned from cache. */
        public byte[] data;

        /** ETag for cache coherence. */
        public String etag;

        /** Date of this response as reported by the server. */
        public long serverDate;

        /** TTL for this record: 信息可存在的时效期 */
        public long ttl;

        /** Soft TTL for this record: 信息可能已过期,但是可以用 */
        public long softTtl;

        /** Immutable response headers as received from server; must be non-null. */
        public Map<String, String> responseHeaders = Collections.emptyMap();

        /** 是否此缓存实体已过期 <br/>
         * @return 过期为真
         */
        public boolean isExpired() {
            // ttl is an absolute wall-clock time in epoch milliseconds, not a duration. The entry
            // is still fresh while now equals ttl.
            return System.currentTimeMillis() > ttl;
        }

        /** 这个缓存实体是否需要刷新 即已超过软过期时间<br/>
         * @return 需要刷新为真
         */
        public boolean refreshNeeded() {
            // softTtl is also absolute. Once it passes, the entry may still be served, but a
            // refresh is due.
            return System.currentTimeMillis() > softTtl;
        }
    }
}
