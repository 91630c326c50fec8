/*
 * Delegates encryption and decryption to Bamboo's EncryptionService; only decrypt catches
 * failures.
 */
package com.soldara.xray.security;

import com.atlassian.bamboo.security.EncryptionService;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XraySecurityServiceImpl implements XraySecurityService {

    private static final Logger logger = LoggerFactory.getLogger(XraySecurityServiceImpl.class);

    private final EncryptionService encryptionService;

    public XraySecurityServiceImpl(EncryptionService encryptionService) {
        this.encryptionService = encryptionService;
    }

    @Override
    @NotNull
    public String encrypt(@Nullable final String data) {
        return encryptionService.encrypt(data);
    }

    @Override
    @NotNull
    public String decrypt(@Nullable final String data) {
        // Any decryption failure is logged and the input is returned unchanged, or the empty
        // string when it was null, so callers receive the input itself rather than an exception.
        try {
            return encryptionService.decrypt(data);
        } catch (Exception e ) {
            logger.error("Exception while decrypting data", e);
            return StringUtils.defaultString(data);
        }
    }
}
