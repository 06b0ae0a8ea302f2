/*
 * Declares listing, saving, lookup and conditional deletion of domain profiles by DTO or code,
 * with two unchecked exceptions: one for a profile still in use and one for a profile that already
 * exists.
 */
package pl.dormezo.mpp.mp.service.domain;

import java.util.List;

import pl.dormezo.mpp.domain.DomainProfile;
import pl.dormezo.mpp.mp.api.dto.domain.DomainProfileDto;

public interface DomainProfileService {
    List<DomainProfileDto> getAll();

    void deleteIfUnused(DomainProfileDto domainProfileDto);

    void deleteIfUnused(String code);

    void save(DomainProfileDto domainProfileDto, String name);

    DomainProfileDto findByCode(String givenCode);

    void save(DomainProfile domainProfile);

    boolean exists(String code);

    /**
     * Nested in an interface, these classes are implicitly public and static; they define no
     * constructor, so they carry no message or cause.
     */
    class DomainProfileIsUsedException extends RuntimeException {

        private static final long serialVersionUID = -972206424464151675L;

    }

    class DomainProfileExistsException extends RuntimeException {

        private static final long serialVersionUID = -2133004705590675108L;

    }
}
