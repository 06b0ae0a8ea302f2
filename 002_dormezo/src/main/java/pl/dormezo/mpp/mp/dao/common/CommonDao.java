/*
 * Declares generic entity access: persisting one entity or several in one call, lookup by integer
 * id, listing every row of a type, and listing rows filtered by property equality.
 */
package pl.dormezo.mpp.mp.dao.common;

import java.util.List;
import java.util.Map;

public interface CommonDao {

    <T> void persist(T entity);

    void persistTx(Object... entities);

    <T> T findOne(Class<T> entityClass, int id);

    <T> List<T> findAll(Class<T> entityClass);

    <T> List<T> findAll(Class<T> entityClass, Map<String, Object> params);

    <T> List<T> findAll(Class<T> entityClass, Object... params);

    void flush();
}
