/*
 * A plain stand-in for one realm ("demo") of a Keycloak server, for the example and the tests.
 * It is not Keycloak: it serves only the realm's public key and the OpenID Connect endpoints that
 * the library calls (auth, device authorization, token, revoke), signs its tokens with an RSA key
 * made at start, keeps codes and tokens in memory, signs in one user without a login page, and
 * checks no client secret. Start by hand:
 *     java stubs/keycloak/KeycloakStandIn.java [port] [user's name] [token lifetime in seconds]
 */
package keycloak;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class KeycloakStandIn {

    private static final String REALM_PATH = "/realms/demo";
    private static final String OIDC = "/protocol/openid-connect";
    private static final String DEVICE_GRANT = "urn:ietf:params:oauth:grant-type:device_code";

    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final KeyPair keyPair;
    private final String userName;
    private final long lifetimeSeconds;
    /** Issued and unused authorization codes, refresh tokens and device codes, each with its scope. */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, String> deviceCodes = new ConcurrentHashMap<>();
    /** user_code to device_code, and the device codes that the user approved. */
    private final Map<String, String> userCodes = new ConcurrentHashMap<>();
    private final Set<String> approvedDeviceCodes = ConcurrentHashMap.newKeySet();

    private KeycloakStandIn(int port, String userName, long lifetimeSeconds) throws IOException, GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        this.keyPair = generator.generateKeyPair();
        this.userName = userName;
        this.lifetimeSeconds = lifetimeSeconds;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext(REALM_PATH, exchange -> {
            try (exchange) {
                handle(exchange, exchange.getRequestURI().getPath().substring(REALM_PATH.length()));
            }
        });
    }

    /** Starts the realm on 127.0.0.1 at the given port (0 for a free one). */
    public static KeycloakStandIn start(int port, String userName, long lifetimeSeconds) throws IOException, GeneralSecurityException {
        KeycloakStandIn standIn = new KeycloakStandIn(port, userName, lifetimeSeconds);
        standIn.server.start();
        return standIn;
    }

    public String realmURL() {
        return "http://localhost:" + server.getAddress().getPort() + REALM_PATH;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        KeycloakStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 8180,
                args.length > 1 ? args[1] : "Ada Lovelace", args.length > 2 ? Long.parseLong(args[2]) : 300);
        System.out.println("Keycloak stand-in: realm demo at " + standIn.realmURL() + " (stop with Ctrl+C)");
    }

    private void handle(HttpExchange exchange, String path) throws IOException {
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        switch (path) {
        case "":
            String publicKey = Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
            // Keycloak's realm endpoint also returns token-service, account-service and
            // tokens-not-before; this stub gives only realm and public_key.
            send(exchange, 200, "{\"realm\":\"demo\",\"public_key\":\"" + publicKey + "\"}");
            break;
        case OIDC + "/auth":
            // Stands in for the user signing in on the login page.
            String code = newSecret();
            // Keycloak shows a login page and checks client_id and redirect_uri against the
            // client; this stub redirects at once with a code, checks neither, and never expires
            // its codes.
            codes.put(code, query.getOrDefault("scope", ""));
            String state = query.get("state");
            exchange.getResponseHeaders().add("Location", query.get("redirect_uri") + "?code=" + code
                    + (state == null ? "" : "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8)));
            send(exchange, 302, "");
            break;
        case OIDC + "/auth/device":
            Map<String, String> deviceForm = readForm(exchange);
            String deviceCode = newSecret();
            String userCode = newSecret().substring(0, 8).toUpperCase();
            deviceCodes.put(deviceCode, deviceForm.getOrDefault("scope", ""));
            userCodes.put(userCode, deviceCode);
            // Keycloak takes expires_in and the polling interval from realm settings and expires
            // unused device codes; here both values are fixed and the code stays valid until used.
            send(exchange, 200, String.format("{\"device_code\":\"%s\",\"user_code\":\"%s\",\"verification_uri\":\"%s/device\","
                    + "\"verification_uri_complete\":\"%s/device?user_code=%s\",\"expires_in\":600,\"interval\":1}",
                    deviceCode, userCode, realmURL(), realmURL(), userCode));
            break;
        case "/device":
            // Stands in for the user approving the device on the verification page.
            String approved = userCodes.get(query.getOrDefault("user_code", ""));
            if (approved == null) {
                send(exchange, 400, "Unknown user code.");
            } else {
                // Keycloak's verification page makes the user sign in and consent; here a single
                // GET with a known user_code approves the device.
                approvedDeviceCodes.add(approved);
                send(exchange, 200, "Device approved for " + userName + ". You may close this page.");
            }
            break;
        case OIDC + "/token":
            token(exchange, readForm(exchange));
            break;
        case OIDC + "/revoke":
            refreshTokens.remove(readForm(exchange).getOrDefault("token", ""));
            send(exchange, 200, "");
            break;
        default:
            send(exchange, 404, "{\"error\":\"not_found\"}");
        }
    }

    private void token(HttpExchange exchange, Map<String, String> form) throws IOException {
        String grantType = form.getOrDefault("grant_type", "");
        String scope = null;
        if (grantType.equals("authorization_code")) {
            scope = codes.remove(form.getOrDefault("code", ""));
        } else if (grantType.equals("refresh_token")) {
            scope = refreshTokens.remove(form.getOrDefault("refresh_token", ""));
        } else if (grantType.equals(DEVICE_GRANT)) {
            String deviceCode = form.getOrDefault("device_code", "");
            if (deviceCodes.containsKey(deviceCode) && !approvedDeviceCodes.contains(deviceCode)) {
                send(exchange, 400, "{\"error\":\"authorization_pending\"}");
                return;
            }
            approvedDeviceCodes.remove(deviceCode);
            scope = deviceCodes.remove(deviceCode);
        }
        if (scope == null) {
            send(exchange, 400, "{\"error\":\"invalid_grant\"}");
            return;
        }
        // No client authentication is checked here, unlike Keycloak for confidential clients; the
        // client ID is only copied into the token.
        String clientId = form.getOrDefault("client_id", basicAuthUser(exchange));
        String refreshToken = newSecret();
        refreshTokens.put(refreshToken, scope);
        String jwt = jwt(clientId, scope);
        // Keycloak issues a separate ID token; this stub returns the access token as id_token too.
        send(exchange, 200, String.format("{\"access_token\":\"%s\",\"token_type\":\"Bearer\",\"expires_in\":%d,"
                + "\"refresh_token\":\"%s\",\"id_token\":\"%s\",\"scope\":\"%s\"}", jwt, lifetimeSeconds,
                refreshToken, jwt, json(scope)));
    }

    /** An RS256 JWT signed with the realm's key. */
    private String jwt(String clientId, String scope) throws IOException {
        long now = System.currentTimeMillis() / 1000;
        // Keycloak's tokens also carry claims such as iss and typ, and their header carries a kid;
        // these tokens carry neither.
        String payload = String.format("{\"sub\":\"%s\",\"name\":\"%s\",\"azp\":\"%s\",\"scope\":\"%s\",\"iat\":%d,\"exp\":%d}",
                UUID.nameUUIDFromBytes(userName.getBytes(StandardCharsets.UTF_8)), json(userName), json(clientId), json(scope),
                now, now + lifetimeSeconds);
        String content = base64Url("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64Url(payload.getBytes(StandardCharsets.UTF_8));
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(keyPair.getPrivate());
            signature.update(content.getBytes(StandardCharsets.US_ASCII));
            return content + "." + base64Url(signature.sign());
        } catch (GeneralSecurityException exception) {
            throw new IOException(exception);
        }
    }

    private static String basicAuthUser(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return "";
        }
        String user = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
        return user.contains(":") ? user.substring(0, user.indexOf(':')) : user;
    }

    private String newSecret() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return base64Url(bytes);
    }

    private static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String json(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        return parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> values = new HashMap<>();
        for (String pair : (form == null ? "" : form).split("&")) {
            int split = pair.indexOf('=');
            if (split > 0) {
                values.put(URLDecoder.decode(pair.substring(0, split), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
