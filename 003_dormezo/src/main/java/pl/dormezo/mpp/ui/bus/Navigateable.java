package pl.dormezo.mpp.ui.bus;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks custom view and defines uri for this presenter.
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Navigateable {
    /**
     * get uri.
     * @return presenter uri.
     */
    String value() default "";
}
