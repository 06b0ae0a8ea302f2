/*
 * Spring calls setApplicationContext after it creates this component, and the context is kept in a
 * static field that getBean reads. Code outside Spring must run only after the context has
 * started; earlier calls throw IllegalStateException.
 */
package pl.dormezo.mpp.utils;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Gives code that Spring does not create (windows, components) access to the application's beans.
 */
@Component
public class SpringApplicationContext implements ApplicationContextAware {

    /**
     * Static so that code holding no instance reaches the one context Spring stored.
     */
    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        setContext(applicationContext);
    }

    private static void setContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    /**
     * @return the single bean of the given type
     */
    public static <T> T getBean(Class<T> type) {
        if (context == null) {
            throw new IllegalStateException("Spring application context is not set up yet");
        }
        // Delegates to ApplicationContext.getBean(Class), which fails when no bean, or more than
        // one bean, of the type exists.
        return context.getBean(type);
    }
}
