/*
 * Adapts stored OAuth settings to IOAuthConfig. The validation flag and client ID are read live
 * from the settings on each call. The public key comes from the realm configuration, which is
 * fetched once in the constructor and cached.
 */
package com.tallarix.oauth;

import com.tallarix.common.util.MapUtils;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthConfig implements IOAuthConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger(OAuthConfig.class);
    
    private IOAuthSettings oAuthSettings;
    
    private Map<String, Object> serverSettings;
    
    public OAuthConfig(IOAuthSettings oAuthSettings) {
        this.oAuthSettings = oAuthSettings;
        initServerSettings();
    }
    
    /**
     * If the realm URL is null or the fetch throws IOException, serverSettings stays null and is
     * not fetched again later.
     */
    private void initServerSettings() {
        try {
            String realmConfigURL = oAuthSettings.getRealmURL();
            if (realmConfigURL == null) {
                return;
            }
            serverSettings = OAuthUtils.getServerConfiguration(realmConfigURL);
        } catch (IOException exception) {
            LOGGER.error("Failed to initialize OAuth server configuration.", exception);
        }
    }
    
    @Override
    public boolean isValidationRequired() {
        // Validation is required exactly when OAuth is enabled in the settings.
        return oAuthSettings.isOAuthEnabled();
    }
    
    @Override
    public String getClientID() {
        return oAuthSettings.getClientID();
    }
    
    @Override 
    public String getPublicKey() {
        // Reads the public_key entry of the realm configuration fetched at construction.
        return MapUtils.stringFromMap(serverSettings, OAuthConstants.PUBLIC_KEY);
    }
}
