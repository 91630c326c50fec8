// Stand-in for the host's API (shared plug-in services): the host's login page address, returning
// to a given page after login.
package com.atlassian.sal.api.auth;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

public class LoginUriProvider {

    private final String loginPath;

    public LoginUriProvider(String loginPath) {
        this.loginPath = loginPath;
    }

    public URI getLoginUri(URI returnUri) {
        try {
            return URI.create(loginPath + "?os_destination=" + URLEncoder.encode(returnUri.toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
