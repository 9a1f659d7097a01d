/*
 * Checks that flows and providers are found by their shown names, and which flows are offered with
 * and without browser support.
 */
package com.tallarix.oauth;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class OAuthChoiceListTest {
    
    @Test
    void shownNamesFindTheirValuesInAnyCase() {
        // The mixed case in dEVICE shows that lookup ignores case; null and unknown names give
        // null rather than throwing.
        assertEquals(OAuthFlow.DEVICE_FLOW, OAuthFlow.get("dEVICE"));
        assertEquals(OAuthFlow.BROWSER_FLOW, OAuthFlow.get("Browser"));
        assertEquals(OAuthProvider.KEYCLOAK, OAuthProvider.get("KEYCLOAK"));
        assertNull(OAuthFlow.get(null));
        assertNull(OAuthFlow.get("Password"));
        assertNull(OAuthProvider.get(null));
        assertNull(OAuthProvider.get("Okta"));
    }
    
    @Test
    void browserFlowIsOfferedOnlyWhereABrowserIs() {
        // assertArrayEquals checks order too: when offered, the browser flow comes before the
        // device flow.
        assertArrayEquals(new OAuthFlow[] {OAuthFlow.DEVICE_FLOW}, OAuthFlow.values(false));
        assertArrayEquals(new OAuthFlow[] {OAuthFlow.BROWSER_FLOW, OAuthFlow.DEVICE_FLOW}, OAuthFlow.values(true));
    }
}
