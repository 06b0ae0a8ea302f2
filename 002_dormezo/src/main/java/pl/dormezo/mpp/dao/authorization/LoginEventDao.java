/*
 * Spring Data repository for LoginEvent rows that returns every event as a List, or only the
 * events of one user id.
 */
package pl.dormezo.mpp.dao.authorization;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

import pl.dormezo.mpp.domain.LoginEvent;

/**
 * Dostęp do tabeli statusów logowań użytkowników.
 *
 */
public interface LoginEventDao extends CrudRepository<LoginEvent, Integer> {

    @Override
    List<LoginEvent> findAll();

    List<LoginEvent> findByUserId(Integer id);
}
