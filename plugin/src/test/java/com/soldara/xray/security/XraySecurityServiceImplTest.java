/*
 * Checks the behaviour of XraySecurityServiceImpl: decrypt returns input that is not ciphertext
 * unchanged and turns null into an empty string. Encrypting a non-ASCII password changes it but
 * decrypts back exactly, and an encrypted null also decrypts to empty.
 */
package com.soldara.xray.security;

import com.atlassian.bamboo.security.EncryptionService;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

class XraySecurityServiceImplTest {

    @Test
    void decryptFallsBackToTheInputAndRoundTrips() {
        XraySecurityServiceImpl security = new XraySecurityServiceImpl(new EncryptionService(null));

        assertEquals("plain-password", security.decrypt("plain-password"));
        assertEquals("", security.decrypt(null));

        String encrypted = security.encrypt("s3cret äö");
        assertNotEquals("s3cret äö", encrypted);
        assertEquals("s3cret äö", security.decrypt(encrypted));
        assertEquals("", security.decrypt(security.encrypt(null)));
    }
}
