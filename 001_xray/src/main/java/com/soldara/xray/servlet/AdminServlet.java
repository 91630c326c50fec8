/*
 * Serves the admin page that lists, adds, edits and removes stored Jira server credentials. Both
 * GET and POST first require a logged-in system administrator; anyone else is redirected to the
 * login page with a return address to this request. GET renders the template with the current
 * credential list. POST reads a "type" parameter, applies the matching change through
 * ServerConfig, then renders the same template with the refreshed list and a success or error
 * message. Add and edit first probe the given server with XrayClientImpl.isJiraInstance and store
 * nothing if that check fails.
 */
package com.soldara.xray.servlet;

import com.atlassian.bamboo.utils.i18n.I18nBeanFactory;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.soldara.xray.configuration.ServerConfig;
import com.soldara.xray.model.CredentialData;
import com.soldara.xray.service.impl.XrayClientImpl;
import com.soldara.xray.service.impl.delegates.authentication.UsernamePasswordAuthentication;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AdminServlet extends HttpServlet {

	private static final String CREDENTIAL_LIST = "credentialList";
	/**
	 * ROWID is used both as the request parameter name and as the key in the map handed to
	 * ServerConfig.
	 */
	private static final String ROWID = "ROWID";
	private static final String TYPE = "type";
	private static final String ADD_TYPE = "add";
	private static final String REMOVE_TYPE = "remove";
	private static final String EDIT_TYPE = "edit";

	private final UserManager userManager;
	private final LoginUriProvider loginUriProvider;
	private final TemplateRenderer templateRenderer;
	private final ServerConfig serverConfig;
	private final I18nBeanFactory i18n;

	public AdminServlet(UserManager userManager, LoginUriProvider loginUriProvider, TemplateRenderer templateRenderer,
						  ServerConfig serverConfig, I18nBeanFactory i18n) {
		this.userManager = userManager;
		this.loginUriProvider = loginUriProvider;
		this.templateRenderer = templateRenderer;
		this.serverConfig = serverConfig;
		this.i18n = i18n;
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		String username = userManager.getRemoteUsername(request);
		// A null name means no user is logged in; a logged-in user without system admin rights is
		// also sent to login.
		if (username == null || !userManager.isSystemAdmin(username)) {
			redirectToLogin(request, response);
			return;
		}

		Map<String, Object> builder = new HashMap<>();
		List<CredentialData> credentialResult = this.serverConfig.getPluginSettings();

		builder.put(CREDENTIAL_LIST, credentialResult);

		response.setContentType("text/html; charset=utf-8");
		templateRenderer.render("templates/xray-bamboo-config.vm", builder, response.getWriter());

	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String username = userManager.getRemoteUsername(request);

		if (username == null || !userManager.isSystemAdmin(username)) {
			redirectToLogin(request, response);
			return;
		}

		Map<String, Object> builder = new HashMap<>();
		Map<String, String> credentialMap = new HashMap<>();
		// The map starts with type, ROWID and name from the form. Add and edit then put
		// serverAddress, user and password, and ServerConfig receives the whole map.
		credentialMap.put(TYPE, request.getParameter(TYPE));
		credentialMap.put(ROWID, request.getParameter(ROWID));
		credentialMap.put("name", request.getParameter("name"));

		List<String> i18nArgs = new ArrayList<>();
		// The credential name is the single argument substituted into every message text below.
		i18nArgs.add(credentialMap.get("name"));

		// Comparing from the constant side means a missing type parameter matches no branch, and
		// the page is simply shown again.
		if(ADD_TYPE.equals(credentialMap.get(TYPE))) {
			String serverBaseUrl = request.getParameter("server-address");
			credentialMap.put("serverAddress", serverBaseUrl);
			credentialMap.put("user", request.getParameter("user"));
			credentialMap.put("password", request.getParameter("password"));

			UsernamePasswordAuthentication usernamePasswordAuthentication = new UsernamePasswordAuthentication(credentialMap.get("user"), credentialMap.get("password"));
			// The submitted URL and credentials are checked against the server before anything is
			// stored; the third constructor argument is null here.
			boolean isValidJiraInstance = new XrayClientImpl(serverBaseUrl, usernamePasswordAuthentication, null).isJiraInstance().isSuccessful();
			if (!isValidJiraInstance) {
				builder.put("error", i18n.getI18nBean().getText("config.actions.add.error.non-jira", i18nArgs));
			} else if (!serverConfig.savePluginSettings(credentialMap)) {
				builder.put("error", i18n.getI18nBean().getText("config.actions.add.error", i18nArgs));
			} else {
				builder.put("success", i18n.getI18nBean().getText("config.actions.add.success", i18nArgs));
			}
		} else if(EDIT_TYPE.equals(credentialMap.get(TYPE))) {
			String serverBaseUrl = request.getParameter("server-address");
			credentialMap.put("serverAddress", serverBaseUrl);
			credentialMap.put("user", request.getParameter("user"));
			credentialMap.put("password", request.getParameter("password"));

			UsernamePasswordAuthentication usernamePasswordAuthentication = new UsernamePasswordAuthentication(credentialMap.get("user"), credentialMap.get("password"));
			boolean isValidJiraInstance = new XrayClientImpl(serverBaseUrl, usernamePasswordAuthentication, null).isJiraInstance().isSuccessful();
			if (!isValidJiraInstance) {
				builder.put("error", i18n.getI18nBean().getText("config.actions.edit.error.non-jira", i18nArgs));
			} else if (!serverConfig.editPluginSettings(credentialMap)) {
				builder.put("error", i18n.getI18nBean().getText("config.actions.edit.error", i18nArgs));
			} else {
				builder.put("success", i18n.getI18nBean().getText("config.actions.edit.success", i18nArgs));
			}
		} else if (REMOVE_TYPE.equals(credentialMap.get(TYPE))) {
			// The remove branch passes the whole form map, ROWID included, to ServerConfig and
			// then sets the success text.
			serverConfig.removePluginSettings(credentialMap);
			builder.put("success", i18n.getI18nBean().getText("config.actions.remove.success", i18nArgs));
		}

		// The list is read after the change, so the page shows any add, edit or removal just made.
		List<CredentialData> credentialResult = this.serverConfig.getPluginSettings();

		builder.put(CREDENTIAL_LIST, credentialResult);

		response.setContentType("text/html; charset=utf-8");
		templateRenderer.render("templates/xray-bamboo-config.vm", builder, response.getWriter());


	}

	private void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// The current URL is passed to the login provider so the user can be returned to this page
		// after logging in.
		response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
	}

	/**
	 * Rebuilds the full request URL with its query string; for example .../admin with query a=1
	 * gives .../admin?a=1. URI.create throws IllegalArgumentException if the result is not a valid
	 * URI.
	 */
	private URI getUri(HttpServletRequest request) {
		StringBuffer builder = request.getRequestURL();
		if (request.getQueryString() != null) {
			builder.append("?");
			builder.append(request.getQueryString());
		}
		return URI.create(builder.toString());
	}

}
