/*
 * Gives ScribeJava the OAuth 2.0 endpoints of one Keycloak realm by appending OpenID Connect paths
 * to the realm URL.
 */
package com.tallarix.oauth.oauthservice;

import com.github.scribejava.core.builder.api.DefaultApi20;

/**
 * OAuth 2.0 endpoints of one Keycloak realm, e.g. http://localhost:8180/realms/demo.
 */
public class KeycloakApi20 extends DefaultApi20 {
    
    private final String openIdConnectURL;
    
    protected KeycloakApi20(String fullRealmURL) {
        // No trailing slash is stripped: a realm URL ending in / yields a doubled slash before
        // protocol.
        this.openIdConnectURL = fullRealmURL + "/protocol/openid-connect";
    }
    
    public static KeycloakApi20 instance(String fullRealmURL) {
        return new KeycloakApi20(fullRealmURL);
    }
    
    @Override
    protected String getAuthorizationBaseUrl() {
        return openIdConnectURL + "/auth";
    }
    
    @Override
    public String getAccessTokenEndpoint() {
        return openIdConnectURL + "/token";
    }
    
    @Override
    public String getRevokeTokenEndpoint() {
        return openIdConnectURL + "/revoke";
    }
    
    @Override
    public String getDeviceAuthorizationEndpoint() {
        // Device authorization sits under the auth path, giving .../openid-connect/auth/device.
        return openIdConnectURL + "/auth/device";
    }
}
