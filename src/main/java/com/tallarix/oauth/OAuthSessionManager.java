/*
 * Owns the single OAuth login session for the application. initPreferences loads the settings and
 * builds a provider service from them. login wraps a received token in a UserSession, notifies the
 * titlebar and arms a timer that refreshes the token shortly before it expires. Each refresh
 * replaces the session and re-arms the timer, while logout or a failed refresh clears the session
 * and reports the change. initPreferences must run first, because it sets the service and settings
 * that login, refresh, logout and getOAuthFlow use.
 */
package com.tallarix.oauth;

import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.exceptions.OAuthException;
import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.oauth.OAuth20Service;
import com.tallarix.oauth.oauthservice.KeycloakApi20;

import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OAuthSessionManager {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(OAuthSessionManager.class);
    
    /**
     * The refresh fires this many milliseconds before the time in the token's exp claim.
     */
    private static final int REFRESH_TIME_BEFORE_EXPIRY = 30000; //milliseconds
    
    private static OAuthSessionManager instance;
    
    private OAuth20Service oAuthService;
    
    private IOAuthSettingsEditor oAuthPreferences;
    
    private UserSession userSession;
    
    private Timer refreshTimer;
    
    private OAuthTitlebarNotifier oAuthTitlebarNotifier;
    
    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static OAuthSessionManager getInstance() {
        if (instance == null) {
            instance = new OAuthSessionManager();
        }
        return instance;
    }
    
    private OAuthSessionManager() {}
    
    public void initPreferences(IOAuthSettingsEditor oAuthPreferences) {
        if (oAuthPreferences == null) {
            return;
        }
        this.oAuthPreferences = oAuthPreferences;
        // init() runs before the service is built, so the getters used there read loaded values.
        oAuthPreferences.init();
        oAuthService = initOAuthService(oAuthPreferences.getOAuthProvider());
    }
    
    public OAuth20Service initOAuthService(OAuthProvider oAuthProvider) {
        // The settings must also implement the validator; otherwise no service is built and
        // oAuthService becomes null.
        if (!(oAuthPreferences instanceof IOAuthSettingsValidator)) {
            return null;
        }
        String fullRealmURL = oAuthPreferences.getRealmURL();
        String clientId = oAuthPreferences.getClientID();
        // DEFAULT_SCOPES is used unless the override flag is set; then the stored scopes string is
        // used as it is.
        String scopes = (!oAuthPreferences.isScopesOverride() ? OAuthConstants.DEFAULT_SCOPES : oAuthPreferences.getScopes());
        IOAuthSettingsValidator preferenceValidator = (IOAuthSettingsValidator) oAuthPreferences;
        // A failed realm URL or client ID check returns null instead of building a service.
        if (!preferenceValidator.validateRealmURL(fullRealmURL) || !preferenceValidator.validateClientID(clientId)) {
            return null;
        }
        // A switch on an enum throws NullPointerException for a null provider, so callers must
        // pass one.
        switch (oAuthProvider) {
        case KEYCLOAK:
            // The callback is CALLBACK_URL, the path and port that OAuthRedirectHandler serves.
            return new ServiceBuilder(clientId)
                .apiSecret(OAuthConstants.SECRET_STATE)
                .defaultScope(scopes)
                .callback(OAuthConstants.CALLBACK_URL)
                .build(KeycloakApi20.instance(fullRealmURL));
        default:
            return null;
        }
    }
    
    public void login(OAuth2AccessToken accessToken) {
        if (accessToken == null) {
            return;
        }
        // The config is built from the current settings, so the session gets the realm public key
        // as fetched at this moment.
        IOAuthConfig oAuthConfig = new OAuthConfigImpl(oAuthPreferences);
        userSession = new UserSession(accessToken, oAuthConfig);
        updateDisplayedSession();
        scheduleRefresh();
        String name = userSession.getName();
        LOGGER.info(String.format("%s logged in.", name));
    }
    
    public void logout() {
        if (userSession == null) {
            return;
        }
        try {
            // A cancelled Timer accepts no new tasks, so the field is cleared and scheduleRefresh
            // creates a fresh timer on the next login.
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
            String name = userSession.getName();
            String refreshToken = userSession.getRefreshToken();
            if (refreshToken != null) {
                // Revoking the refresh token ends the session on the server; a session without one
                // is only cleared locally.
                oAuthService.revokeToken(refreshToken);    
            }
            userSession = null;
            updateDisplayedSession();
            LOGGER.info(String.format("%s logged out.", name));
        } catch (IOException | InterruptedException | ExecutionException exception) {
            LOGGER.error("User session logout failed.", exception);
            userSession = null;
            updateDisplayedSession();
        }
    }
    
    public void refresh() {
        if (userSession == null) {
            return;
        }
        try {
            String refreshToken = userSession.getRefreshToken();
            // Any of the caught failures drops the session instead of keeping the old token.
            OAuth2AccessToken accessToken = oAuthService.refreshAccessToken(refreshToken);
            IOAuthConfig oAuthConfig = new OAuthConfigImpl(oAuthPreferences);
            userSession = new UserSession(accessToken, oAuthConfig);
            updateDisplayedSession();
            // Re-arms the same timer for the new token's expiry, which keeps the refresh cycle
            // going.
            scheduleRefresh();
            String name = userSession.getName();
            LOGGER.info(String.format("%s session refreshed.", name));
        } catch (IOException | InterruptedException | ExecutionException | OAuthException exception) {
            LOGGER.error("User session refresh failed.", exception);
            userSession = null;
            updateDisplayedSession();
        }
    }
    
    private void scheduleRefresh() {
        if (refreshTimer == null) {
            // Daemon thread, so a pending refresh does not keep the JVM alive.
            refreshTimer = new Timer(true);
        }
        // Example: an exp of 1000 seconds is 1,000,000 ms, and subtracting 30,000 fires the task
        // at 970,000 ms; if that date has already passed, Timer runs the task immediately.
        Date expiryDate = userSession.getTokenExpiration(REFRESH_TIME_BEFORE_EXPIRY);
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                //Refresh Session
                try {
                    // refresh() runs on the timer thread and schedules the next refresh itself; it
                    // handles its own checked failures, and here only IllegalArgumentException is
                    // caught.
                    refresh();
                } catch (IllegalArgumentException exception) {
                    LOGGER.error("Failed to refresh user session.", exception);
                }
            }
        }, expiryDate);
    }
    
    private void updateDisplayedSession() {
        // Updates are skipped until a notifier is set; a null session is passed on so the notifier
        // can clear its display.
        if (oAuthTitlebarNotifier == null) {
            return;
        }
        oAuthTitlebarNotifier.performUpdate(userSession);
    }
    
    public UserSession getCurrentSession() {
        return userSession;
    }
    
    public OAuth20Service getOAuthService() {
        return oAuthService;
    }
    
    public OAuthFlow getOAuthFlow() {
        return oAuthPreferences.getOAuthFlow();
    }
    
    public void setOAuthTitlebarNotifier(OAuthTitlebarNotifier oAuthTitlebarNotifier) {
        this.oAuthTitlebarNotifier = oAuthTitlebarNotifier;
    }
}
