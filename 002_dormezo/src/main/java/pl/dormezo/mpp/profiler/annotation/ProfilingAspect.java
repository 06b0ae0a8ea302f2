/*
 * A Spring-registered AspectJ around advice times calls to methods annotated with Profiling, or to
 * methods in a Profiling-annotated class, unless the method carries NoProfiling. For each call it
 * looks up the annotation on the runtime target class, with the method's annotation taking
 * precedence over the class's, and works out a profiler name and key. It then opens a monitor
 * through ProfilerManager around the call and closes it whether the call returns or throws, so
 * each timing is recorded under that profiler and key.
 */
package pl.dormezo.mpp.profiler.annotation;

import java.lang.reflect.Method;
import java.util.Objects;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import pl.dormezo.mpp.profiler.Profiler;
import pl.dormezo.mpp.profiler.ProfilerManager;

@Aspect
@Component
public class ProfilingAspect {

	private static final Logger LOG = LoggerFactory.getLogger(ProfilingAspect.class);

	/*******************************************************************************************************************
	 * POINTCUTS
	 ******************************************************************************************************************/

	@Pointcut("@within(pl.dormezo.mpp.profiler.annotation.Profiling)")
	private void profilingClass() {
	}

	@Pointcut("@annotation(pl.dormezo.mpp.profiler.annotation.Profiling)")
	private void profilingMethod() {
	}

	@Pointcut("!@annotation(pl.dormezo.mpp.profiler.annotation.NoProfiling)")
	private void noSwitchOffProfiling() {
	}

	@Pointcut("within(pl.dormezo.eagent.framework..*)")
	public void frameworkMethod() {
	}

	/*******************************************************************************************************************
	 * ADVICES
	 ******************************************************************************************************************/

	@Around("noSwitchOffProfiling() && (profilingClass() || profilingMethod())")
	public Object profiling(ProceedingJoinPoint pjp) throws Throwable {
		Signature signature = pjp.getSignature();
		// Uses the runtime class of the target, so default names come from the concrete class
		// rather than from the declared type.
		Class<?> targetClass = pjp.getTarget().getClass();

		Profiling profilingAnnotation = getProfilingAnnotation(signature, targetClass);
		if (Objects.isNull(profilingAnnotation)) {
			throw new IllegalStateException("no profiling annotation found");
		}
		String profiler = profilingAnnotation.profilerName();
		if ("".equals(profiler)) {
			// For example, a class OrderService with method save and no attributes set gives
			// profiler "OrderService" and key "save".
			profiler = targetClass.getSimpleName();
		}
		String key = profilingAnnotation.key();
		if ("".equals(key)) {
			key = signature.getName();
		}

		// Started just before proceed, so the recorded time covers only the call itself.
		Profiler.Monitor monitor = ProfilerManager.startProfile(profiler, key);
		// Keeps the thrown failure so the finally block can tell whether the call failed.
		Throwable e = null;
		try {
			return pjp.proceed();
		} catch (Throwable e1) {
			e = e1;
			throw e1;
		} finally {
			if (monitor != null) {
				// When the call threw, any failure from close is attached as suppressed so the
				// original throwable still propagates; on success, a close failure propagates by
				// itself.
				if (e != null) {
					try {
						monitor.close();
					} catch (Throwable e1) {
						e.addSuppressed(e1);
					}
				} else {
					monitor.close();
				}
			}
		}
	}

	/*******************************************************************************************************************
	 * PRIVATE METHODS
	 ******************************************************************************************************************/

	private Profiling getProfilingAnnotation(Signature signature, Class<?> targetClass) {
		MethodSignature methodSignature = (MethodSignature)signature;
		// The method is looked up again on the target class by name and parameter types, so
		// annotations on the implementing class are found. getMethod sees only public methods, so
		// any other method ends in the IllegalStateException below.
		Method method = methodSignature.getMethod();
		Method targetMethod;
		try {
			targetMethod = targetClass.getMethod(method.getName(), method.getParameterTypes());
		} catch (NoSuchMethodException e) {
			String msg = String.format("cannot find method %s at class %s", method.getName(), targetClass.getName());
			LOG.error(msg, e);
			throw new IllegalStateException(msg, e);
		}
		Profiling profilingAnnotation = targetMethod.getAnnotation(Profiling.class);
		// Falls back to the class annotation only when the method has none.
		if (profilingAnnotation == null) {
			profilingAnnotation = targetClass.getAnnotation(Profiling.class);
		}
		// Logs and returns null; the caller then throws.
		if (profilingAnnotation == null) {
			LOG.error("cannot find profiling annotation for method {} and class {}", method.getName(), targetClass.getName());
		}
		return profilingAnnotation;
	}
}
