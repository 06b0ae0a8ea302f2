/*
 * Runtime method marker that keeps ProfilingAspect from timing a method, even inside a
 * Profiling-annotated class.
 */
package pl.dormezo.mpp.profiler.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface NoProfiling {

}
