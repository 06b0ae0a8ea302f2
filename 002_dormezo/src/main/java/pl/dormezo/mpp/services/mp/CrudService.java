/*
 * Declares counting, saving of one or many beans, bulk deletion, paged sorted listing and creation
 * of new beans of type T.
 */
package pl.dormezo.mpp.services.mp;

import java.util.List;
import java.util.Map;

public interface CrudService<T> {

	long count();

	void save(T module);
	void save(List<T> modules);

	void delete(List<T> module);

	List<T> findAll(int startIndex, int limit, Map<String, Boolean> sortMap);

	T getNewBean();
}
