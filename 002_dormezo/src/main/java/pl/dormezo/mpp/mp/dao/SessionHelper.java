/*
 * Turns the published session elements from SessionJdbcDao into a set of code:rvid keys. It builds
 * the same keys for parameters, functions and elements, so callers can test membership.
 */
package pl.dormezo.mpp.mp.dao;

import com.googlecode.ehcache.annotations.Cacheable;
import com.googlecode.ehcache.annotations.KeyGenerator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import pl.dormezo.mpp.mp.api.dto.ParameterDto;
import pl.dormezo.mpp.mp.api.dto.function.FunctionDto;
import pl.dormezo.mpp.mp.dao.dto.SimpleSessionElement;
import pl.dormezo.mpp.mp.dao.dto.SimpleSessionFilter;

@Service
public class SessionHelper {

	@Autowired
	private SessionJdbcDao dao;

	/**
	 * Results are cached per filter in worksession.publishedInPeriod, keyed by the named string
	 * key generator.
	 */
	@Cacheable(cacheName = "worksession.publishedInPeriod", keyGenerator = @KeyGenerator(name = "StringCacheKeyGenerator"))
	public Set<String> findPublishedSessionElements(SimpleSessionFilter filter) {
		Set<String> result = new HashSet<>();
		List<SimpleSessionElement> sessionItems = dao.findPublishedElements(filter);
		for (SimpleSessionElement e : sessionItems) {
			result.add(key(e));
		}
		return result;
	}

	/**
	 * For example, code P1 with rvid 12 gives P1:12.
	 */
	public static String key(String code, int rvid) {
		return code + ":" + rvid;
	}

	public static String key(ParameterDto p) {
		return key(p.getCode(), p.getRvid());
	}

	public static String key(FunctionDto f) {
		return key(f.getCode(), f.getRvid());
	}

	public static String key(SimpleSessionElement e) {
		return key(e.getElementCode(), e.getRvid());
	}

}
