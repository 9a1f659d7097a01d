/*
 * Holds shared OAuth values: HTTP timeouts for fetching realm configuration, the local callback
 * port and URL for the browser flow, OAuth parameter names, default scopes and provider, and the
 * bearer header prefix.
 */
package com.tallarix.oauth;

import java.security.SecureRandom;

public abstract class OAuthConstants {
    
    //Http
    public static final int CONNECT_TIMEOUT = 1000; //milliseconds
    /**
     * Read timeout in milliseconds, used with CONNECT_TIMEOUT by
     * OAuthUtils.getServerConfiguration.
     */
    public static final int READ_TIMEOUT = 1000;
    
    //Keycloak
    private OAuthConstants() {
        // The class is also abstract, so it cannot be instantiated.
        throw new IllegalArgumentException("Constants Class");
    }
    
    /**
     * OAuthRedirectHandler binds the loopback interface on this port, so the port must be free
     * when that handler is built.
     */
    public static final int CALLBACK_PORT = 3690;
    
    public static final long DEVICE_AUTH_POLLING_TIMEOUT = 120000; //milliseconds (2 minutes)
    
    public static final String CALLBACK_URL = String.format("http://localhost:%d/auth", CALLBACK_PORT);
    
    public static final String VERIFICATION_URI_COMPLETE = "verification_uri_complete";
    public static final String REDIRECT_URI = "redirect_uri";
    public static final String CLIENT_ID = "client_id";
    public static final String GRANT_TYPE = "grant_type";
    public static final String DEVICE_CODE = "device_code";
    public static final String AUTHORIZATION_CODE = "authorization_code";
    public static final String CODE = "code";
    public static final String REVOKE_TOKEN = "revoke token";
    public static final String ID_TOKEN_HINT = "id_token_hint";
    public static final String REFRESH_TOKEN = "refresh_token";
    public static final String DEFAULT_SCOPES = "openid monitor monitor:w operate operate:w configure configure:w";

    public static final String DEFAULT_CLIENTID = "";
    
    /**
     * Evaluated once per class load with a random value from 0 to 999998; OAuthSessionManager
     * passes it to the service builder as the API secret.
     */
    public static final String SECRET_STATE = "CLIENT_SECRET?" + new SecureRandom().nextInt(999_999);
    
    public static final String AUTHORIZATION = "Authorization";
    public static final String BEARER_HEADER_PREFIX = "Bearer ";
    public static final String PUBLIC_KEY = "public_key";
    
    //Default preferences
    public static final OAuthProvider DEFAULT_PROVIDER = OAuthProvider.KEYCLOAK;
    public static final String DEFAULT_URL = "";
}
