package pl.dormezo.mpp.configuration.servlet;

import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;

import org.springframework.web.WebApplicationInitializer;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

public class VaadinContextInitializer implements WebApplicationInitializer {

    @Override
    public void onStartup(ServletContext servletContext) {
        AnnotationConfigWebApplicationContext ctx = new AnnotationConfigWebApplicationContext();
        // Only this package is scanned. Configuration elsewhere is reached through the XML files
        // that VaadinConfiguration imports.
        ctx.scan(VaadinContextInitializer.class.getPackage().getName());
        servletContext.addListener(new ContextLoaderListener(ctx));
        registerServlet(servletContext);
    }

    private void registerServlet(ServletContext servletContext) {
        ServletRegistration.Dynamic dispatcher = servletContext.addServlet("vaadin", HyperonVaadinServlet.class);
        // Load-on-startup makes the servlet initialize at deployment rather than on the first
        // request.
        dispatcher.setLoadOnStartup(1);
        // RootController redirects "/" to "/app", which this mapping serves.
        dispatcher.addMapping("/VAADIN/*", "/app/*");
    }
}
