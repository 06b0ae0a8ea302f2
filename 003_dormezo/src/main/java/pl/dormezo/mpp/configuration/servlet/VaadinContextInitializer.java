/*
 * Starts the web application in code, without web.xml. It builds one annotation-driven Spring
 * context by scanning this package and lets a ContextLoaderListener manage that context's
 * lifecycle. It then registers the Vaadin servlet and a Spring MVC dispatcher and adds four
 * request filters. The dispatcher and both filter proxies are handed the same context, so beans
 * declared there back the UI, the controllers and the security chain alike.
 */
package pl.dormezo.mpp.configuration.servlet;

import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;

import org.springframework.web.WebApplicationInitializer;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.filter.DelegatingFilterProxy;
import org.springframework.web.servlet.DispatcherServlet;

import pl.dormezo.mpp.web.BindSessionFilter;
import pl.dormezo.mpp.web.RequestTraceFilter;

public class VaadinContextInitializer implements WebApplicationInitializer {

    @Override
    public void onStartup(ServletContext servletContext) {
        AnnotationConfigWebApplicationContext ctx = new AnnotationConfigWebApplicationContext();
        // The scan finds VaadinConfiguration, which pulls in the XML contexts. The context is
        // refreshed later by the listener, not here.
        ctx.scan(VaadinContextInitializer.class.getPackage().getName());
        servletContext.addListener(new ContextLoaderListener(ctx));
        registerServlet(servletContext);
        // The controllers answer through Spring MVC, in the same context as the UI.
        ServletRegistration.Dynamic mvc = servletContext.addServlet("mvc", new DispatcherServlet(ctx));
        // Starts after the Vaadin servlet, which loads at order 1.
        mvc.setLoadOnStartup(2);
        // An empty location means uploads go to the container's default temporary directory. The
        // other limits keep their defaults of -1, meaning no size limit.
        mvc.setMultipartConfig(new MultipartConfigElement(""));
        mvc.addMapping("/");
        // Every filter maps to REQUEST dispatches only, so forwards and includes skip them.
        // isMatchAfter=true appends each mapping after earlier ones, so the filters run in the
        // order they are added here.
        EnumSet<DispatcherType> request = EnumSet.of(DispatcherType.REQUEST);
        servletContext.addFilter("requestTraceFilter", RequestTraceFilter.class).addMappingForUrlPatterns(request, true, "/*");
        // Before the session-kept sign-in, so that a REST call signs in with its own credentials.
        servletContext.addFilter("springSecurityFilterChain", new DelegatingFilterProxy("springSecurityFilterChain", ctx))
                .addMappingForUrlPatterns(request, true, "/superpack/*");
        // Like the security chain, this proxy delegates to the bean with the same name in ctx.
        servletContext.addFilter("securityContextPersistenceFilter", new DelegatingFilterProxy("securityContextPersistenceFilter", ctx))
                .addMappingForUrlPatterns(request, true, "/*");
        servletContext.addFilter("bindSessionFilter", BindSessionFilter.class).addMappingForUrlPatterns(request, true, "/*");
    }

    private void registerServlet(ServletContext servletContext) {
        // Requests under /VAADIN/ and /app/ go to Vaadin. All other paths fall through to the MVC
        // dispatcher mapped to /.
        ServletRegistration.Dynamic dispatcher = servletContext.addServlet("vaadin", HyperonVaadinServlet.class);
        dispatcher.setLoadOnStartup(1);
        dispatcher.addMapping("/VAADIN/*", "/app/*");
    }
}
