/*
 * Reads entries of a String-keyed map leniently: a null map or a missing key gives null, or the
 * caller's default for longs.
 */
package com.tallarix.common.util;

import java.util.Map;

public class MapUtils {
    
    private MapUtils() {
        throw new IllegalArgumentException("Utility Class");
    }
    
    public static String stringFromMap(Map<String, Object> map, String key) {
        Object value = (map == null ? null : map.get(key));
        return (value == null ? null : value.toString());
    }
    
    public static long longFromMap(Map<String, Object> map, String key, long defaultValue) {
        Object value = (map == null ? null : map.get(key));
        // Any Number qualifies, so Integer 5 gives 5L, while the String "5" gives the default.
        return (value instanceof Number ? ((Number) value).longValue() : defaultValue);
    }
}
