/*
 * Times each HTTP request through the rest of the chain and adds the milliseconds under its URI to
 * one shared CommonProfiler. When the http_profiler logger has trace enabled, it logs the full URL
 * with a marker once the time passes one of two thresholds. Afterwards it logs an error if
 * SessionManager still reports a bound session. Requests that are not HTTP pass through untimed.
 * The thresholds can be overridden by the filter's init parameters.
 */
package pl.dormezo.mpp.web;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.hyperon.runtime.profiler.CommonProfiler;
import pl.dormezo.mpp.mp.manager.SessionManager;

public class RequestTraceFilter  implements  Filter {

	private static final Logger LOG = LoggerFactory.getLogger("http_profiler");
	private static final Logger STD_LOGGER = LoggerFactory.getLogger(RequestTraceFilter.class);

	/**
	 * Static, so every instance of the filter feeds the same profiler, which getProfiler exposes.
	 */
	private static CommonProfiler profiler = new CommonProfiler();

	/**
	 * Defaults in milliseconds; init replaces each one only with a positive parsed value.
	 */
	private int limit1 = 1000;
	private int limit2 = 5000;


	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		if (request instanceof HttpServletRequest) {
			trace((HttpServletRequest) request, response, chain);
		} else {
			chain.doFilter(request, response);
		}
	}

	private void trace(HttpServletRequest req, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		long t = System.currentTimeMillis();
		String uri = req.getRequestURI();
		String fullUrl = req.getRequestURL().toString();
		try {
			chain.doFilter(req, response );
		} finally {
			// Runs even when the chain throws, so failed requests are timed and checked as well.
			long time = System.currentTimeMillis() - t;
			profiler.addTime(uri, time);
			if (LOG.isTraceEnabled()) {
				String suffix = "";
				// limit2 is tested first. With the defaults, 6000 ms gives "(above 5000 ms)", 2000
				// ms gives "(above 1000 ms)", and 800 ms gives an empty suffix.
				if (time > limit2) {
					suffix = "(above "+limit2+" ms)";
				} else if (time > limit1) {
					suffix = "(above "+limit1+" ms)";
				}
				LOG.trace("[{}], time={}, {}", fullUrl, time, suffix);
			}
			if (SessionManager.isBound()) {
				STD_LOGGER.error("!!!! Session {} was bound at the end of request !!!!",SessionManager.current());
			}
		}
	}

	@Override
	public void init(FilterConfig conf) throws ServletException {
		int v1 = toInt(conf.getInitParameter("limit1"));
		if (v1>0) {
			this.limit1 = v1;
		}
		int v2 = toInt(conf.getInitParameter("limit2"));
		if (v2>0) {
			this.limit2 = v2;
		}
	}

	private static int toInt(String s) {
		try {
			// A missing parameter (null) or non-numeric text makes parseInt throw, and the result
			// is 0, so init keeps the default.
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public void destroy() {

	}

	public static CommonProfiler getProfiler() {
		return profiler;
	}

}
