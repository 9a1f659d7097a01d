/*
 * Wraps an OAuth access token together with the identity claims read from its payload and the ID
 * token from the raw token response. The claims supply the name, client ID and expiry, and a
 * concurrent map holds extra properties that callers attach to the session. The payload is decoded
 * here without checking its signature; the stored config is what OAuthUtils.createParser needs to
 * verify tokens.
 */
package com.tallarix.oauth;

import com.github.scribejava.core.model.OAuth2AccessToken;
import com.tallarix.common.util.MapUtils;
import com.tallarix.common.util.json.JsonParserUtils;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.net.util.Base64;

public class UserSession {
    
    private static final String EXPIRY_TIME_KEY = "exp";
    private static final String CLIENT_ID_KEY = "azp";
    private static final String NAME_KEY = "name";
    private static final String ID_TOKEN = "id_token";

    private final OAuth2AccessToken accessToken;
    
    private final IOAuthConfig oAuthConfig;
    
    private Map<String, Object> identity;
    
    private Map<String, Object> sessionProperties;
    
    private String idToken;
    
    public UserSession(OAuth2AccessToken accessToken, IOAuthConfig oAuthConfig) {
        this.accessToken = accessToken;
        this.oAuthConfig = oAuthConfig;
        identity = new HashMap<>();
        // ConcurrentHashMap lets properties be put and read from several threads; null keys or
        // values throw.
        sessionProperties = new ConcurrentHashMap<>();
        initFromToken();
    }

    private void initFromToken() {
        // The raw response is parsed as a JSON object; idToken stays null unless the server
        // returned an id_token.
        Map<String, Object> responseJSON = JsonParserUtils.getDefault().jsonToMap(accessToken.getRawResponse());
        if (responseJSON.containsKey(ID_TOKEN)) {
            idToken = responseJSON.get(ID_TOKEN).toString();
        }
        // Splits on a literal '.' because a JWT has header, payload and signature parts; the token
        // needs at least two parts for fields[1] to exist.
        String[] fields = accessToken.getAccessToken().split("\\Q.\\E"); // pick out header, payload and signature
        byte[] body = Base64.decodeBase64(fields[1]); // as expected the payload is part 2
        String decodedBody = new String(body, StandardCharsets.UTF_8);
        // Replaces the empty map set in the constructor.
        identity = JsonParserUtils.getDefault().jsonToMap(decodedBody);
    }
    
    public void putSessionProperty(String key, Object value) {
        sessionProperties.put(key, value);
    }
    
    public Object getSessionProperty(String key) {
        return sessionProperties.get(key);
    }
    
    public String getAuthorizationHeader() {
        return OAuthConstants.BEARER_HEADER_PREFIX + accessToken.getAccessToken();
    }
    
    public String getName() {
        return MapUtils.stringFromMap(identity, NAME_KEY);
    }
    
    public String getClientID() {
        return MapUtils.stringFromMap(identity, CLIENT_ID_KEY);
    }
    
    public Date getTokenExpiration(int milliSecondsEarlier) {
        // exp is in seconds, and a missing exp counts as 0. Example: exp 500 with 0 earlier gives
        // Date(500000 ms).
        long expiryTimeMillis = MapUtils.longFromMap(identity, EXPIRY_TIME_KEY, 0L) * 1000L;
        return new Date(expiryTimeMillis - milliSecondsEarlier);
    }
    
    public String getRefreshToken() {
        return accessToken.getRefreshToken();
    }
    
    public OAuth2AccessToken getAccessToken() {
        return accessToken;
    }

    public String getIDToken() {
        return idToken;
    }
    
    public IOAuthConfig getOAuthConfig() {
        return oAuthConfig;
    }
    
    public boolean isExpired() {
        // Compares the current time with the exact expiry, with no early margin.
        return new Date().after(getTokenExpiration(0));
    }
}
