// Stand-in for the host's API (shared plug-in services): who is making a request and whether they
// are one of the configured system administrators.
package com.atlassian.sal.api.user;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class UserManager {

    private final Set<String> systemAdmins;

    public UserManager(Set<String> systemAdmins) {
        this.systemAdmins = systemAdmins == null ? new HashSet<String>() : new HashSet<>(systemAdmins);
    }

    public String getRemoteUsername(HttpServletRequest request) {
        return request.getRemoteUser();
    }

    public boolean isSystemAdmin(String username) {
        return username != null && systemAdmins.contains(username);
    }
}
