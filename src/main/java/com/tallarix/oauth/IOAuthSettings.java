/*
 * Read-only view of stored OAuth preferences: provider, flow, browser support, realm URL, client
 * ID, scopes and whether custom scopes replace the defaults.
 */
package com.tallarix.oauth;

public interface IOAuthSettings {
    
    boolean isOAuthEnabled();
    
    OAuthProvider getOAuthProvider();
    
    OAuthFlow getOAuthFlow();
    
    boolean isBrowserSupported();
    
    String getRealmURL();
    
    boolean isScopesOverride();
    
    String getScopes();
    
    String getClientID();
    
}
