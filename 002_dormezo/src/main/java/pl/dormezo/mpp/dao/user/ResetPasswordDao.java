/*
 * Spring Data repository for ResetPasswordToken rows, with derived lookups by email, token, token
 * plus status, and status.
 */
package pl.dormezo.mpp.dao.user;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

import pl.dormezo.mpp.domain.ResetPasswordStatus;
import pl.dormezo.mpp.domain.ResetPasswordToken;

public interface ResetPasswordDao extends CrudRepository<ResetPasswordToken, Integer> {

    /**
     * Narrows the inherited Iterable return type to List.
     */
    @Override
    List<ResetPasswordToken> findAll();

    /**
     * Single-valued, so the lookup assumes one token row per email.
     */
    ResetPasswordToken findByEmail(String email);

    ResetPasswordToken findByToken(String token);

    ResetPasswordToken findByTokenAndStatus(String token, ResetPasswordStatus status);

    List<ResetPasswordToken> findAllByStatus(ResetPasswordStatus status);

}
