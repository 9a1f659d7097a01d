/*
 * Fetches a realm's configuration over HTTP and verifies bearer tokens against that realm's public
 * key. createParser turns the base64 key from IOAuthConfig into an RSA key and a JWT parser.
 * getAuthClaims strips the Bearer prefix from an authorization header and returns the verified
 * claims. Missing input or a failed token check gives null instead of an exception; key decoding
 * errors in createParser are thrown instead.
 */
package com.tallarix.oauth;

import com.tallarix.common.util.http.HttpUtils;
import com.tallarix.common.util.json.JsonParserUtils;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.Jwts;

import java.io.IOException;
import java.net.URL;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.net.util.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthUtils {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(OAuthUtils.class);
    
    private static final String ALGORITHM = "RSA";
    
    private OAuthUtils() {
        throw new IllegalArgumentException("Utility Class");
    }
    
    public static Map<String, Object> getServerConfiguration(String realmConfigURL) throws IOException {
        if (realmConfigURL == null) {
            // A null URL gives an empty map and makes no request.
            return new HashMap<>();
        }
        // Connect and read timeouts are one second each, and the response body is parsed as a JSON
        // object into a map.
        String serverConfigurationJSON = HttpUtils.doHttpGet(new URL(realmConfigURL), OAuthConstants.CONNECT_TIMEOUT, OAuthConstants.READ_TIMEOUT);
        return JsonParserUtils.getDefault().jsonToMap(serverConfigurationJSON);
    }
    
    public static JwtParser createParser(IOAuthConfig oAuthConfig) throws NoSuchAlgorithmException, InvalidKeySpecException {
        if (oAuthConfig == null) {
            return null;
        }
        String publicKeyString = oAuthConfig.getPublicKey();
        if (publicKeyString == null) {
            return null;
        }
        // The key string is decoded from base64 and read as an X.509 SubjectPublicKeyInfo
        // encoding.
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.decodeBase64(publicKeyString));
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
        PublicKey publicKey = keyFactory.generatePublic(keySpec);
        // The parser checks each token's signature with this RSA key.
        return Jwts.parser().verifyWith(publicKey).build();
    }
    
    public static Claims getAuthClaims(String token, JwtParser parser) {
        if (parser == null) {
            return null;
        }
        // Only headers in the form built by UserSession.getAuthorizationHeader are accepted; for
        // example, "Bearer abc.def.ghi" yields the token "abc.def.ghi".
        if (token == null || !token.startsWith(OAuthConstants.BEARER_HEADER_PREFIX)) {
            return null;
        }
        token = token.substring(OAuthConstants.BEARER_HEADER_PREFIX.length()); //Remove Bearer prefix
        try {
            Jws<Claims> claims = parser.parseSignedClaims(token);
            return claims.getPayload(); 
        } catch (JwtException | IllegalArgumentException exception) {
            LOGGER.error("Failed to get auth claims.", exception);
            return null;
        }
    }
}
