/*
 * Receives the authorization server's redirect in the browser flow through a small HTTP server on
 * the loopback interface. The constructor binds the callback port and routes the /auth path to
 * this handler. After start, each request to that path stores its code and state parameters for
 * getCode and getSecretState, and stop shuts the server down.
 */
package com.tallarix.oauth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class OAuthRedirectHandler implements HttpHandler {
    
    private final int HTTP_REDIRECT_STATUS_OK = 200;
    
    private final String HTTP_REDIRECT_RESPONSE = "<html>Processing authorization request...</html>";
    
    private final String HTTP_REDIRECT_PATH = "/auth";
    
    private HttpServer httpServer;
    
    private String code;
    
    private String secretState;
    
    public OAuthRedirectHandler() throws IOException {
        // Binding happens here, so an occupied CALLBACK_PORT surfaces as an IOException from the
        // constructor; a backlog of 0 leaves the queue size to the system default.
        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), OAuthConstants.CALLBACK_PORT), 0);
        httpServer.createContext(HTTP_REDIRECT_PATH, this);
    }
    
    public void start() {
        httpServer.start();
    }
    
    public void stop() {
        // A zero delay stops the server at once, without waiting for open exchanges to finish.
        httpServer.stop(0);
    }
    
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        URI requestURI = exchange.getRequestURI();
        // The raw query is used so parseQueryString can decode each name and value itself.
        Map<String, String> queryArgs = parseQueryString(requestURI.getRawQuery());
        // Each request overwrites both fields; a request that lacks either parameter sets that
        // field to null.
        this.code = queryArgs.get("code");
        this.secretState = queryArgs.get("state");
        // The length is sent first so the client knows where the fixed page ends.
        exchange.sendResponseHeaders(HTTP_REDIRECT_STATUS_OK, HTTP_REDIRECT_RESPONSE.getBytes().length);
        OutputStream os = exchange.getResponseBody();
        os.write(HTTP_REDIRECT_RESPONSE.getBytes());
        os.close();
    }

    protected Map<String, String> parseQueryString(String query) throws UnsupportedEncodingException {
        Map<String, String> queryPairs = new LinkedHashMap<>();
        if (query == null) {
            return queryPairs;
        }
        // Example: "code=a%2Bb&x&state=s1" gives {code=a+b, state=s1}; the pair without '=' is
        // dropped, and a repeated key keeps its last value.
        String[] pairs = query.split("&");

        for (String pair : pairs) {
            int splitIndex = pair.indexOf("=");
            if (splitIndex < 0) {
                continue;
            }
            queryPairs.put(
                    URLDecoder.decode(pair.substring(0, splitIndex), StandardCharsets.UTF_8.name()), 
                    URLDecoder.decode(pair.substring(splitIndex + 1), StandardCharsets.UTF_8.name())
            );
        }
        return queryPairs;
    }
    
    public String getCode() {
        return code;
    }
    
    public String getSecretState() {
        return secretState;
    }
}
