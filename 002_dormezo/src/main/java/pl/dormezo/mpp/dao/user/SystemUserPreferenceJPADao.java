/*
 * Spring Data repository for per-user preferences stored as rows keyed by user id and key, with
 * JPQL to read, overwrite and delete a value. The update and delete are bulk statements, so they
 * need an active transaction and skip entity callbacks.
 */
package pl.dormezo.mpp.dao.user;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

import pl.dormezo.mpp.domain.SystemUserPreferenceJPA;

public interface SystemUserPreferenceJPADao extends CrudRepository<SystemUserPreferenceJPA, Integer> {

    /**
     * Changes existing rows only; when no row matches, nothing is inserted, so the preference must
     * be saved first.
     */
    @Modifying
    @Query(value =
            "update SystemUserPreferenceJPA set value = :value where user.id = :id and key = :key")
    void updateValue(@Param("id") int id, @Param("key") String key, @Param("value") String value);

    /**
     * Returns a list, so several rows for one user and key all come back; an empty list means the
     * preference is unset.
     */
    @Query(value =
            "select up from SystemUserPreferenceJPA up where up.user.id = :id and up.key = :key")
    List<SystemUserPreferenceJPA> findValue(@Param("id") int id, @Param("key") String key);

    /**
     * Removes every row matching user id and key in one statement.
     */
    @Modifying
    @Query(value =
            "delete from SystemUserPreferenceJPA where user.id = :id and key = :key")
    void removePreference(@Param("id") int id, @Param("key") String key);
}
