/*
 * Writable form of the OAuth settings. OAuthSessionManager calls init() on it before reading
 * values, and builds a service only when the same object also implements IOAuthSettingsValidator.
 */
package com.tallarix.oauth;

public interface IOAuthSettingsEditor extends IOAuthSettings {
    
    void init();
    
    void setOAuthEnabled(boolean oAuthEnabled);
    
    void setOAuthProvider(OAuthProvider oAuthProvider);
    
    void setOAuthFlow(OAuthFlow oAuthFlow);
    
    void setRealmURL(String realmURL);
    
    void setScopesOverride(boolean scopesOverride);
    
    void setScopes(String scopes);
    
    void setClientID(String clientID);
    
    void save();
    
}
