/*
 * Per-field checks of OAuth settings; OAuthSessionManager builds a service only when both the
 * realm URL and the client ID pass.
 */
package com.tallarix.oauth;

public interface IOAuthSettingsValidator {
    
    boolean validateOAuthProvider(OAuthProvider oAuthProvider);
    
    boolean validateOAuthFlow(OAuthFlow oAuthFlow);
    
    boolean validateClientID(String clientID);
    
    boolean validateScopes(String scopes);
    
    boolean validateRealmURL(String realmURL);
}
