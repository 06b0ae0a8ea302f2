/*
 * Servlet filter that passes each request down the chain and then calls SessionManager.unbind
 * whether the chain returns or throws. Unchecked exceptions are logged before being rethrown.
 */
package pl.dormezo.mpp.web;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dormezo.mpp.mp.manager.SessionManager;

public class BindSessionFilter implements  Filter {

	private final Logger log = LoggerFactory.getLogger(getClass());

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		log.info("starting bind-session filter...");
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		log.debug("enter doFilter");
		// Start time for the duration logged at debug level on exit.
		long t = System.currentTimeMillis();
		// A RuntimeException from further down the chain is logged here and rethrown to the
		// container.
		try {
			chain.doFilter(request,  response);
		} catch (RuntimeException e) {
			log.error("", e);
			throw e;
		} finally {
			// In finally, so it also runs for checked exceptions, which are rethrown without being
			// logged here.
			SessionManager.unbind();

		}
		// Not reached when the chain throws, so the duration is logged only for requests that
		// complete normally.
		log.debug("leave doFilter, time={}", System.currentTimeMillis() - t);
	}

	@Override
	public void destroy() {

	}

}
