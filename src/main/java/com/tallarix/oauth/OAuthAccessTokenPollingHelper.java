/*
 * Runs token polling for the device authorization grant off the caller's thread. Every poll goes
 * to one shared single-thread executor, so concurrent requests queue and run one at a time. The
 * blocking variant waits on the returned future for a bounded time and cancels the poll when the
 * wait ends without a token.
 */
package com.tallarix.oauth;

import com.github.scribejava.core.model.DeviceAuthorization;
import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.oauth.OAuth20Service;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class OAuthAccessTokenPollingHelper {
    
    /**
     * One worker thread shared by all callers; a long-running poll delays any poll submitted after
     * it.
     */
    private static final ExecutorService EXECUTOR_SERVICE = Executors.newSingleThreadExecutor();
    
    private OAuthAccessTokenPollingHelper() {
        throw new IllegalArgumentException("Utility Class");
    }
    
    public static Future<OAuth2AccessToken> pollAccessTokenAsync(OAuth20Service oAuthService, 
                                                                 DeviceAuthorization deviceAuthorization) {
        return EXECUTOR_SERVICE.submit(() -> {
            // The check runs inside the task, so null input yields a future holding null rather
            // than an exception.
            if (oAuthService == null || deviceAuthorization == null) {
                return null;
            }
            return oAuthService.pollAccessTokenDeviceAuthorizationGrant(deviceAuthorization);
        });
    }
    
    public static OAuth2AccessToken pollAccessToken(OAuth20Service oAuthService, DeviceAuthorization deviceAuthorization, 
                                                    long timeoutMillis)
            throws TimeoutException, InterruptedException, ExecutionException {
        // Returns null at once, without queueing a task.
        if (oAuthService == null || deviceAuthorization == null) {
            return null;
        }
        Future<OAuth2AccessToken> futureToken = pollAccessTokenAsync(oAuthService, deviceAuthorization);
        try {        
            //Wait for timeout
            return futureToken.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException | ExecutionException | TimeoutException exception) {
            //Cancel poll
            futureToken.cancel(true);
            // cancel(true) interrupts the worker so the abandoned poll stops holding the shared
            // thread; the caught exception is then rethrown unchanged.
            throw exception;
        }
    }
}
