/*
 * Encrypts and decrypts strings, accepting null input and promising a non-null result.
 */
package com.soldara.xray.security;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface XraySecurityService {

    @NotNull
    String encrypt(@Nullable String data);

    @NotNull
    String decrypt(@Nullable String data);
}
