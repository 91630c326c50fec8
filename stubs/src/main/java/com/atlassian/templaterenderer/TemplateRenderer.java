// Stand-in for the host's API (template rendering): renders Velocity templates found on the
// classpath (thread context class loader), UTF-8, with the i18n resolver available as "i18n".
package com.atlassian.templaterenderer;

import com.atlassian.sal.api.message.I18nResolver;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/**
 * Only the render with a context map exists; the real TemplateRenderer interface also renders
 * without one and renders fragments.
 */
public class TemplateRenderer {

    private final I18nResolver i18n;
    private final VelocityEngine engine = new VelocityEngine();

    public TemplateRenderer(I18nResolver i18n) {
        this.i18n = i18n;
        engine.setProperty(RuntimeConstants.RESOURCE_LOADERS, "classpath");
        engine.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
        engine.setProperty(RuntimeConstants.INPUT_ENCODING, "UTF-8");
        engine.init();
    }

    public void render(String templateName, Map<String, Object> context, Writer writer) throws IOException {
        Map<String, Object> values = new HashMap<>(context);
        if (i18n != null) {
            values.put("i18n", i18n);
        }
        Template template = engine.getTemplate(templateName, "UTF-8");
        template.merge(new VelocityContext(values), writer);
        writer.flush();
    }
}
