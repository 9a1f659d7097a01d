/*
 * Runs the library end to end against two local KeycloakStandIn realms on free ports, one issuing
 * 300-second tokens and the other 32-second tokens. Every test shares the OAuthSessionManager
 * singleton. The realms and the title notifier are set up once for the class. Before each test,
 * initPreferences resets the manager to device-flow Settings for the long-lived realm, and logout
 * runs after each test so no session carries over. Sign-in uses the device flow, with BROWSER
 * acting as the user by opening the verification URL.
 */
package com.tallarix.oauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.scribejava.core.model.DeviceAuthorization;
import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.model.OAuth2AccessTokenErrorResponse;
import com.github.scribejava.core.oauth.OAuth20Service;
import com.github.scribejava.core.utils.OAuthEncoder;
import com.tallarix.oauth.example.OAuthExample.Settings;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.TimeoutException;

import keycloak.KeycloakStandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The library's jobs, through OAuthSessionManager as the application joins it, against the Keycloak stand-in. */
class OAuthSessionManagerTest {

    private static final String CLIENT_ID = "desktop-app";
    private static final String USER = "Ada Lovelace";
    /**
     * Follows redirects so that opening an authorization URL goes on through the realm's 302 to
     * the redirect listener.
     */
    private static final HttpClient BROWSER = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();

    private static KeycloakStandIn realm;
    /** A second realm, with tokens that live a little over the 30 s refresh margin. */
    private static KeycloakStandIn shortLivedRealm;
    /**
     * Written by the notifier; volatile so that a write from a thread other than the test's, as in
     * the automatic refresh, is seen by the assertions.
     */
    private static volatile String title;

    /**
     * The same instance that startRealms gave the notifier, which the title assertions rely on.
     */
    private final OAuthSessionManager sessionManager = OAuthSessionManager.getInstance();
    private Settings settings;

    @BeforeAll
    static void startRealms() throws Exception {
        // Port 0 lets the system pick a free port.
        realm = KeycloakStandIn.start(0, USER, 300);
        // With 32 s tokens and a 30 s margin, a refresh falls due about 2 s after sign-in, well
        // inside the 10 s wait in refreshReplacesTheSession.
        shortLivedRealm = KeycloakStandIn.start(0, USER, 32);
        OAuthSessionManager.getInstance().setOAuthTitlebarNotifier(new OAuthTitlebarNotifier(message -> title = message));
    }

    @AfterAll
    static void stopRealms() {
        realm.stop();
        shortLivedRealm.stop();
    }

    @BeforeEach
    void initPreferences() {
        settings = new Settings(realm.realmURL(), CLIENT_ID, OAuthFlow.DEVICE_FLOW);
        // Resets the manager each time, because several tests point it at other realms.
        sessionManager.initPreferences(settings);
    }

    @AfterEach
    void logout() {
        // Runs even after a failed test; logoutEndsTheSessionAndRevokesItsRefreshToken shows that
        // logout clears the session even when the realm is unreachable.
        sessionManager.logout();
    }

    /** The device flow, with the user approving at the verification URL. */
    private OAuth2AccessToken signIn() throws Exception {
        OAuth20Service service = sessionManager.getOAuthService();
        DeviceAuthorization codes = service.getDeviceAuthorizationCodes();
        open(codes.getVerificationUriComplete());
        // The user code is approved before polling starts, so polling should succeed within its
        // first attempts; 10 000 ms bounds the wait.
        return OAuthAccessTokenPollingHelper.pollAccessToken(service, codes, 10_000);
    }

    private static HttpResponse<String> open(String url) throws Exception {
        return BROWSER.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void settingsGiveTheRealmsServiceOrNone() {
        String url = sessionManager.getOAuthService().getAuthorizationUrl("s");
        assertTrue(url.startsWith(realm.realmURL() + "/protocol/openid-connect/auth?"), url);
        assertTrue(url.contains("client_id=" + CLIENT_ID), url);
        // OAuthEncoder.encode gives the same percent-encoding the URL uses, for example a space as
        // %20, as the override check below expects.
        assertTrue(url.contains("scope=" + OAuthEncoder.encode(OAuthConstants.DEFAULT_SCOPES)), url);

        settings.setScopesOverride(true);
        settings.setScopes("openid profile");
        sessionManager.initPreferences(settings);
        assertTrue(sessionManager.getOAuthService().getAuthorizationUrl("s").contains("scope=openid%20profile"));

        // "realm" has no http or https scheme, and "" is a blank client ID; either one leaves the
        // manager with no service.
        sessionManager.initPreferences(new Settings("realm", CLIENT_ID, OAuthFlow.DEVICE_FLOW));
        assertNull(sessionManager.getOAuthService());
        sessionManager.initPreferences(new Settings(realm.realmURL(), "", OAuthFlow.DEVICE_FLOW));
        assertNull(sessionManager.getOAuthService());
    }

    @Test
    void browserSignInReturnsToTheRedirectListener() throws Exception {
        OAuth20Service service = sessionManager.getOAuthService();
        OAuthRedirectHandler redirectHandler = new OAuthRedirectHandler();
        redirectHandler.start();
        try {
            // The 200 is the final page after following the realm's redirect to the listener; the
            // realm needs no login page, so no user input is needed.
            assertEquals(200, open(service.getAuthorizationUrl(OAuthConstants.SECRET_STATE)).statusCode());
        } finally {
            redirectHandler.stop();
        }
        assertEquals(OAuthConstants.SECRET_STATE, redirectHandler.getSecretState());
        sessionManager.login(service.getAccessToken(redirectHandler.getCode()));
        assertEquals(USER, sessionManager.getCurrentSession().getName());
    }

    @Test
    void deviceSignInPollsUntilApprovedOrTimesOut() throws Exception {
        assertNotNull(signIn().getAccessToken());

        OAuth20Service service = sessionManager.getOAuthService();
        DeviceAuthorization neverApproved = service.getDeviceAuthorizationCodes();
        // neverApproved is never opened, so every poll gets authorization_pending until the 1500
        // ms run out.
        assertThrows(TimeoutException.class, () -> OAuthAccessTokenPollingHelper.pollAccessToken(service, neverApproved, 1500));
        // A null service or null codes give null instead of an exception.
        assertNull(OAuthAccessTokenPollingHelper.pollAccessToken(null, neverApproved, 1500));
        assertNull(OAuthAccessTokenPollingHelper.pollAccessToken(service, null, 1500));
    }

    @Test
    void loginReadsTheSessionFromTheToken() throws Exception {
        OAuth2AccessToken token = signIn();
        sessionManager.login(token);
        UserSession session = sessionManager.getCurrentSession();
        assertEquals(USER, session.getName());
        assertEquals(CLIENT_ID, session.getClientID());
        assertNotNull(session.getIDToken());
        assertEquals("Bearer " + token.getAccessToken(), session.getAuthorizationHeader());
        assertFalse(session.isExpired());
        // The title must match the session's name and its expiry from getTokenExpiration(0)
        // exactly.
        assertEquals("Welcome: " + USER + ". Authentication Refresh at: " + session.getTokenExpiration(0), title);

        // Logging in with null is ignored: the current session stays the same object.
        sessionManager.login(null);
        assertSame(session, sessionManager.getCurrentSession());
    }

    @Test
    void refreshReplacesTheSession() throws Exception {
        sessionManager.login(signIn());
        UserSession first = sessionManager.getCurrentSession();
        // Cleared so that the non-null check below proves the refresh set a new title.
        title = null;
        sessionManager.refresh();
        UserSession refreshed = sessionManager.getCurrentSession();
        // The realm issues a fresh refresh token on every refresh, so the two differ.
        assertNotEquals(first.getRefreshToken(), refreshed.getRefreshToken());
        assertEquals(USER, refreshed.getName());
        assertNotNull(title);
        // A refresh that the realm rejects ends the session rather than keeping the stale one.
        sessionManager.getOAuthService().revokeToken(refreshed.getRefreshToken());
        sessionManager.refresh();
        assertNull(sessionManager.getCurrentSession());
        // After the session ends, the title is reset to an empty string, as after logout.
        assertEquals("", title);

        sessionManager.initPreferences(new Settings(shortLivedRealm.realmURL(), CLIENT_ID, OAuthFlow.DEVICE_FLOW));
        sessionManager.login(signIn());
        UserSession shortLived = sessionManager.getCurrentSession();
        // Waits up to 10 s for the manager to replace the short-lived session without being
        // called.
        long deadline = System.currentTimeMillis() + 10_000;
        while (sessionManager.getCurrentSession() == shortLived && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        // Checks identity, since a replaced session is a new object even for the same user.
        assertNotSame(shortLived, sessionManager.getCurrentSession());
    }

    @Test
    void logoutEndsTheSessionAndRevokesItsRefreshToken() throws Exception {
        sessionManager.login(signIn());
        String refreshToken = sessionManager.getCurrentSession().getRefreshToken();
        sessionManager.logout();
        assertNull(sessionManager.getCurrentSession());
        assertEquals("", title);
        // The revoked refresh token is now refused by the realm, which ScribeJava reports as
        // OAuth2AccessTokenErrorResponse.
        assertThrows(OAuth2AccessTokenErrorResponse.class, () -> sessionManager.getOAuthService().refreshAccessToken(refreshToken));

        // The session ends even when the realm cannot be reached to revoke the token.
        KeycloakStandIn unreachable = KeycloakStandIn.start(0, USER, 300);
        sessionManager.initPreferences(new Settings(unreachable.realmURL(), CLIENT_ID, OAuthFlow.DEVICE_FLOW));
        sessionManager.login(signIn());
        // Stopped after login, so the revoke inside logout cannot connect.
        unreachable.stop();
        sessionManager.logout();
        assertNull(sessionManager.getCurrentSession());
    }

    @Test
    void bearerTokensAreCheckedAgainstTheRealmsPublicKey() throws Exception {
        String accessToken = signIn().getAccessToken();
        // Built on the same settings object, so later changes to it show through the config.
        IOAuthConfig config = new OAuthConfigImpl(settings);
        assertNotNull(config.getPublicKey());
        assertEquals(USER, OAuthUtils.getAuthClaims("Bearer " + accessToken, OAuthUtils.createParser(config)).get("name"));
        // Without the Bearer prefix, getAuthClaims gives null.
        assertNull(OAuthUtils.getAuthClaims(accessToken, OAuthUtils.createParser(config)));

        sessionManager.initPreferences(new Settings(shortLivedRealm.realmURL(), CLIENT_ID, OAuthFlow.DEVICE_FLOW));
        // config still points at the first realm, and a token signed with the other realm's RSA
        // key fails verification.
        assertNull(OAuthUtils.getAuthClaims("Bearer " + signIn().getAccessToken(), OAuthUtils.createParser(config)));

        assertTrue(config.isValidationRequired());
        settings.setOAuthEnabled(false);
        // isValidationRequired follows the settings live, flipping without a new config.
        assertFalse(config.isValidationRequired());

        // Started and stopped at once, leaving a realm URL where nothing listens.
        KeycloakStandIn stopped = KeycloakStandIn.start(0, USER, 300);
        stopped.stop();
        for (String realmURL : new String[] {null, stopped.realmURL()}) {
            IOAuthConfig unreachable = new OAuthConfigImpl(new Settings(realmURL, CLIENT_ID, OAuthFlow.DEVICE_FLOW));
            assertNull(unreachable.getPublicKey());
            assertNull(OAuthUtils.createParser(unreachable));
        }
    }

    @Test
    void base64UrlTokenPayloadsAreRead() {
        // The payload's base64url text holds '_', which commons-net after 3.10.0 rejects.
        String payload = "{\"name\":\"Zoë Ünal\",\"exp\":1900000000}";
        // e30 is the base64url form of {}; the signature part is never checked, because
        // UserSession only reads the claims.
        String accessToken = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".sig";
        UserSession session = new UserSession(new OAuth2AccessToken(accessToken, "{}"), null);
        assertEquals("Zoë Ünal", session.getName());
        // exp is in seconds and comes back in milliseconds: 1900000000 times 1000.
        assertEquals(1_900_000_000_000L, session.getTokenExpiration(0).getTime());
    }
}
