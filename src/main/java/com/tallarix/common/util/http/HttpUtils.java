/*
 * Fetches a URL's body as UTF-8 text with caller-set connect and read timeouts in milliseconds,
 * and treats any status outside 200 to 299 as an IOException.
 */
package com.tallarix.common.util.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpUtils {
    
    private HttpUtils() {
        throw new IllegalArgumentException("Utility Class");
    }
    
    public static String doHttpGet(URL url, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            // getResponseCode sends the request, so both timeouts have to be set before it.
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new IOException(String.format("GET %s answered HTTP %d", url, status));
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            // disconnect runs both on success and when the status check or the read throws.
            connection.disconnect();
        }
    }
}
