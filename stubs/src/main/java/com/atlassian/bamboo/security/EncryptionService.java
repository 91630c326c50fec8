// Stand-in for the host's API (build server): encrypts and decrypts secrets with AES; the key is kept
// in <home>/encryption.key, or in memory when there is no home folder.
package com.atlassian.bamboo.security;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionService {

    private static final String MARKER = "{stand-in-aes}";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private final File keyFile;
    private final SecureRandom random = new SecureRandom();
    private SecretKey key;

    public EncryptionService(File home) {
        this.keyFile = home == null ? null : new File(home, "encryption.key");
    }

    public String encrypt(String data) {
        String plain = data == null ? "" : data;
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array();
            return MARKER + Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    public String decrypt(String data) {
        if (data == null || !data.startsWith(MARKER)) {
            throw new IllegalArgumentException("Not encrypted by this service");
        }
        try {
            byte[] in = Base64.getDecoder().decode(data.substring(MARKER.length()));
            if (in.length <= IV_LENGTH) {
                throw new IllegalArgumentException("Encrypted data too short");
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Decryption failed", e);
        }
    }

    private synchronized SecretKey getKey() throws GeneralSecurityException {
        if (key != null) {
            return key;
        }
        try {
            if (keyFile != null && keyFile.isFile()) {
                String encoded = new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.US_ASCII).trim();
                key = new SecretKeySpec(Base64.getDecoder().decode(encoded), "AES");
                return key;
            }
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(128, random);
            key = generator.generateKey();
            if (keyFile != null) {
                if (keyFile.getParentFile() != null) {
                    keyFile.getParentFile().mkdirs();
                }
                Files.write(keyFile.toPath(), Base64.getEncoder().encode(key.getEncoded()));
            }
            return key;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
