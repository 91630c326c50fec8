/*
 * Supplies the server side of HttpRequestProvider. The base address is the Jira URL fixed at
 * construction, and the endpoints are the server constants. Requests carry a user name and
 * password header whenever the user name is non-empty.
 */
package com.soldara.xray.service.impl.delegates;

import com.soldara.xray.model.Endpoint;
import com.soldara.xray.service.impl.delegates.authentication.AuthenticationMethod;
import com.soldara.xray.service.impl.delegates.authentication.UsernamePasswordAuthentication;

import org.apache.commons.lang3.StringUtils;

/**
 * Requests to a Jira server, with Basic authentication when a user is set.
 */
public class HttpServerRequestProvider extends HttpRequestProvider {

    private final String jiraUrl;
    private String username;
    private String password;

    public HttpServerRequestProvider(String jiraUrl, String username, String password, ProxyBean proxy) {
        super(proxy);
        this.jiraUrl = jiraUrl;
        this.username = username;
        this.password = password;
    }

    @Override
    protected AuthenticationMethod getAuthenticationMethod() {
        // Built anew for each request from the current fields, so setUsername and setPassword take
        // effect on the next call; with a user set, a null password is still passed to the
        // authentication.
        return StringUtils.isNotEmpty(username) ? new UsernamePasswordAuthentication(username, password) : null;
    }

    @Override
    public String getBaseUrl() {
        return jiraUrl;
    }

    @Override
    public String getEndpointImportPrefix() {
        return Endpoint.RAVEN_IMPORTEXECUTION;
    }

    @Override
    public String getEndpointImportFeaturesPrefix() {
        return Endpoint.RAVEN_IMPORTFEATURES;
    }

    @Override
    public String getEndpointExportPrefix() {
        return Endpoint.RAVEN_EXPORTFEATURES;
    }

    /**
     * Returns the same value as getBaseUrl.
     */
    public String getJiraURL() {
        return jiraUrl;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
