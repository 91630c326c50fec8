/*
 * Serves the plugin's administration page, which lists stored Jira server credentials and handles
 * requests to add, edit and remove them. Both GET and POST first require a logged-in system
 * administrator; anyone else is redirected to the login page with the current URL as the return
 * target. POST reads the form into a string map and, for add or edit, checks the submitted address
 * with an XrayClientImpl probe. It then passes the map to ServerConfig and puts a localized
 * success or error message in the template context. Each request ends by reloading the whole
 * credential list from ServerConfig and rendering the same Velocity template, so the page shows
 * the stored state after any change.
 */
package com.soldara.xray.servlet;

import com.atlassian.bamboo.utils.i18n.I18nBeanFactory;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.soldara.xray.configuration.ServerConfig;
import com.soldara.xray.model.CredentialData;
import com.soldara.xray.service.impl.XrayClientImpl;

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
	
	/**
	 * Context key the template reads for the credential list; GET and POST both fill it.
	 */
	private static final String CREDENTIAL_LIST = "credentialList";
	private static final String ROWID = "ROWID";
	/**
	 * The type parameter must equal one of the three values below exactly (case-sensitive equals).
	 * Any other value, or none, changes nothing and only re-renders the list.
	 */
	private static final String TYPE = "type";
	private static final String ADD_TYPE = "add";
	private static final String REMOVE_TYPE = "remove";
	private static final String EDIT_TYPE = "edit";
	
	private final UserManager userManager;
    private final LoginUriProvider loginUriProvider;
    private final TemplateRenderer templateRenderer;
    private final ServerConfig serverConfig;
    private final I18nBeanFactory i18n;

    public AdminServlet(UserManager userManager, LoginUriProvider loginUriProvider, TemplateRenderer templateRenderer, ServerConfig serverConfig, I18nBeanFactory i18n) {
        this.userManager = userManager;
        this.loginUriProvider = loginUriProvider;
        this.templateRenderer = templateRenderer;
        this.serverConfig = serverConfig;
        this.i18n = i18n;
    }
    
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        // A null username means no one is logged in, and non-admins are also sent to log in. The
        // early return keeps the page from being rendered after the redirect.
        String username = userManager.getRemoteUsername(request);
        if (username == null || !userManager.isSystemAdmin(username))
        {
            redirectToLogin(request, response);
            return;
        }
      
        Map<String, Object> context = new HashMap<String, Object>();
        List<CredentialData> credentialResult = serverConfig.getPluginSettings();
        context.put(CREDENTIAL_LIST, credentialResult);
        
        response.setContentType("text/html; charset=utf-8");
        templateRenderer.render("templates/xray-bamboo-config.vm", context, response.getWriter());
    }

	@Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        String username = userManager.getRemoteUsername(request);
        if (username == null || !userManager.isSystemAdmin(username))
        {
            redirectToLogin(request, response);
            return;
        }
        
        Map<String, Object> context = new HashMap<String, Object>();
        // The keys in this map are what ServerConfig receives: type, ROWID and name, plus
        // serverAddress, user and password for add and edit. The form field server-address is
        // stored as serverAddress.
        Map<String,String> credentialMap = new HashMap<String, String>();
        credentialMap.put(TYPE, request.getParameter(TYPE));
        credentialMap.put(ROWID, request.getParameter(ROWID));
        credentialMap.put("name", request.getParameter("name"));
        // The credential name is the only argument substituted into every result message.
        List<String> i18nArgs = new ArrayList<String> ();
        i18nArgs.add(credentialMap.get("name"));
        
        if (ADD_TYPE.equals(credentialMap.get(TYPE))) {
        	String serverBaseUrl = request.getParameter("server-address");
        	credentialMap.put("serverAddress", serverBaseUrl);
        	credentialMap.put("user", request.getParameter("user"));
        	credentialMap.put("password", request.getParameter("password"));

            // The probe client gets only the submitted address; the other three arguments are
            // null. If it reports no Jira instance, savePluginSettings is never called.
            boolean isValidJiraInstance = new XrayClientImpl(serverBaseUrl, null, null, null).isJiraInstance();
        	
        	if (!isValidJiraInstance) {
            	context.put("error", i18n.getI18nBean().getText("config.actions.add.error.non-jira", i18nArgs));
        	} else if (!serverConfig.savePluginSettings(credentialMap)) {
            	context.put("error", i18n.getI18nBean().getText("config.actions.add.error", i18nArgs));
            } else {
            	context.put("success", i18n.getI18nBean().getText("config.actions.add.success", i18nArgs));
            }
            
        } else if (EDIT_TYPE.equals(credentialMap.get(TYPE))) {
        	String serverBaseUrl = request.getParameter("server-address");
        	credentialMap.put("serverAddress", serverBaseUrl);
        	credentialMap.put("user", request.getParameter("user"));
        	credentialMap.put("password", request.getParameter("password"));

			// Edit repeats the add flow but calls editPluginSettings and uses the edit message
			// keys.
			boolean isValidJiraInstance = new XrayClientImpl(serverBaseUrl, null, null, null).isJiraInstance();
        	
        	if (!isValidJiraInstance) {
            	context.put("error", i18n.getI18nBean().getText("config.actions.edit.error.non-jira", i18nArgs));
        	} else if (!serverConfig.editPluginSettings(credentialMap)) {
            	context.put("error", i18n.getI18nBean().getText("config.actions.edit.error", i18nArgs));
            } else {
            	context.put("success", i18n.getI18nBean().getText("config.actions.edit.success", i18nArgs));
            }
            
		} else if (REMOVE_TYPE.equals(credentialMap.get(TYPE))) {
			// Nothing returned by removePluginSettings is checked here, so the success message is
			// set whenever type is remove.
			serverConfig.removePluginSettings(credentialMap);
			context.put("success", i18n.getI18nBean().getText("config.actions.remove.success", i18nArgs));
		}
		

        // Reloaded after the action so the rendered list includes the add, edit or remove just
        // made.
        List<CredentialData> credentialResult = serverConfig.getPluginSettings();
		context.put(CREDENTIAL_LIST, credentialResult);

        response.setContentType("text/html; charset=utf-8");
        templateRenderer.render("templates/xray-bamboo-config.vm", context, response.getWriter());
        
    }
        

    private void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // sendRedirect commits the response, which is why both callers return right after this
        // call.
        response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
    }

    private URI getUri(HttpServletRequest request)
    {
        // Rebuilds the full requested URL including any query string, e.g. .../plugins/servlet/x
        // with query a=1 becomes .../plugins/servlet/x?a=1, so login can send the user back to the
        // same page.
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null)
        {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }
}
