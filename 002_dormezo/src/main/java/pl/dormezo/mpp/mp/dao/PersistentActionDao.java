/*
 * Spring Data CRUD repository for PersistentAction with Integer ids, adding a lookup of all
 * entries by action.
 */
package pl.dormezo.mpp.mp.dao;

import java.util.Collection;

import org.springframework.data.repository.CrudRepository;

import pl.dormezo.mpp.mp.service.actions.PersistentAction;

public interface PersistentActionDao extends CrudRepository<PersistentAction, Integer> {

    Collection<PersistentAction> findByAction(String action);
}
