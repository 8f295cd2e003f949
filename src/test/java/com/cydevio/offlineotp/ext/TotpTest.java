/*
 * Pins CryptoExtKt.totp to known outputs. Time is passed in milliseconds, the key is the raw ASCII
 * bytes, and leading zeros are kept, as "081804" and "005924" show.
 */
package com.cydevio.offlineotp.ext;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class TotpTest {
    /** RFC 6238 SHA-1 vectors, last 6 digits. */
    @Test
    public void rfc6238Vectors() {
        byte[] key = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);
        assertEquals("287082", CryptoExtKt.totp(key, 59_000L));
        assertEquals("081804", CryptoExtKt.totp(key, 1_111_111_109_000L));
        assertEquals("005924", CryptoExtKt.totp(key, 1_234_567_890_000L));
    }
}
