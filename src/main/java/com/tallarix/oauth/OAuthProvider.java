/*
 * Lists the supported OAuth providers by display label and maps labels back to constants ignoring
 * case; KEYCLOAK is the only one.
 */
package com.tallarix.oauth;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum OAuthProvider {

    KEYCLOAK("Keycloak");
    
    private static final Map<String, OAuthProvider> ENUM_MAP;
    
    private String name;
    
    OAuthProvider(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
    
    public static OAuthProvider get(String name) {
        if (name == null) {
            return null;
        }
        // Lookup uses the lowercased label: "Keycloak" or "KEYCLOAK" give KEYCLOAK, and unknown
        // labels give null.
        return ENUM_MAP.get(name.toLowerCase());
    }
    
    static {
        Map<String, OAuthProvider> map = new ConcurrentHashMap<String, OAuthProvider>();
        // Built once at class initialization from each constant's label, then wrapped read-only.
        for (OAuthProvider instance : OAuthProvider.values()) {
            map.put(instance.toString().toLowerCase(), instance);
        }
        ENUM_MAP = Collections.unmodifiableMap(map);
    }
}
