/*
 * Runtime marker on classes or methods whose calls ProfilingAspect times.
 */
package pl.dormezo.mpp.profiler.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Profiling {

	// Empty means the target class's simple name.
	String profilerName() default "";

	// Empty means the method name.
	String key() default "";
}
