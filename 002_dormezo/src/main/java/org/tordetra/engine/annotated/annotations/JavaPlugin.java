package org.tordetra.engine.annotated.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a Java method as a function callable from the engine under the given name, e.g.
 * {@code @JavaPlugin("f.calc.calculateOC")}.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JavaPlugin {

    /**
     * Name under which the function is registered.
     */
    String value();
}
