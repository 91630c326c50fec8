/*
 * Runs a small in-process host for the plug-in. loadPlugin parses atlassian-plugin.xml from the
 * classpath and fills a registry with host service objects. It then creates the components, task
 * types with their configurators, the servlet and the pre-build action, injecting constructor
 * arguments by type from that registry. serve then exposes the plug-in's admin servlet behind a
 * Basic credential filter, a login path, and a plan servlet that edits an in-memory list of task
 * definitions and runs them. loadPlugin must run before serve, because serve mounts adminServlet
 * at servletPath and only loadPlugin sets them. Tasks, task ids and build numbers live only in
 * fields, so they are lost when the process ends.
 */
package com.soldara.xray.example;

import com.atlassian.bamboo.build.BuildDefinition;
import com.atlassian.bamboo.build.BuildLoggerManager;
import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.buildqueue.manager.CustomPreBuildQueuedAction;
import com.atlassian.bamboo.collections.ActionParametersMap;
import com.atlassian.bamboo.configuration.ConfigurationMap;
import com.atlassian.bamboo.plan.PlanKey;
import com.atlassian.bamboo.plan.PlanResultKey;
import com.atlassian.bamboo.security.EncryptionService;
import com.atlassian.bamboo.task.AbstractTaskConfigurator;
import com.atlassian.bamboo.task.TaskContext;
import com.atlassian.bamboo.task.TaskDefinition;
import com.atlassian.bamboo.task.TaskResult;
import com.atlassian.bamboo.task.TaskState;
import com.atlassian.bamboo.task.TaskType;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.atlassian.bamboo.utils.i18n.I18nBeanFactory;
import com.atlassian.bamboo.v2.build.BuildContext;
import com.atlassian.bamboo.v2.build.CurrentBuildResult;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.beans.factory.InitializingBean;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import freemarker.cache.ClassTemplateLoader;
import freemarker.template.Configuration;

/**
 * The host's part: loads the plug-in from its descriptor, gives it the host services and serves its
 * admin page, a plan with task forms, and plan runs on localhost.
 * Usage: HostExample [--port 8080] [--home ./xray-home]; the administrator is admin/admin.
 */
public class HostExample {

    /**
     * Combined with the build number to form each run's result key.
     */
    private static final String PLAN_KEY = "XRAY-PLAN";
    /**
     * authenticatedUser accepts only the exact pair ADMIN_USER:ADMIN_PASSWORD.
     */
    private static final String ADMIN_USER = "admin";
    private static final String ADMIN_PASSWORD = "admin";

    /**
     * Passed to the settings and encryption services; workDir is the "work" folder inside it,
     * handed to every task run.
     */
    private final File home;
    private final File workDir;

    /**
     * Ordered: lookup returns the first instance of the wanted type, so host services added first
     * win over later plug-in objects of the same type.
     */
    private final List<Object> registry = new ArrayList<>();
    /**
     * Insertion order follows the descriptor, which sets the order of the "Add a task" links; a
     * repeated key replaces the earlier module.
     */
    private final Map<String, TaskTypeModule> taskTypes = new LinkedHashMap<>();
    /**
     * The plan's tasks in run order; runPlan executes them in this list order.
     */
    private final List<TaskDefinition> tasks = new ArrayList<>();
    /**
     * Templates are resolved from the classpath root, where the descriptor's edit template
     * locations point.
     */
    private final Configuration freemarker = new Configuration(Configuration.VERSION_2_3_33);
    private String pluginKey;
    private HttpServlet adminServlet;
    private String servletPath;
    private CustomPreBuildQueuedAction preBuildAction;
    private I18nResolver i18nResolver;
    private BuildLoggerManager buildLoggerManager;
    private PluginAccessor pluginAccessor;
    /**
     * Starts at 1 because 0 marks a task that has not yet been saved (see saveTask).
     */
    private long nextTaskId = 1;
    /**
     * Pre-incremented in runPlan, so the first run is number 1.
     */
    private int buildNumber = 0;

    /** A task type of the descriptor with its created classes. */
    private static class TaskTypeModule {
        String key;
        String name;
        TaskType taskType;
        AbstractTaskConfigurator configurator;
        /**
         * Location of the task type's resource named "edit"; it stays null when the descriptor has
         * no such resource.
         */
        String editTemplate;
    }

    public HostExample(File home) {
        this.home = home;
        // Nothing is created on disk here; loadPlugin creates the folder.
        this.workDir = new File(home, "work");
        freemarker.setTemplateLoader(new ClassTemplateLoader(HostExample.class, "/"));
        freemarker.setDefaultEncoding("UTF-8");
    }

    public static void main(String[] args) throws Exception {
        int port = 8080;
        String home = "xray-home";
        // Options are read in pairs, and the i + 1 bound means a trailing option without a value
        // is ignored; for example, "--home" alone leaves the default home.
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--home": home = args[i + 1]; break;
                default: throw new IllegalArgumentException("Unknown option " + args[i] + "; options: --port N --home DIR");
            }
        }
        // The path is made absolute so the services and the printed message use the same path
        // whatever the working directory.
        HostExample host = new HostExample(new File(home).getAbsoluteFile());
        host.loadPlugin();
        Server server = host.serve(port);
        System.out.println("Host example running at http://localhost:" + port + "/ (admin page http://localhost:" + port
                + host.servletPath + ", user " + ADMIN_USER + "), home " + host.home);
        // Blocks the main thread until the server stops.
        server.join();
    }

    /** Creates the host services, then the plug-in's classes from atlassian-plugin.xml, and enables the plug-in. */
    public void loadPlugin() throws Exception {
        // mkdirs also creates the home folder when it is missing.
        workDir.mkdirs();
        Document descriptor;
        try (InputStream in = HostExample.class.getClassLoader().getResourceAsStream("atlassian-plugin.xml")) {
            if (in == null) {
                throw new IllegalStateException("atlassian-plugin.xml is not on the classpath");
            }
            descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        Element root = descriptor.getDocumentElement();
        pluginKey = root.getAttribute("key");

        // This default is used when the descriptor declares no i18n resource; when several are
        // declared, the last one wins.
        String bundle = "xray-bamboo";
        for (Element resource : children(root, "resource")) {
            if ("i18n".equals(resource.getAttribute("type"))) {
                bundle = resource.getAttribute("location");
            }
        }

        // host services
        i18nResolver = new I18nResolver(bundle);
        // These three are also kept in fields: runPlan needs the logger manager and form needs the
        // resolver, and create registers every new instance with pluginAccessor, so it must exist
        // before the first create.
        buildLoggerManager = new BuildLoggerManager();
        EventPublisher eventPublisher = new EventPublisher();
        pluginAccessor = new PluginAccessor();
        // The settings and encryption services receive the home folder, so stored settings live
        // under it.
        registry.add(new PluginSettingsFactory(home));
        registry.add(new EncryptionService(home));
        registry.add(i18nResolver);
        registry.add(new I18nBeanFactory(bundle));
        registry.add(new UserManager(Collections.singleton(ADMIN_USER)));
        registry.add(new LoginUriProvider("/login"));
        registry.add(new TemplateRenderer(i18nResolver));
        registry.add(eventPublisher);
        registry.add(pluginAccessor);
        registry.add(buildLoggerManager);

        // the plug-in's classes, in descriptor order
        for (Element element : children(root, null)) {
            switch (element.getNodeName()) {
                case "component":
                    create(element.getAttribute("class"));
                    break;
                case "taskType":
                    TaskTypeModule module = new TaskTypeModule();
                    module.key = element.getAttribute("key");
                    module.name = element.getAttribute("name");
                    // The casts throw ClassCastException when the named class is not of the
                    // expected type.
                    module.taskType = (TaskType) create(element.getAttribute("class"));
                    module.configurator = (AbstractTaskConfigurator) create(
                            children(element, "configuration").get(0).getAttribute("class"));
                    for (Element resource : children(element, "resource")) {
                        if ("edit".equals(resource.getAttribute("name"))) {
                            module.editTemplate = resource.getAttribute("location");
                        }
                    }
                    taskTypes.put(module.key, module);
                    break;
                case "servlet":
                    // With several servlet elements, the last one replaces earlier ones, both as
                    // servlet and as path.
                    adminServlet = (HttpServlet) create(element.getAttribute("class"));
                    // The trimmed pattern serves three uses: the servlet mapping, the filter
                    // mapping and the admin link on the plan page.
                    servletPath = children(element, "url-pattern").get(0).getTextContent().trim();
                    break;
                case "preBuildQueuedAction":
                    preBuildAction = (CustomPreBuildQueuedAction) create(element.getAttribute("class"));
                    // Setter injection on top of constructor injection: each public one-argument
                    // method whose name starts with "set" receives the first registry object of
                    // its parameter type, and setters with no match are left uncalled.
                    for (Method method : preBuildAction.getClass().getMethods()) {
                        if (method.getName().startsWith("set") && method.getParameterCount() == 1) {
                            Object value = lookup(method.getParameterTypes()[0]);
                            if (value != null) {
                                method.invoke(preBuildAction, value);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // Published only after every descriptor element has been created and registered.
        eventPublisher.publish(new PluginEnabledEvent(new Plugin(pluginKey)));
    }

    /** Creates the class through its public constructor, giving it the registry's objects by type, and enables it. */
    private Object create(String className) throws Exception {
        // Takes element 0 of getConstructors, whose order the JDK does not specify, so a class
        // should expose one public constructor.
        Constructor<?> constructor = Class.forName(className).getConstructors()[0];
        Object[] args = new Object[constructor.getParameterCount()];
        for (int i = 0; i < args.length; i++) {
            // A parameter type with no registry match receives null.
            args[i] = lookup(constructor.getParameterTypes()[i]);
        }
        Object instance = constructor.newInstance(args);
        // afterPropertiesSet runs before the instance is registered, so it cannot be looked up
        // during its own initialisation.
        if (instance instanceof InitializingBean) {
            ((InitializingBean) instance).afterPropertiesSet();
        }
        // Registered after creation, so only classes created later in descriptor order can receive
        // it by type.
        registry.add(instance);
        pluginAccessor.addEnabledModule(instance);
        return instance;
    }

    private Object lookup(Class<?> type) {
        for (Object candidate : registry) {
            if (type.isInstance(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Looks only at direct children and skips text and comment nodes; a null name matches every
     * element.
     */
    private static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element && (name == null || name.equals(nodes.item(i).getNodeName()))) {
                result.add((Element) nodes.item(i));
            }
        }
        return result;
    }

    /** Starts Jetty on localhost: the admin servlet behind HTTP Basic, the login path, and the plan pages. */
    public Server serve(int port) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        // Binds to localhost only, so the pages are not reachable from other machines.
        connector.setHost("localhost");
        connector.setPort(port);
        server.addConnector(connector);

        // No HTTP sessions: each request must carry its own Basic credentials.
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath("/");
        context.setClassLoader(HostExample.class.getClassLoader());
        context.addServlet(new ServletHolder(adminServlet), servletPath);
        // The filter covers only servletPath and only REQUEST dispatches, so forwards and includes
        // pass without it.
        context.addFilter(new FilterHolder(new BasicAuthFilter()), servletPath, EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new LoginServlet()), "/login");
        // "/" is the default mapping, catching every path not mapped above, including /task and
        // /run.
        context.addServlet(new ServletHolder(new PlanServlet()), "/");
        server.setHandler(context);
        server.start();
        return server;
    }

    /** The user name of valid HTTP Basic credentials in the request, else null. */
    private String authenticatedUser(HttpServletRequest request) {
        String header = request.getHeader("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String decoded;
        try {
            // substring(6) drops "Basic "; malformed Base64 raises IllegalArgumentException, which
            // is treated as no credentials.
            decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        // The decoded text must equal "admin:admin" exactly; any other user or password yields
        // null.
        return decoded.equals(ADMIN_USER + ":" + ADMIN_PASSWORD) ? ADMIN_USER : null;
    }

    /** HTTP Basic in front of the admin servlet: sets the remote user of valid credentials, else passes the request on without one. */
    private class BasicAuthFilter implements Filter {
        @Override
        public void init(FilterConfig filterConfig) {
        }

        @Override
        public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
            HttpServletRequest request = (HttpServletRequest) req;
            final String user = authenticatedUser(request);
            // Without valid credentials the request reaches the servlet unchanged, and the servlet
            // decides how to treat it.
            if (user == null) {
                chain.doFilter(req, res);
                return;
            }
            // The wrapper overrides only getRemoteUser; every other call goes to the original
            // request.
            chain.doFilter(new HttpServletRequestWrapper(request) {
                @Override
                public String getRemoteUser() {
                    return user;
                }
            }, res);
        }

        @Override
        public void destroy() {
        }
    }

    /** Where the LoginUriProvider sends users: asks for HTTP Basic, then goes back to os_destination. */
    private class LoginServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            if (authenticatedUser(request) == null) {
                // The 401 with a Basic challenge makes a browser ask for credentials and repeat
                // the request with them.
                response.setHeader("WWW-Authenticate", "Basic realm=\"Xray host example\"");
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            // The redirect goes to os_destination exactly as sent.
            response.sendRedirect(request.getParameter("os_destination"));
        }
    }

    /** The plan: "/" lists the tasks, /task shows and saves the task forms, /run runs the plan. */
    private class PlanServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            // Set before any parameter is read, so form values posted as UTF-8 decode correctly.
            request.setCharacterEncoding("UTF-8");
            // getRequestURI excludes the query string, so "/task?taskId=1" matches; any other path
            // shows the plan.
            if (request.getRequestURI().equals("/task")) {
                showForm(request, response);
            } else {
                writePage(response, "Plan " + PLAN_KEY, planPage());
            }
        }

        @Override
        protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
            request.setCharacterEncoding("UTF-8");
            if (request.getRequestURI().equals("/task")) {
                saveTask(request, response);
            } else {
                writePage(response, "Build result", runPlan());
            }
        }
    }

    private String planPage() {
        StringBuilder html = new StringBuilder();
        html.append("<p><a href=\"").append(servletPath).append("\">Xray servers (admin)</a></p>");
        html.append("<p>Work folder: ").append(workDir.getPath()).append("</p>");
        html.append("<table border=\"1\" cellpadding=\"4\"><tr><th>#</th><th>Description</th><th>Type</th><th>Enabled</th><th></th></tr>");
        for (TaskDefinition task : tasks) {
            TaskTypeModule module = taskTypes.get(taskTypeKey(task));
            // The type column falls back to the stored plugin key when no task type matches the
            // task's key.
            html.append("<tr><td>").append(task.getId()).append("</td><td>").append(task.getUserDescription())
                    .append("</td><td>").append(module == null ? task.getPluginKey() : module.name)
                    .append("</td><td>").append(task.isEnabled() ? "yes" : "no")
                    .append("</td><td><a href=\"/task?taskId=").append(task.getId()).append("\">edit</a></td></tr>");
        }
        html.append("</table><p>Add a task:");
        for (TaskTypeModule module : taskTypes.values()) {
            // Each link sends the task type key, which showForm and saveTask use when there is no
            // taskId.
            html.append(" <a href=\"/task?taskType=").append(module.key).append("\">").append(module.name).append("</a>");
        }
        html.append("</p><form method=\"post\" action=\"/run\"><button type=\"submit\">Run plan</button></form>");
        return html.toString();
    }

    private void showForm(HttpServletRequest request, HttpServletResponse response) throws IOException {
        TaskDefinition previous = findTask(request.getParameter("taskId"));
        // A taskId that matches a stored task wins, and its own type is used; taskType matters
        // only for new tasks.
        TaskTypeModule module = previous != null ? taskTypes.get(taskTypeKey(previous)) : taskTypes.get(request.getParameter("taskType"));
        // For an edit, the stored task is both the previous task and the one shown, so the fields
        // start from its configuration; a new form passes null for both.
        writePage(response, module.name, form(module, previous, previous, new HashMap<String, String>()));
    }

    /** Validates the posted form; shows it again with the errors, or saves the task and goes back to the plan. */
    private void saveTask(HttpServletRequest request, HttpServletResponse response) throws IOException {
        TaskDefinition previous = findTask(request.getParameter("taskId"));
        TaskTypeModule module = previous != null ? taskTypes.get(taskTypeKey(previous)) : taskTypes.get(request.getParameter("taskType"));
        ActionParametersMap params = new ActionParametersMap(request.getParameterMap());
        // A missing description defaults to the task type's name.
        String description = request.getParameter("userDescription") == null ? module.name : request.getParameter("userDescription");
        // A checkbox is posted only when ticked, so its absence means disabled.
        boolean enabled = request.getParameter("enabled") != null;

        ErrorCollection errors = new ErrorCollection();
        module.configurator.validate(params, errors);
        // The config is built even when validation failed, so the form shown again keeps the
        // entered values.
        Map<String, String> config = module.configurator.generateTaskConfigMap(params, previous);
        // 0 stands for a task not yet stored; the real id is assigned only on a successful save.
        long id = previous != null ? previous.getId() : 0;
        // The plugin key has the form pluginKey:moduleKey, which taskTypeKey splits again.
        TaskDefinition task = new TaskDefinition(id, pluginKey + ":" + module.key, description, enabled, config);
        if (errors.hasAnyErrors()) {
            // shown again with what was entered
            writePage(response, module.name, form(module, previous, task, errors.getErrors()));
            return;
        }
        if (previous == null) {
            // Ids come from nextTaskId only here, so failed validations use up no ids.
            task = new TaskDefinition(nextTaskId++, task.getPluginKey(), description, enabled, config);
            tasks.add(task);
        } else {
            // Replaces the task at the same position, keeping the run order.
            tasks.set(tasks.indexOf(previous), task);
        }
        // Redirects after the POST, so reloading the plan page does not post the form again.
        response.sendRedirect("/");
    }

    /** The task form: host fields, the task type's edit template with the configurator's context, and a submit button. */
    private String form(TaskTypeModule module, TaskDefinition previous, TaskDefinition shown, Map<String, String> errors) throws IOException {
        Map<String, Object> context = new HashMap<>();
        if (shown == null) {
            module.configurator.populateContextForCreate(context);
        } else {
            module.configurator.populateContextForEdit(context, shown);
        }
        // Set after the configurator fills the context, so these two keys replace any values it
        // put there under the same names.
        context.put("i18n", i18nResolver);
        context.put("errors", errors);
        StringWriter fields = new StringWriter();
        try {
            // A TemplateException is wrapped in an IOException to fit the servlet method's
            // signature.
            freemarker.getTemplate(module.editTemplate).process(context, fields);
        } catch (freemarker.template.TemplateException e) {
            throw new IOException(e);
        }

        StringBuilder html = new StringBuilder("<form method=\"post\" action=\"/task\">");
        // This hidden field tells saveTask whether to replace an existing task or to create one of
        // the given type.
        if (previous != null) {
            html.append("<input type=\"hidden\" name=\"taskId\" value=\"").append(previous.getId()).append("\">");
        } else {
            html.append("<input type=\"hidden\" name=\"taskType\" value=\"").append(module.key).append("\">");
        }
        html.append("<div><label>Task description <input type=\"text\" name=\"userDescription\" value=\"")
                .append(shown == null ? module.name : shown.getUserDescription()).append("\"></label></div>");
        // A new form starts ticked; an edit form is ticked only when the shown task is enabled.
        html.append("<div><label><input type=\"checkbox\" name=\"enabled\" value=\"true\"")
                .append(shown == null || shown.isEnabled() ? " checked" : "").append("> Enabled</label></div>");
        html.append(fields);
        html.append("<p><button type=\"submit\">Save</button> <a href=\"/\">Cancel</a></p></form>");
        return html.toString();
    }

    /** Queues a build (the pre-build action) and runs the enabled tasks in order in the work folder. */
    private String runPlan() {
        // The build number increases on every run, including failed ones.
        PlanResultKey resultKey = new PlanResultKey(new PlanKey(PLAN_KEY), ++buildNumber);
        BuildContext buildContext = new BuildContext(resultKey, "Xray example plan #" + buildNumber,
                new BuildDefinition(new ArrayList<>(tasks)), new CurrentBuildResult());
        BuildLogger buildLogger = buildLoggerManager.getLogger(resultKey);
        StringBuilder states = new StringBuilder("<table border=\"1\" cellpadding=\"4\"><tr><th>#</th><th>Task</th><th>State</th></tr>");
        boolean success = true;
        try {
            // The pre-build action is initialised with this build and called before any task runs.
            preBuildAction.init(buildContext);
            preBuildAction.call();
            for (TaskDefinition task : tasks) {
                if (!task.isEnabled()) {
                    continue;
                }
                // FAILED is the default, so a task that throws is reported as failed.
                TaskState state = TaskState.FAILED;
                try {
                    TaskTypeModule module = taskTypes.get(taskTypeKey(task));
                    TaskResult result = module.taskType.execute(new TaskContext(task.getId(), buildContext, buildLogger,
                            new ConfigurationMap(task.getConfiguration()), workDir));
                    state = result.getTaskState();
                } catch (Exception e) {
                    buildLogger.addErrorLogEntry("Task " + task.getId() + " failed: " + e);
                }
                // Any state other than SUCCESS fails the build, but the later tasks still run;
                // disabled tasks do not affect the result.
                success &= state == TaskState.SUCCESS;
                states.append("<tr><td>").append(task.getId()).append("</td><td>").append(task.getUserDescription())
                        .append("</td><td>").append(state).append("</td></tr>");
            }
        } catch (RuntimeException e) {
            buildLogger.addErrorLogEntry("Build failed: " + e);
            success = false;
        }
        states.append("</table>");

        StringBuilder html = new StringBuilder("<p>Build ").append(resultKey.toString()).append(": ")
                .append(success ? "SUCCESS" : "FAILED").append("</p>").append(states).append("<h2>Build log</h2><pre>");
        // The page shows every entry the logger collected for this run, after the task table.
        for (String line : buildLogger.getLogEntries()) {
            html.append(line).append('\n');
        }
        html.append("</pre><p><a href=\"/\">Back to the plan</a></p>");
        return html.toString();
    }

    private static String taskTypeKey(TaskDefinition task) {
        // Keeps the part after the first colon; for example, "com.soldara.xray:import" gives
        // "import", and a key without a colon is returned whole, since indexOf gives -1.
        return task.getPluginKey().substring(task.getPluginKey().indexOf(':') + 1);
    }

    private TaskDefinition findTask(String taskId) {
        for (TaskDefinition task : tasks) {
            // Compares the decimal text of each id, so a null or non-numeric taskId matches no
            // task.
            if (String.valueOf(task.getId()).equals(taskId)) {
                return task;
            }
        }
        return null;
    }

    private static void writePage(HttpServletResponse response, String title, String body) throws IOException {
        response.setContentType("text/html; charset=utf-8");
        PrintWriter out = response.getWriter();
        // The title appears both in the head and as the page heading.
        out.print("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>");
    }
}
