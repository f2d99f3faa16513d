/*
 * Signs a parameter string for requests: both strings are encoded as UTF-8, and a missing
 * HmacSHA256 provider surfaces as an unchecked IllegalStateException.
 */
package com.velderen.encryption;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Request signing shared with the cloud: lower-case hex of HMAC-SHA256 over params, keyed by the
 * app id.
 */
public final class Encryption {
    private Encryption() {
    }

    public static String Sign(String params, String appId) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(appId.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(params.getBytes(StandardCharsets.UTF_8))) {
                // %02x treats a byte as unsigned, so -1 prints as ff and the 32-byte digest always
                // yields 64 hex characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
