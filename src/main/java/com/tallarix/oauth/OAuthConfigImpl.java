package com.tallarix.oauth;

import com.tallarix.common.util.MapUtils;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OAuth configuration implementation class.
 */
public class OAuthConfigImpl implements IOAuthConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger(OAuthConfigImpl.class);

    /** OAuth Configuration */
    private IOAuthSettings oAuthSettings;
    /** OAuth server setting map */
    private Map<String, Object> serverSettings;


    /**
     * Constructor taking in oauth setting object.
     * @param oAuthSettings the OAuth settings to read from
     */
    public OAuthConfigImpl(IOAuthSettings oAuthSettings) {
        // Must be assigned before initServerSettings runs, which reads it; a null settings object
        // fails there, since only IOException is caught.
        this.oAuthSettings = oAuthSettings;

        // Initialize server setting from configuration server.
        initServerSettings();
    }

    /**
     * Grab settings from the server and initiate the server settings.
     */
    private void initServerSettings() {
        try {

            String realmConfigURL = oAuthSettings.getRealmURL();

            // If realm config not yet set, skip initializing server settings.
            if (realmConfigURL == null) {

                return;
            }

            // Fetch server configuration.
            this.serverSettings = OAuthUtils.getServerConfiguration(realmConfigURL);

        } catch (IOException exception) {

            // The failure is logged, not thrown, so construction still succeeds with
            // serverSettings left null.
            LOGGER.error("Failed to initialize OAuth server configuration.", exception);
        }
    }

    /**
     * Check oauth required field on setting object.
     */
    @Override
    public boolean isValidationRequired() {

        // Read from the settings on each call, unlike the public key, which comes from data
        // fetched once at construction.
        return oAuthSettings.isOAuthEnabled();
    }

    /**
     * Return client id set on setting object.
     */
    @Override
    public String getClientID() {

        return oAuthSettings.getClientID();
    }

    @Override
    public String getPublicKey() {
        // serverSettings is null here when the realm URL was unset or the fetch failed.
        return MapUtils.stringFromMap(serverSettings, OAuthConstants.PUBLIC_KEY);
    }
}
