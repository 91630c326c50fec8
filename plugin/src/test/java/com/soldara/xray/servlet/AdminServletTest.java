/*
 * Exercises AdminServlet, where Jira server configurations are added, edited, removed and listed,
 * through doGet and doPost with mocked requests and responses. setUp builds a fresh ServerConfig
 * before each test, so no entries carry over between tests. post turns name/value pairs into
 * request parameters, runs doPost as admin and answers the page written to the response. Each test
 * checks the page text together with what ServerConfig holds, including the password read back
 * through getXrayInstance. Addresses under standIn.getBaseUrl() are accepted, while the /not-jira
 * path is refused as not a Jira server.
 */
package com.soldara.xray.servlet;

import com.atlassian.bamboo.security.EncryptionService;
import com.atlassian.bamboo.utils.i18n.I18nBeanFactory;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.soldara.xray.StandInTest;
import com.soldara.xray.configuration.ServerConfig;
import com.soldara.xray.model.CredentialData;
import com.soldara.xray.security.XraySecurityServiceImpl;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

class AdminServletTest extends StandInTest {

    private ServerConfig serverConfig;
    private AdminServlet servlet;

    @BeforeEach
    void setUp() {
        // Collaborators are built directly, not mocked; the UserManager gets the single name
        // admin, and the tests expect a request with a null remote user to be treated as not an
        // admin.
        serverConfig = new ServerConfig(new PluginSettingsFactory(null), new XraySecurityServiceImpl(new EncryptionService(null)));
        I18nResolver i18n = new I18nResolver("xray-bamboo");
        servlet = new AdminServlet(new UserManager(Collections.singleton("admin")), new LoginUriProvider("/login.action"),
                new TemplateRenderer(i18n), serverConfig, new I18nBeanFactory("xray-bamboo"));
    }

    /**
     * Parameters are looked up in the given map at call time, so absent fields come back null; the
     * URL and query string are set because the login redirect is built from them.
     */
    private HttpServletRequest request(String user, Map<String, String> params) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getRemoteUser()).thenReturn(user);
        when(request.getParameter(anyString())).thenAnswer(call -> params.get(call.<String>getArgument(0)));
        when(request.getRequestURL()).thenReturn(new StringBuffer("http://host/plugins/servlet/xray/admin"));
        when(request.getQueryString()).thenReturn("x=1");
        return request;
    }

    /** Posts the form as "admin" and answers the rendered page. */
    private String post(String... fields) throws Exception {
        // fields must come in name, value pairs; e.g. ("type", "add", "name", "Local") gives
        // type=add and name=Local.
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < fields.length; i += 2) {
            params.put(fields[i], fields[i + 1]);
        }
        StringWriter page = new StringWriter();
        HttpServletResponse response = mock(HttpServletResponse.class);
        when(response.getWriter()).thenReturn(new PrintWriter(page));
        servlet.doPost(request("admin", params), response);
        return page.toString();
    }

    private String addLocal() throws Exception {
        return post("type", "add", "name", "Local", "server-address", standIn.getBaseUrl(), "user", "admin", "password", "admin");
    }

    @Test
    void nonAdminIsSentToLogin() throws Exception {
        // The expected redirect is the login path with os_destination set to the full request URL
        // plus ?x=1, URL-encoded as UTF-8.
        String login = "/login.action?os_destination=" + URLEncoder.encode("http://host/plugins/servlet/xray/admin?x=1", "UTF-8");
        HttpServletResponse getResponse = mock(HttpServletResponse.class);
        servlet.doGet(request(null, new HashMap<>()), getResponse);
        verify(getResponse).sendRedirect(login);
        // A non-admin GET gets only the redirect and no page at all.
        verify(getResponse, never()).getWriter();

        Map<String, String> add = new HashMap<>();
        add.put("type", "add");
        add.put("name", "Sneaky");
        add.put("server-address", standIn.getBaseUrl());
        add.put("user", "admin");
        add.put("password", "admin");
        HttpServletResponse postResponse = mock(HttpServletResponse.class);
        // A non-admin POST is redirected the same way and must store nothing, even with a complete
        // add form.
        servlet.doPost(request(null, add), postResponse);
        verify(postResponse).sendRedirect(login);
        assertTrue(serverConfig.getPluginSettings().isEmpty());
    }

    @Test
    void addJiraServerListsIt() throws Exception {
        String page = addLocal();

        assertTrue(page.contains("Configuration Local added."), page);
        // Matching the closing cell markup checks the table row itself, not the same text inside
        // the status message.
        assertTrue(page.contains(">Local</td>") && page.contains(">" + standIn.getBaseUrl() + "</td>"), page);
        List<CredentialData> rows = serverConfig.getPluginSettings();
        assertEquals(1, rows.size());
        // The row's id appears as the ROWID field value, which the edit and remove forms send
        // back.
        assertTrue(page.contains("name=\"ROWID\" value=\"" + rows.get(0).getId() + "\""), page);
        // Read back through getXrayInstance, the stored password comes out as the plain value that
        // was entered.
        assertEquals("admin", serverConfig.getXrayInstance(rows.get(0).getId()).getPassword());

        // the list page (GET) shows it too
        StringWriter list = new StringWriter();
        HttpServletResponse response = mock(HttpServletResponse.class);
        when(response.getWriter()).thenReturn(new PrintWriter(list));
        servlet.doGet(request("admin", new HashMap<>()), response);
        assertTrue(list.toString().contains(">Local</td>"), list.toString());
    }

    @Test
    void addRefusesNonJiraAddressAndBlankField() throws Exception {
        String page = post("type", "add", "name", "Other", "server-address", standIn.getBaseUrl() + "/not-jira",
                "user", "admin", "password", "admin");
        assertTrue(page.contains("Configuration Other not added: the server address is not a Jira server."), page);

        // A field holding only a space counts as blank.
        page = post("type", "add", "name", "Blank", "server-address", standIn.getBaseUrl(), "user", "admin", "password", " ");
        assertTrue(page.contains("Configuration Blank not added: fill in every field."), page);

        assertTrue(serverConfig.getPluginSettings().isEmpty());
        // After both refusals nothing is stored, and the page shows the empty-list text.
        assertTrue(page.contains("No configurations yet."), page);
    }

    @Test
    void editReplacesTheEntry() throws Exception {
        addLocal();
        String rowId = serverConfig.getPluginSettings().get(0).getId();

        // Edit is keyed by ROWID and replaces name, user and password, and the entry keeps the
        // same row id.
        String page = post("type", "edit", "ROWID", rowId, "name", "Renamed", "server-address", standIn.getBaseUrl(),
                "user", "jdoe", "password", "new-secret");

        assertTrue(page.contains("Configuration Renamed saved."), page);
        assertTrue(page.contains(">Renamed</td>") && page.contains(">jdoe</td>") && !page.contains(">Local</td>"), page);
        assertEquals(1, serverConfig.getPluginSettings().size());
        assertEquals("new-secret", serverConfig.getXrayInstance(rowId).getPassword());

        // an unknown row or a non-Jira address changes nothing
        page = post("type", "edit", "ROWID", "no-such-row", "name", "Ghost", "server-address", standIn.getBaseUrl(),
                "user", "jdoe", "password", "x");
        // An unknown ROWID is reported with the same message as a blank field.
        assertTrue(page.contains("Configuration Ghost not saved: fill in every field."), page);
        page = post("type", "edit", "ROWID", rowId, "name", "Moved", "server-address", standIn.getBaseUrl() + "/not-jira",
                "user", "jdoe", "password", "x");
        assertTrue(page.contains("Configuration Moved not saved: the server address is not a Jira server."), page);
        // Neither failed edit may change the entry: the name and password stay as the successful
        // edit left them.
        assertEquals("Renamed", serverConfig.getPluginSettings().get(0).getName());
        assertEquals("new-secret", serverConfig.getXrayInstance(rowId).getPassword());
    }

    @Test
    void removeDeletesTheEntry() throws Exception {
        addLocal();
        post("type", "add", "name", "Second", "server-address", standIn.getBaseUrl(), "user", "admin", "password", "admin");
        // Index 0 is taken to be Local, the first entry added, so the test relies on
        // getPluginSettings keeping the order of adding.
        String rowId = serverConfig.getPluginSettings().get(0).getId();

        // The remove form sends ROWID plus the name, and the name reappears in the confirmation
        // message.
        String page = post("type", "remove", "ROWID", rowId, "name", "Local");

        assertTrue(page.contains("Configuration Local removed."), page);
        assertFalse(page.contains(">Local</td>"), page);
        assertEquals(1, serverConfig.getPluginSettings().size());
        assertEquals("Second", serverConfig.getPluginSettings().get(0).getName());
    }
}
