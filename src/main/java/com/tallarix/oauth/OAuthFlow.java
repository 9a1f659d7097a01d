/*
 * Names the two OAuth flows by display label and resolves labels back to constants ignoring case.
 * It can also hide the browser flow when the browser is not supported.
 */
package com.tallarix.oauth;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum OAuthFlow {
    
    BROWSER_FLOW("Browser"),
    DEVICE_FLOW("Device");
    
    private static final Map<String, OAuthFlow> ENUM_MAP;
    
    private String name;
    
    OAuthFlow(String name) {
        this.name = name;
    }
    
    @Override
    public String toString() {
        return name;
    }
    
    public static OAuthFlow get(String name) {
        if (name == null) {
            return null;
        }
        // Keys are lowercased labels, so "device" and "DEVICE" give DEVICE_FLOW, while the
        // constant name "DEVICE_FLOW" gives null.
        return ENUM_MAP.get(name.toLowerCase());
    }
    
    public static OAuthFlow[] values(boolean browserSupported) {
        OAuthFlow[] values = OAuthFlow.values();
        if (!browserSupported) {
            // With browserSupported false the result is just [DEVICE_FLOW]; values() returns a new
            // array, so filtering it changes nothing shared.
            values = Arrays.stream(values).filter((value) -> !value.equals(BROWSER_FLOW)).toArray(OAuthFlow[]::new);
        }
        return values;
    }
    
    static {
        // Runs after both constants exist; the map is wrapped read-only so lookups cannot change
        // it.
        Map<String, OAuthFlow> map = new ConcurrentHashMap<String, OAuthFlow>();
        for (OAuthFlow instance : OAuthFlow.values()) {
            map.put(instance.toString().toLowerCase(), instance);
        }
        ENUM_MAP = Collections.unmodifiableMap(map);
    }
}
