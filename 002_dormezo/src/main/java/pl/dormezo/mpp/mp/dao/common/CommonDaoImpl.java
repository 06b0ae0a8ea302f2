/*
 * Implements the generic entity access on a container-injected JPA EntityManager. Single persists
 * and finds delegate directly, and persistTx wraps its loop in a Spring transaction. Both filtered
 * findAll variants end in _findAll, which builds a JPQL query from the entity's simple class name
 * plus one equality condition per map key, then binds each value as a named parameter.
 */
package pl.dormezo.mpp.mp.dao.common;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class CommonDaoImpl implements CommonDao {
    @PersistenceContext
    private EntityManager entityManger;

    public <T> void persist(T entity) {
        entityManger.persist(entity);
    }

    @Override
    @Transactional
    public void persistTx(Object... entities) {
        for (Object e : entities)
            entityManger.persist(e);
    }

    @Override
    public <T> T findOne(Class<T> entityClass, int id) {
        return entityManger.find(entityClass, id);
    }

    public <T> List<T> findAll(Class<T> entityClass) {
        return entityManger.createQuery("from " + entityClass.getSimpleName(), entityClass).getResultList();
    }

    @Override
    public <T> List<T> findAll(Class<T> entityClass, Map<String, Object> params) {
        return _findAll(entityClass, params);
    }

    @Override
    public <T> List<T> findAll(Class<T> entityClass, Object... params) {
        // The params must alternate name, value, name, value; an odd count makes params[i + 1]
        // throw ArrayIndexOutOfBoundsException. A TreeMap keeps the keys sorted, so the same
        // filters always give the same query text.
        Map<String, Object> map = new TreeMap<String, Object>();
        for (int i = 0; i < params.length; i += 2) {
            map.put(String.valueOf(params[i]), params[i + 1]);
        }
        return findAll(entityClass, map);
    }

    @Override
    public void flush() {
        entityManger.flush();
    }

    private <T> List<T> _findAll(Class<T> clazz, Map<String, Object> map) {
        StringBuilder sb = new StringBuilder();
        // The constant "where 1=1" lets every condition below start with "and", so an empty map
        // gives a valid query that returns all rows.
        sb
                .append("from ")
                .append(clazz.getSimpleName())
                .append(" where 1=1 ");
        for (String property : map.keySet()) {
            sb
                    .append("and ")
                    .append(property)
                    .append("=:")
                    .append(mask(property))
                    .append(' ');
        }
        TypedQuery<T> q = entityManger.createQuery(sb.toString(), clazz);
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String property = entry.getKey();
            Object value = entry.getValue();
            // The bound name must go through mask exactly as it did in the query string, or the
            // parameter would not be found.
            q.setParameter(mask(property), value);
        }
        return q.getResultList();
    }

    /**
     * JPQL named parameters cannot contain dots, so a path such as "owner.name" is bound as
     * :owner_name while the path itself stays in the where clause.
     */
    private static String mask(String propertyName) {
        return propertyName.replace('.', '_');
    }
}
