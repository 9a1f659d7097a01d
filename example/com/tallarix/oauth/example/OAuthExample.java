/*
 * Runs a console sign-in with the library: main builds in-memory Settings from the three
 * arguments, gives them and a console title notifier to the OAuthSessionManager singleton, and
 * picks browserSignIn or deviceSignIn by flow to get an access token. The token goes to login, and
 * the new session's own Authorization header is then verified against the realm's key. The program
 * logs out after Enter. Settings is both the editor and the validator, so the same object supplies
 * the values and judges them.
 */
package com.tallarix.oauth.example;

import com.github.scribejava.core.model.DeviceAuthorization;
import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.oauth.OAuth20Service;
import com.tallarix.oauth.IOAuthSettingsEditor;
import com.tallarix.oauth.IOAuthSettingsValidator;
import com.tallarix.oauth.OAuthAccessTokenPollingHelper;
import com.tallarix.oauth.OAuthConstants;
import com.tallarix.oauth.OAuthFlow;
import com.tallarix.oauth.OAuthProvider;
import com.tallarix.oauth.OAuthRedirectHandler;
import com.tallarix.oauth.OAuthSessionManager;
import com.tallarix.oauth.OAuthTitlebarNotifier;
import com.tallarix.oauth.OAuthUtils;
import com.tallarix.oauth.UserSession;

import io.jsonwebtoken.Claims;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Plays the part of the application that calls the library: signs the user in to a realm with the
 * browser or the device flow, checks the session's bearer token, and logs out on Enter.
 * Arguments: realm URL, client ID, flow name (Browser or Device).
 */
public class OAuthExample {

    public static void main(String[] args) throws Exception {
        // Exactly three arguments are required; exit status 2 marks a usage error, apart from
        // status 1 for settings that fail the check below.
        if (args.length != 3) {
            System.out.println("Arguments: <realm URL> <client ID> <Browser|Device>");
            System.exit(2);
        }
        // OAuthFlow.get ignores case and returns null for an unknown name such as Password, which
        // the validation below then rejects.
        Settings settings = new Settings(args[0], args[1], OAuthFlow.get(args[2]));
        OAuthSessionManager sessionManager = OAuthSessionManager.getInstance();
        // Set before login, so the welcome title that login produces is printed on the console.
        sessionManager.setOAuthTitlebarNotifier(new OAuthTitlebarNotifier(message -> System.out.println("Title: " + message)));
        sessionManager.initPreferences(settings);
        OAuth20Service service = sessionManager.getOAuthService();
        // A null service means the manager rejected the settings, for example a realm URL without
        // http or https or a blank client ID; validateOAuthFlow here only rules out a null flow.
        if (service == null || !settings.validateOAuthFlow(settings.getOAuthFlow())) {
            System.out.println("The OAuth settings are invalid: check the realm URL, the client ID and the flow.");
            System.exit(1);
        }
        OAuth2AccessToken token = (settings.getOAuthFlow() == OAuthFlow.BROWSER_FLOW ? browserSignIn(service) : deviceSignIn(service));
        sessionManager.login(token);
        UserSession session = sessionManager.getCurrentSession();
        // Check the session's own bearer header as a server would.
        Claims claims = OAuthUtils.getAuthClaims(session.getAuthorizationHeader(), OAuthUtils.createParser(session.getOAuthConfig()));
        // getAuthClaims gives null when the header lacks the Bearer prefix or the token does not
        // verify against the realm's public key; azp is the client the token was issued to.
        System.out.println(claims == null ? "The token did not verify."
                : String.format("Verified token: name %s, client ID %s", claims.get("name"), claims.get("azp")));
        System.out.println("Press Enter to log out.");
        System.in.read();
        // logout ends the session and revokes its refresh token at the realm.
        sessionManager.logout();
        System.exit(0);
    }

    /**
     * Polls every 200 ms with no deadline until the listener holds a code, then exchanges that
     * code for tokens; the listener must run before the user opens the printed URL, because the
     * realm sends the browser straight back to it.
     */
    private static OAuth2AccessToken browserSignIn(OAuth20Service service) throws Exception {
        OAuthRedirectHandler redirectHandler = new OAuthRedirectHandler();
        redirectHandler.start();
        try {
            System.out.println("Open this URL to sign in: " + service.getAuthorizationUrl(OAuthConstants.SECRET_STATE));
            while (redirectHandler.getCode() == null) {
                Thread.sleep(200);
            }
        } finally {
            // Stopped in finally so the listener ends even if the wait is interrupted.
            redirectHandler.stop();
        }
        // The redirect must bring back the state sent in the URL; otherwise the code belongs to a
        // sign-in not started here and is refused before any exchange.
        if (!OAuthConstants.SECRET_STATE.equals(redirectHandler.getSecretState())) {
            throw new IllegalStateException("The redirect's state is not ours: sign-in refused.");
        }
        return service.getAccessToken(redirectHandler.getCode());
    }

    private static OAuth2AccessToken deviceSignIn(OAuth20Service service) throws Exception {
        // The response holds the device code used for polling and the user code, which
        // verification_uri_complete already carries, so opening that one URL is enough.
        DeviceAuthorization codes = service.getDeviceAuthorizationCodes();
        System.out.println("Open this URL to sign in: " + codes.getVerificationUriComplete() + " (user code " + codes.getUserCode() + ")");
        // Polls the token endpoint until the user approves; the tests show a TimeoutException once
        // the timeout passes without approval.
        return OAuthAccessTokenPollingHelper.pollAccessToken(service, codes, OAuthConstants.DEVICE_AUTH_POLLING_TIMEOUT);
    }

    /** The application's OAuth settings, kept in memory. */
    public static class Settings implements IOAuthSettingsEditor, IOAuthSettingsValidator {

        /**
         * On by default; turning it off makes the session config report that no token validation
         * is required.
         */
        private boolean oAuthEnabled = true;
        private OAuthProvider oAuthProvider = OAuthProvider.get("Keycloak");
        private OAuthFlow oAuthFlow;
        private String realmURL;
        private boolean scopesOverride;
        private String scopes = OAuthConstants.DEFAULT_SCOPES;
        private String clientID;

        public Settings(String realmURL, String clientID, OAuthFlow oAuthFlow) {
            this.realmURL = realmURL;
            this.clientID = clientID;
            this.oAuthFlow = oAuthFlow;
        }

        @Override
        public void init() {
            // Nothing to load: the settings live in memory.
        }

        @Override
        public void save() {
            // Nothing to store.
        }

        @Override
        public boolean isOAuthEnabled() {
            return oAuthEnabled;
        }

        @Override
        public void setOAuthEnabled(boolean oAuthEnabled) {
            this.oAuthEnabled = oAuthEnabled;
        }

        @Override
        public OAuthProvider getOAuthProvider() {
            return oAuthProvider;
        }

        @Override
        public void setOAuthProvider(OAuthProvider oAuthProvider) {
            this.oAuthProvider = oAuthProvider;
        }

        @Override
        public OAuthFlow getOAuthFlow() {
            return oAuthFlow;
        }

        @Override
        public void setOAuthFlow(OAuthFlow oAuthFlow) {
            this.oAuthFlow = oAuthFlow;
        }

        @Override
        public boolean isBrowserSupported() {
            return true;
        }

        @Override
        public String getRealmURL() {
            return realmURL;
        }

        @Override
        public void setRealmURL(String realmURL) {
            this.realmURL = realmURL;
        }

        @Override
        public boolean isScopesOverride() {
            return scopesOverride;
        }

        @Override
        public void setScopesOverride(boolean scopesOverride) {
            this.scopesOverride = scopesOverride;
        }

        @Override
        public String getScopes() {
            return scopes;
        }

        @Override
        public void setScopes(String scopes) {
            this.scopes = scopes;
        }

        @Override
        public String getClientID() {
            return clientID;
        }

        @Override
        public void setClientID(String clientID) {
            this.clientID = clientID;
        }

        @Override
        public boolean validateOAuthProvider(OAuthProvider oAuthProvider) {
            return oAuthProvider != null;
        }

        @Override
        public boolean validateOAuthFlow(OAuthFlow oAuthFlow) {
            return oAuthFlow != null;
        }

        @Override
        public boolean validateClientID(String clientID) {
            // isBlank rejects empty and whitespace-only IDs, and the manager then builds no
            // service.
            return clientID != null && !clientID.isBlank();
        }

        @Override
        public boolean validateScopes(String scopes) {
            return scopes != null && !scopes.isBlank();
        }

        @Override
        public boolean validateRealmURL(String realmURL) {
            try {
                String protocol = new URL(realmURL).getProtocol();
                return protocol.equals("http") || protocol.equals("https");
            } catch (MalformedURLException exception) {
                return false;
            }
        }
    }
}
