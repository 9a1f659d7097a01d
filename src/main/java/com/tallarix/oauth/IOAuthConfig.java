/*
 * Exposes whether token validation is on, plus the client ID and the realm's public key.
 */
package com.tallarix.oauth;

public interface IOAuthConfig {
    
    boolean isValidationRequired();
    
    String getClientID();
    
    String getPublicKey();
}
