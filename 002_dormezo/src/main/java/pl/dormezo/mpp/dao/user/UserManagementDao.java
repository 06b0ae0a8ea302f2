/*
 * Spring Data repository for SystemUserJPA accounts: lookups by login and email, a login listing
 * filtered by status, and a bulk timestamp update for users holding given roles.
 */
package pl.dormezo.mpp.dao.user;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.query.Param;

import pl.dormezo.mpp.domain.SystemUserJPA;
import pl.dormezo.mpp.domain.UserStatus;

public interface UserManagementDao extends CrudRepository<SystemUserJPA, Integer> {

    /**
     * Narrows the inherited Iterable return type to List.
     */
    @Override
    List<SystemUserJPA> findAll();

    SystemUserJPA findByLogin(String login);

    /**
     * Only the stored email is lowercased, so a mixed-case argument never matches; callers must
     * lowercase it first.
     */
    @Query("select su from SystemUserJPA su where LOWER(su.email) = :email")
    SystemUserJPA findByEmail(@Param("email") String email);

    /**
     * Returns bare login strings, not entities.
     */
    @Query("select login from SystemUserJPA where status = :status ")
    List<String> getLogins(@Param("status") UserStatus status);

    /**
     * Sets lastUpdate for each user holding at least one listed role id; as a bulk update it needs
     * a transaction and bypasses loaded entities.
     */
    @Modifying
    @Query(value = "update SystemUserJPA us set lastUpdate = CURRENT_TIMESTAMP " +
            "where exists (select ro from us.roles ro where ro.id in (:roles))")
    void updateLastUpdateViaRoles(@Param("roles") List<Integer> roles);

}
